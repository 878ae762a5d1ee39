package app.webview;

import android.animation.ValueAnimator;

/**
 * Moves the root right from its resting x to past the right edge.
 */
public class ExitSlideRightListener implements ValueAnimator.AnimatorUpdateListener {

    public final ExitAnimationRunnable runnable;

    public ExitSlideRightListener(ExitAnimationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        runnable.webViewContainer.rootLayout.setX((int) animation.getAnimatedValue());
    }
}
