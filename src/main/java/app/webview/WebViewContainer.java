/*
 * Hosts a WellWebView inside a FrameLayout added over the Unity activity's content, and controls
 * its bounds, visibility, navigation, progress bar and system bars. The constructor creates the
 * web view, links it and its clients back to this container, and attaches the layout hidden; it
 * then installs a listener that hides the system bars again two seconds after they appear. The
 * animation runnables call back in through applyVisibility, notifyWhenFinished and the screen size
 * getters, and position holds the last x and y that the slides start from or return to. An open
 * popup web view takes precedence for visibility and back or forward navigation.
 */
package app.webview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrorex.wellwebview.UnityCallbackListener;
import com.galrorex.wellwebview.WellWebViewInterface;
import com.unity3d.player.UnityPlayer;

import java.util.Objects;

public class WebViewContainer {

	public FrameLayout rootLayout;
	private ResizeHelper sizeAdjuster;
	public WellWebView webView;
	public WellWebView popupWebView;
	public SwipeRefreshLayout swipeRefreshLayout;
	public Point position;

	public boolean fullScreen = false;

    private WindowInsetsControllerCompat insetsController;

    public ProgressBar progressBar;

	/**
	 * Returns the largest argument, or Integer.MIN_VALUE when called with none; the screen getters
	 * use it to pick the longer side of the content view.
	 */
	private int max(int ...x){
		int out = Integer.MIN_VALUE;

		for(int i : x){
			if(i > out) out = i;
		}

		return out;
	}

	private int min(int ...x){
		int out = Integer.MAX_VALUE;

		for(int i : x){
			if(i < out) out = i;
		}

		return out;
	}

	/**
	 * Must run after webView exists, since it wraps that view; with pull-to-refresh the web view
	 * sits inside a SwipeRefreshLayout whose swipe reloads the page, otherwise it goes straight
	 * into rootLayout.
	 */
	private void attachViews(){

		// 1) create layout
        rootLayout = new FrameLayout(UnityPlayer.currentActivity);
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootLayoutParams);
		webView.setLayoutParams(rootLayoutParams);

        if (webView.pullToRefreshEnabled) {
            ViewGroup.LayoutParams swipeRefreshLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            swipeRefreshLayout = new SwipeRefreshLayout(UnityPlayer.currentActivity);
            swipeRefreshLayout.setLayoutParams(swipeRefreshLayoutParams);
            swipeRefreshLayout.addView(webView);
            rootLayout.addView(swipeRefreshLayout, rootLayoutParams);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    webView.reload();
                }
            });
        } else {
            // 2) attach webview
            rootLayout.addView(webView);
        }

		// 3) attach layout to unity view
        UnityPlayer.currentActivity.addContentView(rootLayout,rootLayoutParams);
        rootLayout.requestLayout();
		// Raising Z to 1 draws the layout above sibling views left at the default Z of 0.
		rootLayout.setZ(1);

		// 4) apply resize helper
        sizeAdjuster = ResizeHelper.create(rootLayout, UnityPlayer.currentActivity);

		// 5) hide webview
		setVisibility(View.INVISIBLE);

	}

	/**
	 * Applies one visibility to the root, the main web view and, when present, the popup, so all
	 * of them change together on show or hide.
	 */
	private void setVisibility(int visibility) {
		rootLayout.setVisibility(visibility);
		webView.setVisibility(visibility);

		if(popupWebView != null){
			popupWebView.setVisibility(visibility);
		}
	}

	/**
	 * Static entry that the animation runnables and listeners use to reach the private setter.
	 */
	public static void applyVisibility(WebViewContainer container, int visibility) {
		container.setVisibility(visibility);
	}

	public static void notifyWhenFinished(WebViewContainer container, ValueAnimator animator, String callbackId) {
		container.notifyWhenFinished(animator, callbackId);
	}

	// Reports the finished action to Unity once the animator ends
	private void notifyWhenFinished(final ValueAnimator animator, final String callbackId) {
		animator.addListener(new Animator.AnimatorListener() {
			// Nothing is done on cancel, but a canceled ValueAnimator still delivers
			// onAnimationEnd, so Unity is notified either way.
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				webView.unityCallback.OnCallbackActionFinished(callbackId, "", "0");
				// removeAllListeners detaches this end listener and any other Animator listeners,
				// but not the update listeners.
				animator.removeAllListeners();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
	}

	/**
	 * The web view and its clients are wired before attachViews, which reads pullToRefreshEnabled;
	 * position starts at (0, 0).
	 */
	public WebViewContainer(Activity activity, String url, UnityCallbackListener unityCallback, boolean pullToRefresh) {
		webView = new WellWebView(UnityPlayer.currentActivity,url,unityCallback);
		webView.content = this;
		webView.pullToRefreshEnabled = pullToRefresh;
		webView.chromeClient.webView = webView;
		webView.webViewClient.webView = webView;
		position = new Point();

		// Attach views to unity content layout
		attachViews();

        // fullScreen still holds its initial false here, so this block always runs during
        // construction; setFullScreen only affects later calls.
        if (!fullScreen) {
            View decorView = Objects.requireNonNull(UnityPlayer.currentActivity.getWindow()).getDecorView();
            insetsController = WindowCompat.getInsetsController(UnityPlayer.currentActivity.getWindow(), decorView);
            // Hidden bars can be revealed by a swipe and then hide again on their own.
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    // android 11 only!
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        // The view's own inset handling runs first and its result is returned
                        // unchanged; the listener only checks whether the status and navigation
                        // bar types are visible.
                        WindowInsets appliedInsets = v.onApplyWindowInsets(insets);

                        if (appliedInsets.isVisible(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars())) {
                            // Visible bars are hidden again after 2000 ms, posted to the main
                            // thread.
                            runDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            hideSystemBars();
                                        }
                                    }, 2000);
                        }
                        return appliedInsets;
                    }
                });
            } else {
                // Before Android 11 the legacy visibility callback is used; a cleared
                // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN bit schedules the same delayed re-hide.
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
                            runDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            hideSystemBars();
                                        }
                                    }, 2000);
                        }
                    }
                });
            }
            // Hides the bars right away once the listeners are in place.
            hideSystemBars();
        }
	}

	private void clearContentAnimation(int delay) {
		new Handler().postDelayed(
				new Runnable() {
					@Override
					public void run() {
						View v = Objects.requireNonNull(UnityPlayer.currentActivity.getWindow()).getDecorView().findViewById(android.R.id.content);
						v.clearAnimation();
					}
				}, delay);
	}

	/**
	 * Sizes and moves the root layout, and stores x and y in position as the resting point that
	 * the slide animations start from or return to.
	 */
	public void setBounds(int x, int y, int width, int height) {
		Window window = UnityPlayer.currentActivity.getWindow();
		Display d = Objects.requireNonNull(window).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		if (this.fullScreen) {
			d.getSize(size);
		} else {
			d.getRealSize(size);
		}

		ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();

		layoutParams.width = width;
		layoutParams.height = height;
		rootLayout.setLayoutParams(layoutParams);

		rootLayout.setX(x);
		rootLayout.setY(y);


		position.x = x;
		position.y = y;

		rootLayout.requestLayout();

		sizeAdjuster.adjust(height);
	}

	public void onBoundsChanged(int x, int y, int width, int height) {

	}

	/**
	 * Posts to the main looper, so the runnable runs on the UI thread even when called from
	 * another thread; the wrapper only forwards run.
	 */
	public void runDelayed(final Runnable runnable, long delay) {

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runnable.run();
			}
		}, delay);
	}

    /**
     * Adds a horizontal ProgressBar 20 px tall, tinted with the parsed color, drawn above the web
     * view in rootLayout; Color.parseColor throws IllegalArgumentException for an unknown color
     * string.
     */
    public void showProgressBar(String color) {
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20);
        barParams.gravity = Gravity.CENTER;
        progressBar = new ProgressBar(UnityPlayer.currentActivity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(barParams);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(color)));
        rootLayout.addView(progressBar);
        rootLayout.requestLayout();
    }

	/**
	 * Stores the flag that hideSystemBars and the screen size getters read, then hides the bars
	 * again; on Android 11 and later, full screen first shows the navigation bars explicitly.
	 */
	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
		Activity activity = UnityPlayer.currentActivity;

        if (fullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(Objects.requireNonNull(activity.getWindow()).getDecorView());
            if (windowInsetsController != null) {
                windowInsetsController.show(WindowInsetsCompat.Type.navigationBars());
            }
        }

		hideSystemBars();
	}

	public void hideWithAnimation(boolean fade, float duration, AnimationType type, String callbackId) {
		WellWebViewInterface.runOnUnityThread(new ExitAnimationRunnable(this, duration, type, fade, callbackId));
	}

	/**
	 * An open popup always counts as able to go back, because goBack can close it.
	 */
	public boolean canGoBack(){
		if(popupWebView != null){
			return true;
		}else{
			return webView.canGoBack();
		}
	}

	public void showWithAnimation(boolean fade, float duration, AnimationType type, String callbackId) {
		WellWebViewInterface.runOnUnityThread(new EnterAnimationRunnable(this, duration, type, fade, callbackId));
	}


	private boolean isLandscape(){
		Display display = UnityPlayer.currentActivity.getWindow().getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		// Rotations of 90 and 270 degrees count as landscape
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
			return false;
		} else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * From Android 11 the maximum window bounds are used; earlier, in non-fullscreen mode it takes
	 * the longer side of the content view in portrait and the shorter in landscape, e.g. a content
	 * view of 1080 by 2200 gives 2200 upright and 1080 rotated.
	 */
	public int getScreenHeight() {
		Window window = UnityPlayer.currentActivity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return window.getWindowManager().getMaximumWindowMetrics().getBounds().height();
		} else {
			Display d = Objects.requireNonNull(window).getWindowManager().getDefaultDisplay();
			Point point = new Point();
			if (this.fullScreen) {
				d.getSize(point);
			} else {
				d.getRealSize(point);

				int viewHeight = UnityPlayer.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content).getHeight();
				int viewWidth = UnityPlayer.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content).getWidth();

				point.y = isLandscape() ? min(viewHeight, viewWidth) : max(viewHeight, viewWidth);
			}
			return point.y;
		}
	}

	/**
	 * Mirrors getScreenHeight for the width, taking the shorter content side in portrait and the
	 * longer in landscape.
	 */
	public int getScreenWidth() {
		Window window = UnityPlayer.currentActivity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return window.getWindowManager().getMaximumWindowMetrics().getBounds().width();
		} else {
			Display d = Objects.requireNonNull(window).getWindowManager().getDefaultDisplay();
			Point point = new Point();
			if (this.fullScreen) {
				d.getSize(point);
			} else {
				d.getRealSize(point);

				int viewHeight = UnityPlayer.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content).getHeight();
				int viewWidth = UnityPlayer.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content).getWidth();

				point.x = isLandscape() ? max(viewHeight, viewWidth) : min(viewHeight, viewWidth);
			}
			return point.x;
		}
	}

	/**
	 * A popup is handled first: it goes back in its own history, or, when it has none, it is
	 * stopped, destroyed, detached and cleared, Unity is told it closed, and the main web view is
	 * shown again. Returns false only when neither view can go back.
	 */
	public boolean goBack() {

		if(popupWebView != null){
			if (popupWebView.canGoBack()) {
				popupWebView.goBack();
			} else {
				popupWebView.stopLoading();
				popupWebView.destroy();
				((ViewGroup)popupWebView.getParent()).removeView(popupWebView);
				popupWebView = null;
				webView.unityCallback.OnMultipleWindowClosed();
				webView.setVisibility(View.VISIBLE);
			}
			return true;
		}else if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return false;
	}

	/**
	 * With a popup open this returns true even when the popup cannot go forward, so the main web
	 * view is not moved forward behind it.
	 */
	public boolean goForward() {
		if(popupWebView != null){
			if(popupWebView.canGoForward()) {
				popupWebView.goForward();
			}
			return true;
		}else if (webView.canGoForward()){
			webView.goForward();
			return true;
		}

		return false;
	}

    /**
     * Does nothing when no bar is shown; clearing the field lets showProgressBar start again.
     */
    public void hideProgressBar() {
        if(progressBar != null){
			rootLayout.removeView(progressBar);
            rootLayout.requestLayout();
            progressBar = null;
        }
    }


	/**
	 * Relies on insetsController, which is set in the constructor; full screen hides only the
	 * status bars, otherwise all system bars are hidden.
	 */
	public void hideSystemBars() {
		int types = this.fullScreen ? WindowInsetsCompat.Type.statusBars() : WindowInsetsCompat.Type.systemBars();
		insetsController.hide(types);
	}
}
