/*
 * Robolectric tests for page loading, page events, the progress bar, the loading dialog and script
 * evaluation. Each test drives WellWebView or WebViewContainer directly, then plays the engine. It
 * does this by calling the client and chrome client callbacks by hand, or by invoking the shadow's
 * last evaluate-javascript callback with a chosen result. What reaches Unity is checked as one
 * ordered list at the end, so every call in between adds its entry in sequence.
 */
package app.webview;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrorex.wellwebview.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 8, 9, 10 and 13: load a page, its events, the progress bar and dialog, scripts. */
public class PageTest extends WebViewTestBase {

    @Test
    public void loadsUrlsWithTheExtraHeadersAndHtml() {
        // Headers added with putHeader go with each loadUrl until they are removed.
        webView.putHeader("X-Player", "7");
        webView.loadUrl("https://game.example/shop");
        assertEquals("https://game.example/shop", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("X-Player", "7"), shadowOf(webView).getLastAdditionalHttpHeaders());

        webView.removeHeader("X-Player");
        webView.loadUrl("https://game.example/news");
        // After removal the header map is empty rather than missing.
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().isEmpty());

        // loadHtml goes through loadDataWithBaseURL and keeps the base URL for resolving relative
        // links.
        webView.loadHtml("<p>Hi</p>", "https://game.example/");
        assertEquals("<p>Hi</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("https://game.example/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        // a file page's script may not read other files or reach other origins
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void pageEventsReachUnityAndDriveTheProgressBar() {
        // Adds a bar 20 pixels high to rootLayout, tinted with the parsed colour.
        container.showProgressBar("#FF8800");
        ProgressBar bar = container.progressBar;
        assertSame(container.rootLayout, bar.getParent());
        assertEquals(20, bar.getLayoutParams().height);
        assertEquals(Color.parseColor("#FF8800"), bar.getProgressTintList().getDefaultColor());

        webView.loadUrl("https://game.example/");
        String url = "https://game.example/";
        // Page start shows the bar, a progress report sets its value, and page finish hides it
        // again.
        client(webView).onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome(webView).onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. Network errors and HTTP errors both reach Unity
        // as onReceivedError, with the error code or the status code, here 404.
        client(webView).onReceivedError(webView, request(url), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        });
        client(webView).onReceivedHttpError(webView, request(url), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client(webView).onPageFinished(webView, url);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(Arrays.asList("onPageStarted [" + url + "]", "OnPageProgressLoad [40]",
                "onReceivedError [" + url + ", -2]", "onReceivedError [" + url + ", 404]",
                "onPageFinished [" + url + "]"), unity);

        // Hiding removes the bar from rootLayout and drops the container's reference to it.
        container.hideProgressBar();
        assertNull(container.progressBar);
        assertEquals(-1, container.rootLayout.indexOfChild(bar));
        // The colour goes through a parser that throws IllegalArgumentException for a string it
        // does not accept, such as orange.
        assertThrows(IllegalArgumentException.class, () -> container.showProgressBar("orange"));
    }

    @Test
    public void pageFinishedStopsTheRefreshSpinner() {
        // A container built with pull-to-refresh has a SwipeRefreshLayout, and page finish turns
        // off its spinner.
        WebViewContainer pulling = newContainer(true);
        pulling.swipeRefreshLayout.setRefreshing(true);
        client(pulling.webView).onPageFinished(pulling.webView, "https://game.example/");
        assertFalse(pulling.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void loadingDialogShowsTheMessageWhileAPageLoads() {
        // The dialog is used only when progressDialogEnabled is set, and setLoadingMessage writes
        // its text into the loading_msg view.
        webView.progressDialogEnabled = true;
        webView.setLoadingMessage("Loading level");
        assertEquals("Loading level", ((TextView) webView.loadingDialog.findViewById(R.id.loading_msg)).getText().toString());

        // Page start shows the dialog and page finish dismisses it.
        client(webView).onPageStarted(webView, "https://game.example/", null);
        assertTrue(webView.loadingDialog.isShowing());
        client(webView).onPageFinished(webView, "https://game.example/");
        assertFalse(webView.loadingDialog.isShowing());
    }

    @Test
    public void scriptResultsReachUnity() {
        // Each evaluation carries an id. The callback reports the id, the result and a status of 0
        // for a value or 1 for null.
        webView.evaluateScript("sum", "1 + 2");
        assertEquals("1 + 2", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("3");
        webView.evaluateScript("none", "undefinedCall()");
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);

        webView.evaluateScriptText("text", "document.title");
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"caf\\u00e9 \\\"ok\\\"\\nend\"");
        webView.evaluateScriptText("nothing", "document.title");
        // For a null result it sends an empty string, still with status 1.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);

        // getHtml passes the engine's quoted result through unchanged, along with its flag and id.
        webView.getHtml(true, "page");
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<body></body>\"");

        assertEquals(Arrays.asList("OnCallbackActionFinished [sum, 3, 0]", "OnCallbackActionFinished [none, null, 1]",
                "OnCallbackActionFinished [text, café \"ok\"\nend, 0]", "OnCallbackActionFinished [nothing, , 1]",
                "OnGetHtmlCallback [true, page, \"<body></body>\"]"), unity);
    }
}
