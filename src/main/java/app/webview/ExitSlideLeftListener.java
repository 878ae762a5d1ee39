package app.webview;

import android.animation.ValueAnimator;

/**
 * Moves the root left from its resting x to past the left edge.
 */
public class ExitSlideLeftListener implements ValueAnimator.AnimatorUpdateListener {

    public final ExitAnimationRunnable runnable;

    public ExitSlideLeftListener(ExitAnimationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        runnable.webViewContainer.rootLayout.setX((int) animation.getAnimatedValue());
    }
}
