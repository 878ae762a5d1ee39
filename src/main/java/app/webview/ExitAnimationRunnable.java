/*
 * Hides the web view container with an exit animation and notifies Unity. For NO_MOVEMENT it fades
 * out in place, or without a fade reports and hides at once. For the four slide types it animates
 * the root layout from its stored position to just past one screen edge, with an optional fade at
 * the same time. Each slide's value animator reports completion and gets its own update listener,
 * and with a fade the fade also gets a listener chosen by the direction. Unlike the enter path,
 * visibility is left unchanged before animating.
 */
package app.webview;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ExitAnimationRunnable implements Runnable {

    public final WebViewContainer webViewContainer;
    public final boolean fade;
    public final float durationSeconds;
    public final AnimationType type;
    public final String callbackId;

    public ExitAnimationRunnable(WebViewContainer webViewContainer, float durationSeconds, AnimationType type, boolean fade, String callbackId) {
        this.webViewContainer = webViewContainer;
        this.durationSeconds = durationSeconds;
        this.type = type;
        this.fade = fade;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {

        // For example, 0.25 seconds becomes 250 ms; the cast truncates any fraction of a
        // millisecond.
        int duration = (int)(durationSeconds * 1000);
        int screenHeight = webViewContainer.getScreenHeight();
        int screenWidth = webViewContainer.getScreenWidth();

        Animation fadeOut;
        ValueAnimator valueAnimator;

        // An enter type does nothing and never reports to Unity.
        switch (type){
            case NO_MOVEMENT:
                // Fill-after holds alpha 0 once the fade ends, and the end listener then reports
                // and hides the views.
                if (fade) {
                    fadeOut = new AlphaAnimation(1f, 0f);
                    fadeOut.setFillAfter(true);
                    fadeOut.setDuration(duration);
                    fadeOut.setAnimationListener(new ExitAnimationEndListener(this));
                    webViewContainer.rootLayout.startAnimation(fadeOut);
                } else {
                    // Without a fade the callback is sent before hiding, the same order the fade's
                    // end listener uses.
                    webViewContainer.webView.unityCallback.OnCallbackActionFinished(callbackId, "", "0");
                    WebViewContainer.applyVisibility(webViewContainer, View.INVISIBLE);
                }
                break;
            case SLIDE_OUT_TO_TOP:
                if (fade) {
                    fadeOut = new AlphaAnimation(1f, 0f);
                    fadeOut.setFillAfter(true);
                    fadeOut.setDuration(duration);
                    // Slide fades get a listener specific to the direction instead of the generic
                    // one, while completion is also reported by the value animator through
                    // notifyWhenFinished.
                    fadeOut.setAnimationListener(new ExitSlideUpFadeListener(this));
                    webViewContainer.rootLayout.startAnimation(fadeOut);
                }
                // Slides from the stored y to one layout height above the top, e.g. y 100 and
                // height 800 end at -800.
                valueAnimator = ValueAnimator.ofInt(webViewContainer.position.y, -webViewContainer.rootLayout.getHeight());
                valueAnimator.setDuration(duration);
                WebViewContainer.notifyWhenFinished(webViewContainer, valueAnimator, callbackId);
                valueAnimator.addUpdateListener(new ExitSlideUpListener(this));
                valueAnimator.start();
                break;
            case SLIDE_OUT_TO_BOTTOM:
                if (fade) {
                    fadeOut = new AlphaAnimation(1f, 0f);
                    fadeOut.setFillAfter(true);
                    fadeOut.setDuration(duration);
                    fadeOut.setAnimationListener(new ExitSlideDownFadeListener(this));
                    webViewContainer.rootLayout.startAnimation(fadeOut);
                }
                // Ends at the screen height, just below the bottom edge.
                valueAnimator = ValueAnimator.ofInt(webViewContainer.position.y, screenHeight);
                valueAnimator.setDuration(duration);
                WebViewContainer.notifyWhenFinished(webViewContainer, valueAnimator, callbackId);
                valueAnimator.addUpdateListener(new ExitSlideDownListener(this));
                valueAnimator.start();
                break;
            case SLIDE_OUT_TO_LEFT:
                if (fade) {
                    fadeOut = new AlphaAnimation(1f, 0f);
                    fadeOut.setFillAfter(true);
                    fadeOut.setDuration(duration);
                    fadeOut.setAnimationListener(new ExitSlideLeftFadeListener(this));
                    webViewContainer.rootLayout.startAnimation(fadeOut);
                }
                // Ends one layout width left of the screen, so the layout's right edge reaches x
                // 0.
                valueAnimator = ValueAnimator.ofInt(webViewContainer.position.x, -webViewContainer.rootLayout.getWidth());
                valueAnimator.setDuration(duration);
                WebViewContainer.notifyWhenFinished(webViewContainer, valueAnimator, callbackId);
                valueAnimator.addUpdateListener(new ExitSlideLeftListener(this));
                valueAnimator.start();
                break;
            case SLIDE_OUT_TO_RIGHT:
                if (fade) {
                    fadeOut = new AlphaAnimation(1f, 0f);
                    fadeOut.setFillAfter(true);
                    fadeOut.setDuration(duration);
                    fadeOut.setAnimationListener(new ExitSlideRightFadeListener(this));
                    webViewContainer.rootLayout.startAnimation(fadeOut);
                }
                // Ends at the screen width, e.g. position.x 40 on a screen 1080 wide slides to
                // 1080.
                valueAnimator = ValueAnimator.ofInt(webViewContainer.position.x, screenWidth);
                valueAnimator.setDuration(duration);
                WebViewContainer.notifyWhenFinished(webViewContainer, valueAnimator, callbackId);
                valueAnimator.addUpdateListener(new ExitSlideRightListener(this));
                valueAnimator.start();
                break;
        }
    }


}
