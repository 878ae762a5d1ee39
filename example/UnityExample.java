import android.app.Activity;
import android.os.Looper;
import android.webkit.WebViewClient;

import app.webview.AnimationType;
import app.webview.WebViewContainer;
import app.webview.WellWebView;

import com.galrorex.wellwebview.UnityCallbackListener;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays Unity's part under Robolectric and prints what Unity receives. It is not a
 * test; only `mvn -q -Pexample test` runs it. Robolectric's WebView shadow stands in for the
 * engine, so the example answers as the engine would: page started, progress, page finished and
 * the result of a script.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        // Unity's activity, and the listener that Unity hands in: here it prints each call.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityCallbackListener unity = (UnityCallbackListener) Proxy.newProxyInstance(
                UnityCallbackListener.class.getClassLoader(), new Class<?>[]{UnityCallbackListener.class},
                (proxy, method, args) -> {
                    System.out.println("Unity <- " + method.getName() + Arrays.toString(args));
                    return null;
                });

        WebViewContainer container = new WebViewContainer(UnityPlayer.currentActivity, "https://example.com", unity, false);
        container.setBounds(0, 100, 1080, 1500);
        container.showWithAnimation(false, 0.3f, AnimationType.SLIDE_IN_FROM_BOTTOM, "show");
        idle();

        WellWebView webView = container.webView;
        webView.putHeader("X-Game", "FantasticPower");
        webView.loadUrl("https://example.com/start");
        System.out.println("Engine asked for " + shadowOf(webView).getLastLoadedUrl()
                + " with headers " + shadowOf(webView).getLastAdditionalHttpHeaders());

        // The engine loads the page.
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        client.onPageFinished(webView, url);

        webView.evaluateScript("sum", "1 + 2");
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("3");

        // The page follows a message link.
        client.shouldOverrideUrlLoading(webView, "wellwebview://GameManager/OnWebMessage?level%201");

        container.hideWithAnimation(true, 0.3f, AnimationType.SLIDE_OUT_TO_LEFT, "hide");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
