package app.webview;

import android.animation.ValueAnimator;

/**
 * Moves the root down from its resting y to below the screen.
 */
public class ExitSlideDownListener implements ValueAnimator.AnimatorUpdateListener {

    public final ExitAnimationRunnable runnable;

    public ExitSlideDownListener(ExitAnimationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        runnable.webViewContainer.rootLayout.setY((int) animation.getAnimatedValue());
    }
}
