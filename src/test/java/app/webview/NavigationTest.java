/*
 * Robolectric tests for how WellWebView's client routes URLs and how WebViewContainer handles
 * history and popup windows. When shouldOverrideUrlLoading returns true, the client has dealt with
 * the URL itself: by messaging Unity, loading it with the extra headers, starting another app,
 * loading a fallback, or dropping it. When it returns false, the engine loads the URL. Every
 * message or event sent to Unity lands in the shared unity list from WebViewTestBase, so the tests
 * check both what was loaded and what Unity heard, in order. The popup tests pass a
 * WebViewTransport through onCreateWindow and read back the view the client put into it.
 */
package app.webview;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7, 11 and 12: messages to Unity, links the page follows, history and popups. */
public class NavigationTest extends WebViewTestBase {

    @Test
    public void messageLinksReachUnityAndLoadNothing() {
        // Adds a custom scheme that is treated like the built-in wellwebview one.
        webView.unityUrlSchemes.add("mygame");
        // loadUrl checks the scheme first. A message URL goes to Unity as the host, the first path
        // segment and the decoded query, so level%201 becomes level 1, and the URL itself is never
        // loaded.
        webView.loadUrl("wellwebview://GameManager/OnWebMessage?level%201");
        // A message URL caught during navigation is consumed too, and with no query the last
        // argument is an empty string.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, request("mygame://Player/Jump")));
        // no method: held back, nothing for Unity
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, request("wellwebview://GameManager")));

        // Null shows that neither message URL reached the engine.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals(Arrays.asList(
                "onMessageReceived [wellwebview://GameManager/OnWebMessage?level%201, GameManager, OnWebMessage, level 1]",
                "onMessageReceived [mygame://Player/Jump, Player, Jump, ]"), unity);
    }

    @Test
    public void linksAreRoutedToTheWebViewOrTheirApps() {
        // With checkActivities on, starting an activity that nothing resolves throws instead of
        // passing silently, so only installed apps can be launched.
        shadowOf(activity.getApplication()).checkActivities(true);
        installApp("com.mail", "mailto");
        installApp("com.maps", "mapsapp");

        // A plain web link with no extra headers is left to the engine.
        assertFalse(follows("https://game.example/page"));
        webView.putHeader("X-Player", "7");
        // Once a header is set, the client loads web links itself so the header goes with them.
        // The upper-case scheme still counts as web.
        assertTrue(follows("HTTPS://game.example/page"));
        assertEquals("HTTPS://game.example/page", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("X-Player", "7"), shadowOf(webView).getLastAdditionalHttpHeaders());
        // a frame's link stays in its frame
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, request("https://ads.example/frame", false)));
        assertEquals("HTTPS://game.example/page", shadowOf(webView).getLastLoadedUrl());

        // A scheme with an installed app is handed to that app, with the URL as the intent's data.
        assertTrue(follows("mailto:help@game.example"));
        assertEquals("mailto:help@game.example", startedActivity().getDataString());

        assertTrue(follows("intent://pin?at=1#Intent;scheme=mapsapp;end"));
        Intent started = startedActivity();
        assertEquals("mapsapp://pin?at=1", started.getDataString());
        assertEquals("com.maps", started.resolveActivity(activity.getPackageManager()).getPackageName());

        // No app handles noapp, so the browser_fallback_url extra is decoded and loaded in the web
        // view instead.
        assertTrue(follows("intent://pin#Intent;scheme=noapp;S.browser_fallback_url=https%3A%2F%2Fmaps.example%2F;end"));
        assertEquals("https://maps.example/", shadowOf(webView).getLastLoadedUrl());

        // With no app and no fallback, or with a scheme no app handles such as upi, the link is
        // consumed and nothing is started or loaded.
        assertTrue(follows("intent://pin#Intent;scheme=noapp;end"));
        assertTrue(follows("upi://pay?pa=shop@bank"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://maps.example/", shadowOf(webView).getLastLoadedUrl());
        // None of these links counts as a message for Unity.
        assertTrue(unity.isEmpty());
    }

    private boolean follows(String url) {
        return client(webView).shouldOverrideUrlLoading(webView, request(url));
    }

    private Intent startedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers an activity that views the scheme. The DEFAULT and BROWSABLE categories let it
     * match intents built from links.
     */
    private void installApp(String packageName, String scheme) {
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(app, filter);
    }

    @Test
    public void backAndForwardMoveThroughHistory() {
        // With no history, canGoBack and goBack both report false.
        assertFalse(container.canGoBack());
        assertFalse(container.goBack());
        shadowOf(webView).setCanGoBack(true);
        assertTrue(container.canGoBack());
        // goBack reports true and calls WebView.goBack exactly once.
        assertTrue(container.goBack());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // goForward returns false, since no forward history was set on the shadow.
        assertFalse(container.goForward());
    }

    @Test
    public void popupCoversThePageAndGoBackClosesIt() {
        // Popups are allowed only when multiple windows are turned on.
        webView.getSettings().setSupportMultipleWindows(true);
        WellWebView popup = openPopup();
        assertSame(popup, container.popupWebView);
        // The popup joins rootLayout and the page beneath it is hidden. canGoBack is true even
        // though the popup has no history of its own.
        assertSame(container.rootLayout, popup.getParent());
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(container.canGoBack());

        shadowOf(popup).setCanGoBack(true);
        // Back moves through the popup's own history first.
        assertTrue(container.goBack());
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        shadowOf(popup).setCanGoBack(false);
        // With no popup history left, goBack closes the popup and still returns true.
        assertTrue(container.goBack());

        assertNull(container.popupWebView);
        assertNull(popup.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(Arrays.asList("OnMultipleWindowOpened", "OnMultipleWindowClosed"), unity);

        // the page closes its window itself
        popup = openPopup();
        // onCloseWindow from the popup's own chrome client tears it down the same way. The unity
        // list now reads opened, closed, opened, closed, so index 3 is the new close.
        chrome(popup).onCloseWindow(popup);
        assertNull(container.popupWebView);
        assertNull(popup.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("OnMultipleWindowClosed", unity.get(3));
    }

    @Test
    public void popupIsRefusedWithMultipleWindowsOffOrOneOpen() {
        // Multiple windows are off by default, so this first request is refused.
        assertNull(openPopup());
        webView.getSettings().setSupportMultipleWindows(true);
        WellWebView first = openPopup();
        // Only one popup may be open at a time: the second request is refused, the first popup
        // stays, and Unity hears only one opening.
        assertNull(openPopup());
        assertSame(first, container.popupWebView);
        assertEquals(Collections.singletonList("OnMultipleWindowOpened"), unity);
    }

    /** The page opens a window; returns the web view handed to the engine, or null when refused. */
    private WellWebView openPopup() {
        // This transport carries the new view back to the caller, and onCreateWindow fills it in
        // when it accepts.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The transport rides as the message's obj, on a handler bound to the main looper.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        boolean opened = chrome(webView).onCreateWindow(webView, false, true, message);
        // The return value and the filled transport must agree: true only when a view was set.
        assertEquals(opened, transport.getWebView() != null);
        return (WellWebView) transport.getWebView();
    }
}
