/*
 * Shows the web view container with an entrance animation and tells Unity when it ends. run first
 * makes the container visible. For NO_MOVEMENT it places the root layout at the stored position
 * and then either fades it in or reports at once. For the four slide types it parks the layout
 * just past one screen edge and animates a coordinate back to position, with an optional fade
 * running alongside. Completion is reported through the container's animator listener, and each
 * animator's per-frame values go to the update listener attached to it.
 */
package app.webview;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class EnterAnimationRunnable implements Runnable {

    public final WebViewContainer webViewContainer;
    public final boolean fade;
    public final float durationSeconds;
    public final AnimationType type;
    public final String callbackId;

    public EnterAnimationRunnable(WebViewContainer webViewContainer, float durationSeconds, AnimationType type, boolean fade, String callbackId) {
        this.webViewContainer = webViewContainer;
        this.durationSeconds = durationSeconds;
        this.type = type;
        this.fade = fade;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        // A finished fade-out keeps its alpha 0 on the root until it is cleared.
        webViewContainer.rootLayout.clearAnimation();
        WebViewContainer.applyVisibility(webViewContainer, View.VISIBLE);

        Animation fadeIn;
        ValueAnimator valueAnimator;

        // For example, 1.5 seconds gives 1500 ms; the cast drops any fraction of a millisecond.
        int duration = (int)(durationSeconds * 1000);

        // The screen size is read once up front; only the bottom and right slides use it, as start
        // points just past the far edges.
        int screenHeight = webViewContainer.getScreenHeight();
        int screenWidth = webViewContainer.getScreenWidth();

        // An exit type leaves the view visible with no animation and no callback.
        switch (type) {
            case NO_MOVEMENT:
                // With no movement the layout is placed straight at position; with a fade, the
                // listener sends the callback only after the fade ends, otherwise the callback is
                // sent immediately.
                webViewContainer.rootLayout.setY(webViewContainer.position.y);
                webViewContainer.rootLayout.setX(webViewContainer.position.x);
                webViewContainer.rootLayout.requestLayout();
                if (fade) {
                    fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setFillAfter(true);
                    fadeIn.setDuration(duration);
                    fadeIn.setAnimationListener(new EnterAnimationEndListener(this));
                    webViewContainer.rootLayout.startAnimation(fadeIn);
                } else {
                    webViewContainer.webView.unityCallback.OnCallbackActionFinished(callbackId, "", "0");
                }
                return;
            case SLIDE_IN_FROM_BOTTOM:
                if (fade) {
                    fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setFillAfter(true);
                    fadeIn.setDuration(duration);
                    // These slide fades carry no listener, so completion is reported only by the
                    // value animator registered below.
                    webViewContainer.rootLayout.startAnimation(fadeIn);
                }

                int originY = webViewContainer.position.y;
                // Starts one full screen height down, wholly below the visible area; e.g.
                // screenHeight 2400 and position.y 100 animate y from 2400 to 100.
                webViewContainer.rootLayout.setY(screenHeight);
                webViewContainer.rootLayout.setX(webViewContainer.position.x);
                valueAnimator = ValueAnimator.ofInt(screenHeight, webViewContainer.position.y);
                valueAnimator.setDuration(duration);
                // The finish listener is registered before start so that the end event is caught.
                WebViewContainer.notifyWhenFinished(webViewContainer, valueAnimator, callbackId);
                valueAnimator.addUpdateListener(new SlideUpUpdateListener(this));
                valueAnimator.start();
                break;
            case SLIDE_IN_FROM_TOP:
                if (fade) {
                    fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setFillAfter(true);
                    fadeIn.setDuration(duration);
                    webViewContainer.rootLayout.startAnimation(fadeIn);
                }
                // Starts one layout height above the top edge; if the layout has not been measured
                // yet its height is 0, and the slide then starts at y 0.
                webViewContainer.rootLayout.setY(-webViewContainer.rootLayout.getHeight());
                webViewContainer.rootLayout.setX(webViewContainer.position.x);
                valueAnimator = ValueAnimator.ofInt(-webViewContainer.rootLayout.getHeight(), webViewContainer.position.y);
                // Only this slide sets an interpolator explicitly; the others keep the
                // ValueAnimator default.
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.setDuration(duration);
                WebViewContainer.notifyWhenFinished(webViewContainer, valueAnimator, callbackId);
                valueAnimator.addUpdateListener(new SlideDownUpdateListener(this));
                valueAnimator.start();
                break;
            case SLIDE_IN_FROM_LEFT:
                if (fade) {
                    fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setFillAfter(true);
                    fadeIn.setDuration(duration);
                    webViewContainer.rootLayout.startAnimation(fadeIn);
                }
                webViewContainer.rootLayout.setY(webViewContainer.position.y);
                // Mirrors the top slide on the x axis, starting one layout width to the left of
                // the screen.
                webViewContainer.rootLayout.setX(-webViewContainer.rootLayout.getWidth());
                valueAnimator = ValueAnimator.ofInt(-webViewContainer.rootLayout.getWidth(), webViewContainer.position.x);
                valueAnimator.setDuration(duration);
                WebViewContainer.notifyWhenFinished(webViewContainer, valueAnimator, callbackId);
                valueAnimator.addUpdateListener(new SlideRightUpdateListener(this));
                valueAnimator.start();
                break;
            case SLIDE_IN_FROM_RIGHT:
                if (fade) {
                    fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setFillAfter(true);
                    fadeIn.setDuration(duration);
                    webViewContainer.rootLayout.startAnimation(fadeIn);
                }
                webViewContainer.rootLayout.setY(webViewContainer.position.y);
                // Starts at the right screen edge, e.g. a width of 1080 with position.x 40 slides
                // x from 1080 to 40.
                webViewContainer.rootLayout.setX(screenWidth);
                valueAnimator = ValueAnimator.ofInt(screenWidth, webViewContainer.position.x);
                valueAnimator.setDuration(duration);
                WebViewContainer.notifyWhenFinished(webViewContainer, valueAnimator, callbackId);
                valueAnimator.addUpdateListener(new SlideLeftUpdateListener(this));
                valueAnimator.start();
                break;
        }
    }


}
