/*
 * Reports the end of an enter fade to Unity through the web view's callback, sending the
 * runnable's callbackId with an empty result and "0"; start and repeat events are ignored.
 */
package app.webview;

import android.view.animation.Animation;

public class EnterAnimationEndListener implements Animation.AnimationListener {
    public final EnterAnimationRunnable runnable;

    public EnterAnimationEndListener(EnterAnimationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        runnable.webViewContainer.webView.unityCallback.OnCallbackActionFinished(runnable.callbackId, "", "0");
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
