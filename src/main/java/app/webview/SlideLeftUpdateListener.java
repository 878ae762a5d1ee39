package app.webview;

import android.animation.ValueAnimator;

/**
 * Moves the root left from past the right edge to its resting x.
 */
public class SlideLeftUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final EnterAnimationRunnable runnable;

    public SlideLeftUpdateListener(EnterAnimationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        runnable.webViewContainer.rootLayout.setX((int) animation.getAnimatedValue());
    }
}
