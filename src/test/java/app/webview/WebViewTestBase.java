/*
 * Base class for the web view tests. Before each test it builds a full-screen activity, publishes
 * it as UnityPlayer.currentActivity, and creates a WebViewContainer whose Unity listener is a
 * dynamic proxy. That proxy records each call into the unity list. Subclasses drive the container
 * and its WellWebView, reach its clients through the shadow, fake engine requests with request,
 * and answer plug-in permission requests with answerPermission. The activity must be set before
 * newContainer runs, and every container made in the same test records into the same list.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.galrorex.wellwebview.PermissionManager;
import com.galrorex.wellwebview.UnityCallbackListener;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Builds the web view the way Unity does: its activity as UnityPlayer.currentActivity, a listener
 * handed in (here it records each call as "name [args]"), then new WebViewContainer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebViewTestBase {
    protected Activity activity;
    /**
     * Holds each Unity callback as the method name plus Arrays.toString of its arguments, in call
     * order. Subclasses compare this list whole.
     */
    protected final List<String> unity = new ArrayList<>();
    protected WebViewContainer container;
    protected WellWebView webView;

    @Before
    public void openWebView() {
        // Unity's activity runs full screen, with no title bar.
        ActivityController<Activity> unityActivity = Robolectric.buildActivity(Activity.class);
        // The theme is applied before setup so that it is in force when the activity is created.
        unityActivity.get().setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        activity = unityActivity.setup().get();
        // Set before any container exists, as Unity would have it.
        UnityPlayer.currentActivity = activity;
        container = newContainer(false);
        webView = container.webView;
    }

    protected WebViewContainer newContainer(boolean pullToRefresh) {
        // A call with no arguments is recorded as its bare name, which is why
        // OnMultipleWindowOpened appears without brackets.
        UnityCallbackListener listener = (UnityCallbackListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{UnityCallbackListener.class},
                (proxy, method, args) -> unity.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args))));
        // Every container starts at the same home URL. pullToRefresh true gives it the
        // SwipeRefreshLayout that PageTest uses.
        return new WebViewContainer(activity, "https://game.example/", listener, pullToRefresh);
    }

    protected WebViewClient client(WellWebView view) {
        // These are the clients the plug-in installed on the view. The shadow hands them back so
        // the tests can play the engine.
        return shadowOf(view).getWebViewClient();
    }

    protected WebChromeClient chrome(WellWebView view) {
        return shadowOf(view).getWebChromeClient();
    }

    /** A main-frame request for url, as the engine hands it to the client. */
    protected static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * A proxy request that answers getUrl with the parsed URL and isForMainFrame with mainFrame.
     * Its other methods give no meaningful answer.
     */
    protected static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") && mainFrame);
    }

    /** Starts the PermissionManager that the plug-in asked for, and answers Android's request. */
    protected void answerPermission(int result) {
        // The plug-in asks for a permission by starting PermissionManager from the Unity activity,
        // and that activity is built from the intent it started.
        Intent request = shadowOf(activity).getNextStartedActivity();
        PermissionManager manager = Robolectric.buildActivity(PermissionManager.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(manager).getLastRequestedPermission();
        // A single result value, matching a request for one permission.
        manager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        // Cleared so that later checks of started activities see only new starts.
        shadowOf(activity).clearNextStartedActivities(); // Android's own permission dialog
    }

    protected static void idle(int millis) {
        // Moves the main looper's clock forward and runs every task that falls due within that
        // time, such as animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
