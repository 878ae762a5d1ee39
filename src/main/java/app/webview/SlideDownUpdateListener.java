package app.webview;

import android.animation.ValueAnimator;

/**
 * Moves the root down from above the screen to its resting y.
 */
public class SlideDownUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final EnterAnimationRunnable runnable;

    public SlideDownUpdateListener(EnterAnimationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        runnable.webViewContainer.rootLayout.setY((int) animation.getAnimatedValue());
    }
}
