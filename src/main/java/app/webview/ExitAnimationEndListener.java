/*
 * When the fade-out it is attached to ends, reports completion to Unity and then hides the
 * container, its web view and any popup; start and repeat events are ignored.
 */
package app.webview;

import android.view.View;
import android.view.animation.Animation;

public class ExitAnimationEndListener implements Animation.AnimationListener {

    public final ExitAnimationRunnable runnable;

    public ExitAnimationEndListener(ExitAnimationRunnable runnable) {
        this.runnable = runnable;
    }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The callback goes first, so Unity is notified before the views turn invisible.
            runnable.webViewContainer.webView.unityCallback.OnCallbackActionFinished(runnable.callbackId, "", "0");
            WebViewContainer.applyVisibility(runnable.webViewContainer, View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

}
