package app.webview;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the container when the fade that goes with the slide out to the right ends.
 * Completion is reported to Unity by the slide's animator, not here.
 */
public class ExitSlideRightFadeListener implements Animation.AnimationListener {

    public final ExitAnimationRunnable runnable;

    public ExitSlideRightFadeListener(ExitAnimationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        WebViewContainer.applyVisibility(runnable.webViewContainer, View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
