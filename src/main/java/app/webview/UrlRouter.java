package app.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Sorts a url that the page follows. WellWebViewClient asks the checks in a fixed order, and the
 * check that matches also does the work: it opens the phone's app for the url, or keeps the url
 * to load instead.
 */
public class UrlRouter {

    private static final List<String> SPECIAL_SCHEMES = Arrays.asList("mailto", "tel", "sms", "geo");
    // Schemes that the web view loads itself, never handed to another app.
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");

    private final Activity activity;
    private final String url;
    private final WellWebView webView;
    private final String scheme;
    private String redirectUrl;

    public UrlRouter(Activity activity, String url, WellWebView webView) {
        this.activity = activity;
        this.url = url;
        this.webView = webView;
        String s = Uri.parse(url).getScheme();
        this.scheme = s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    public boolean isHttpUrl() {
        return scheme.equals("http") || scheme.equals("https");
    }

    public boolean isUnityRedirect() {
        return webView.unityUrlSchemes.contains(scheme);
    }

    /**
     * mailto:, tel:, sms: and geo: open in the phone's app for them.
     */
    public boolean isSpecialScheme() {
        if (!SPECIAL_SCHEMES.contains(scheme)) {
            return false;
        }
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    /**
     * Starts the app that opens an intent: url, or a url of another non-web scheme. False when no
     * app takes it.
     */
    public boolean isAppScheme() {
        if (isIntentUrl()) {
            Intent intent = parseIntent();
            return intent != null && start(intent);
        }
        return !WEB_SCHEMES.contains(scheme) && start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * An intent: url whose app is missing, but which carries a browser_fallback_url to load.
     */
    public boolean isRedirect() {
        Intent intent = isIntentUrl() ? parseIntent() : null;
        redirectUrl = intent == null ? null : intent.getStringExtra("browser_fallback_url");
        return redirectUrl != null;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public boolean isUpiIntent() {
        return scheme.equals("upi");
    }

    public boolean isUnknownIntent() {
        return isIntentUrl();
    }

    private boolean isIntentUrl() {
        return scheme.equals("intent");
    }

    private Intent parseIntent() {
        try {
            return Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private boolean start(Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
