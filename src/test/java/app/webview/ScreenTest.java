/*
 * Robolectric tests for scrolling, full screen, the touch and context-menu switches, and
 * full-screen video. Each test sets a switch or calls a WellWebView or WebViewContainer method,
 * then reads the outcome from the view, from the activity window's insets controller, or from a
 * context menu built by hand. Video is driven through the chrome client's custom-view callbacks.
 */
package app.webview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14, 15, 25 and 26: scroll, full screen, the touch and menu switches, full-screen video. */
public class ScreenTest extends WebViewTestBase {

    @Test
    public void scrollsAtOnceOrAnimated() {
        // With false the scroll lands at once. With true it animates, and idling the main looper
        // for 1100 ms lets it finish.
        webView.scrollToAnimated(0, 300, false);
        assertEquals(300, webView.getScrollY());
        webView.scrollToAnimated(50, 0, true);
        idle(1100);
        assertEquals(50, webView.getScrollX());
        assertEquals(0, webView.getScrollY());
    }

    @Test
    public void fullScreenHidesTheStatusBarsAndShowsTheNavigationBars() {
        int status = WindowInsets.Type.statusBars(), navigation = WindowInsets.Type.navigationBars();
        container.setFullScreen(true);
        // Masking with status|navigation ignores other inset types. In full screen only the
        // navigation bars stay requested visible, and after leaving it neither of the two is.
        assertEquals(navigation, shownBars() & (status | navigation));
        container.setFullScreen(false);
        assertEquals(0, shownBars() & (status | navigation));
    }

    private int shownBars() {
        return activity.getWindow().getInsetsController().getRequestedVisibleTypes();
    }

    @Test
    public void touchesAreSwallowedWhileTouchIsOff() {
        // A single ACTION_DOWN at (10, 10) is enough to see whether the listener consumes touches.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        View.OnTouchListener listener = shadowOf(webView).getOnTouchListener();
        // Returning false lets the web view handle the touch. With touchEnabled off the listener
        // returns true and swallows it.
        assertFalse(listener.onTouch(webView, down));
        webView.touchEnabled = false;
        assertTrue(listener.onTouch(webView, down));
    }

    @Test
    public void imagesGetASaveItemUnlessTheMenuIsOff() {
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://game.example/hero.png"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu is built from the hit-test result, and an image gets Save Image as its first
        // item.
        webView.createContextMenu(menu);
        assertEquals("Save Image", menu.getItem(0).getTitle().toString());

        webView.contextMenuEnabled = false;
        menu = new ContextMenuBuilder(activity);
        webView.createContextMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void videoCoversThePageOnBlackUntilItIsClosed() {
        View video = new View(activity);
        boolean[] hidden = {false};
        // The callback records whether the engine is told that the view has gone.
        chrome(webView).onShowCustomView(video, () -> hidden[0] = true);
        assertSame(container.rootLayout, video.getParent());
        assertEquals(View.GONE, webView.getVisibility());
        // The video sits in rootLayout over a black background while the page is hidden.
        assertEquals(Color.BLACK, ((ColorDrawable) container.rootLayout.getBackground()).getColor());

        // Hiding removes the video, shows the page again and calls the engine's callback.
        chrome(webView).onHideCustomView();
        assertEquals(-1, container.rootLayout.indexOfChild(video));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(hidden[0]);
    }
}
