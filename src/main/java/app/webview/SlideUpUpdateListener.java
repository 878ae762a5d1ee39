package app.webview;

import android.animation.ValueAnimator;

/**
 * Moves the root up from below the screen to its resting y.
 */
public class SlideUpUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final EnterAnimationRunnable runnable;

    public SlideUpUpdateListener(EnterAnimationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        runnable.webViewContainer.rootLayout.setY((int) animation.getAnimatedValue());
    }
}
