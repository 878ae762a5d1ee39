package app.webview;

import android.animation.ValueAnimator;

/**
 * Moves the root up from its resting y to above the screen.
 */
public class ExitSlideUpListener implements ValueAnimator.AnimatorUpdateListener {

    public final ExitAnimationRunnable runnable;

    public ExitSlideUpListener(ExitAnimationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        runnable.webViewContainer.rootLayout.setY((int) animation.getAnimatedValue());
    }
}
