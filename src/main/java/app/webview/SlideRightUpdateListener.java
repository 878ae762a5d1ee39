package app.webview;

import android.animation.ValueAnimator;

/**
 * Moves the root right from past the left edge to its resting x.
 */
public class SlideRightUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final EnterAnimationRunnable runnable;

    public SlideRightUpdateListener(EnterAnimationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        runnable.webViewContainer.rootLayout.setX((int) animation.getAnimatedValue());
    }
}
