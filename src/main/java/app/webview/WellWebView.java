package app.webview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.galrorex.wellwebview.R;
import com.galrorex.wellwebview.UnityCallbackListener;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A WebView for a Unity game that reports page events, script results and custom-scheme URLs to a
 * UnityCallbackListener. The constructor attaches a WebViewChromeClient and a WellWebViewClient,
 * which read this view's public fields (extra headers, SSL exception domains, pull-to-refresh and
 * progress-dialog flags, content container), so those fields are state shared by all three.
 * loadUrl hands any URL whose scheme is in unityUrlSchemes to Unity instead of loading it, and
 * loads every other URL with extraHeaders. Long-pressing an image offers a download that passes
 * through DownloadMenuListener's permission check before startDownload queues it with
 * DownloadManager.
 */
public class WellWebView extends WebView {
    public WebViewChromeClient chromeClient;
    /**
     * Set by DownloadMenuListener while a storage permission request is pending, and reset to null
     * by DownloadPermissionCallback once it is answered.
     */
    public PermissionCallback permissionListener;
    public WellWebViewClient webViewClient;
    public String baseUrl;
    /**
     * Sent with every loadUrl call; WellWebViewClient also reloads matching navigations with these
     * headers whenever the map is not empty.
     */
    public HashMap<String, String> extraHeaders;
    // settings
    public static boolean javaScriptEnabled = false;
    public static boolean mediaAutoplay = true;
    public static boolean javaScriptOpenWindows = false;
    /**
     * Read by WellWebViewClient.onReceivedSslError for hosts not in sslExceptionDomains: true asks
     * the user, false cancels the load.
     */
    public boolean sslPromptEnabled = false;
    /**
     * When true, onTouchEvent and onOverScrolled enable the parent SwipeRefreshLayout only at a
     * scroll edge, and WellWebViewClient stops its spinner when a page finishes.
     */
    public boolean pullToRefreshEnabled = false;
    /**
     * When false, the touch listener set in the constructor consumes every touch so the page
     * receives none.
     */
    public boolean touchEnabled = true;
    public boolean contextMenuEnabled = true;
    public boolean debugLogging = false;
    /**
     * When true, WellWebViewClient shows loadingDialog on page start and hides it on page finish.
     */
    public boolean progressDialogEnabled = false;
    public ArrayList<String> sslExceptionDomains = new ArrayList<>();
    /**
     * Each entry is matched with "://" appended against the lowercased URL, so entries must be
     * lowercase to ever match.
     */
    public ArrayList<String> unityUrlSchemes = new ArrayList<>();
    public ArrayList<String> pendingUrls = new ArrayList<>();
    public UnityCallbackListener unityCallback;
    /**
     * WellWebViewClient reads content.progressBar on every page start and finish, so this must be
     * set before the first page loads.
     */
    public WebViewContainer content;
    public Dialog loadingDialog;

    public WellWebView(Context context, String appUrl, UnityCallbackListener unityCallback) {
        super(context);
        this.baseUrl = appUrl;
        this.unityCallback = unityCallback;
        this.chromeClient = new WebViewChromeClient(this);
        this.setWebChromeClient(chromeClient);
        webViewClient = new WellWebViewClient(this);
        this.setWebViewClient(webViewClient);
        if (unityUrlSchemes == null) {
            unityUrlSchemes = new ArrayList<>();
        }
        unityUrlSchemes.add("wellwebview");
        if (sslExceptionDomains == null) {
            sslExceptionDomains = new ArrayList<>();
        }

        if (pendingUrls == null) {
            pendingUrls = new ArrayList<>();
        }
        if (extraHeaders == null) {
            extraHeaders = new HashMap<String, String>();
        }

        // Create loading dialog
        loadingDialog = new Dialog(UnityPlayer.currentActivity);
        // Creating the dialog and hiding it right away lets setLoadingMessage find its views
        // before the dialog is first shown.
        loadingDialog.setContentView(R.layout.progress);
        loadingDialog.create();
        loadingDialog.hide();

        getSettings().setDatabaseEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setGeolocationEnabled(true);
        getSettings().setDisplayZoomControls(false);

        // File URLs may still be loaded (setAllowFileAccess above), but scripts in them cannot
        // read other files or other origins.
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        setInitialScale(1);
        getSettings().setAllowContentAccess(true);

        // Wide view port and overview mode disabled
        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);

        // With autoplay on, media may start without a user gesture; with it off, a gesture is
        // required.
        getSettings().setMediaPlaybackRequiresUserGesture(!mediaAutoplay);

        getSettings().setJavaScriptEnabled(javaScriptEnabled);
        getSettings().setSupportMultipleWindows(false);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(javaScriptOpenWindows);

        // Support Dark mode
        WebSettings settings = getSettings();
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            // Darken only when the page's own theme asks for it
            WebSettingsCompat.setForceDarkStrategy(
                    settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Otherwise keep forced darkening off
            WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
        }

        // Handles downloads started by the page itself. Unlike startDownload, it can use the
        // server's Content-Disposition and MIME type to pick the file name in the public Downloads
        // folder.
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // getSystemService may return null; the toast is still shown in that case.
            if (dm != null) {
                dm.enqueue(request);
            }
            Toast.makeText(getContext(), "Downloading File", //To notify the Client that the file is being downloaded
                    Toast.LENGTH_LONG).show();
        });

        setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        // Hardware accelerated
        UnityPlayer.currentActivity.getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Enable third-party cookies
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }

        // Swallow touches while touch is disabled
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent evt) {
                // Returning true consumes the event, so the WebView gets no touches while
                // touchEnabled is false.
                return !touchEnabled;
            }
        });

        // Clear cache temp files dir
        File tmpDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp_files");
        if (tmpDir.exists() && tmpDir.isDirectory()) {
            String[] children = tmpDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(tmpDir, children[i]).delete();
            }
        }
    }

    /**
     * Static entry point used by DownloadMenuListener and DownloadPermissionCallback, since
     * startDownload itself is private.
     */
    public static void startDownloadFor(WellWebView from, String url) {
        from.startDownload(url);
    }

    /**
     * Save Image from HitTestResult Url
     */
    private void startDownload(String downloadUrl) {
        // Download manager
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // A context-menu hit has no Content-Disposition, so the file name is derived from the URL
        // alone.
        String filename = URLUtil.guessFileName(downloadUrl, null,
                MimeTypeMap.getFileExtensionFromUrl(downloadUrl));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm != null) {
            dm.enqueue(request);
        }
        Toast.makeText(getContext(), "Downloading File", //To notify the Client that the file is being downloaded
                Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces \\uXXXX escape sequences with the characters they denote.
     */
    private StringBuffer decodeUnicodeEscapes(String s) {
        // an escaped backslash is matched too and kept, so that the 'u' after it stays text
        Pattern regex = Pattern.compile("\\\\(\\\\|u(\\p{XDigit}{4}))");
        Matcher m = regex.matcher(s);

        StringBuffer sb = new StringBuffer(s.length());
        while (m.find()) {
            if (m.group(2) == null) {
                // quoteReplacement is needed because appendReplacement treats '\' and '$' in the
                // replacement as special.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                continue;
            }
            int code = Integer.parseInt(m.group(2), 16);
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) code)));
        }
        m.appendTail(sb);
        return sb;
    }

    /**
     * Turns Java-style backslash escapes into characters in one left-to-right pass, appending each
     * resulting char to sb.
     */
    private String unescapeJava(String string) {
        StringBuilder sb = new StringBuilder(string.length());
        int lastPos = string.length() - 1;
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if (ch == '\\') {
                // A lone trailing backslash is treated as "\\"; it yields a single '\' and the
                // loop ends.
                char nextChar = (i == lastPos) ? '\\' : string.charAt(i + 1);
                // Octal escape?
                if (nextChar >= '0' && nextChar <= '7') {
                    String code = "" + nextChar;
                    i++;
                    if ((i < lastPos) && string.charAt(i + 1) >= '0'
                            && string.charAt(i + 1) <= '7') {
                        code += string.charAt(i + 1);
                        i++;
                        if ((i < lastPos) && string.charAt(i + 1) >= '0'
                                && string.charAt(i + 1) <= '7') {
                            code += string.charAt(i + 1);
                            i++;
                        }
                    }
                    ch = (char) Integer.parseInt(code, 8);
                } else {
                    switch (nextChar) {
                        case '\\':
                            ch = '\\';
                            break;
                        case 'b':
                            ch = '\b';
                            break;
                        case 'f':
                            ch = '\f';
                            break;
                        case 'n':
                            ch = '\n';
                            break;
                        case 'r':
                            ch = '\r';
                            break;
                        case 't':
                            ch = '\t';
                            break;
                        case '\"':
                            ch = '\"';
                            break;
                        case '\'':
                            ch = '\'';
                            break;
                        case 'u':
                            // Needs four characters after 'u'. If they are not hex digits,
                            // Integer.parseInt throws; if fewer than four remain, the 'u' is kept
                            // as a plain character.
                            if (i < string.length() - 5) {
                                sb.appendCodePoint(
                                        Integer.parseInt(
                                                "" + string.charAt(i + 2)
                                                        + string.charAt(i + 3)
                                                        + string.charAt(i + 4)
                                                        + string.charAt(i + 5),
                                                16));
                                // Together with the loop's i++, this skips the 'u' and its four
                                // digits.
                                i += 5;
                                continue;
                            }
                            ch = 'u';
                            break;
                        default:
                            break;
                    }
                    // Skips the escape character that was just consumed.
                    i++;
                }
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Check URL against the registered Unity URL schemes.
     */
    private boolean isUnityUrl(String urlString) {
        // Only the URL is lowercased; the schemes are not, which is why unityUrlSchemes must hold
        // lowercase entries.
        String url = urlString.toLowerCase(Locale.ROOT);
        for (String scheme : unityUrlSchemes) {
            if (url.startsWith(scheme + "://")) {
                return true;
            }
        }
        return false;
    }

    public void printPage() {
        PrintManager printManager = (PrintManager) UnityPlayer.currentActivity.getSystemService(Context.PRINT_SERVICE);
        String jobName = "Print Document";
        // The job name "Print Document" is used both as the adapter's document name and as the
        // print job's name, with default print attributes.
        PrintDocumentAdapter printAdapter = createPrintDocumentAdapter(jobName);
        if (printManager != null) {
            printManager.print(jobName, printAdapter,
                    new PrintAttributes.Builder().build());
        } else {
            System.out.println("Error: printManager == null.");
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        // With contextMenuEnabled false, no menu is built, not even the WebView's default one.
        if (contextMenuEnabled) {
            super.onCreateContextMenu(menu);

            HitTestResult result = this.getHitTestResult();

            // A "Save Image" item is offered only for image hits whose URL starts with http: or
            // https:; other image sources such as data: URLs get no item.
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                String url = result.getExtra();
                if (url.toLowerCase(Locale.ROOT).startsWith("http:") || url.toLowerCase(Locale.ROOT).startsWith("https:")) {
                    String title = "Save Image";
                    menu.setHeaderTitle(title + ".Url " + result.getExtra());
                    // The click goes through DownloadMenuListener, which checks the storage
                    // permission before calling startDownloadFor.
                    menu.add(0, 1, 0, title).setOnMenuItemClickListener(new DownloadMenuListener(this, url));
                    MenuItem m = menu.getItem(0);
                    SpannableString s = new SpannableString(title);
                    // Recolours the item title dark gray through a span on the text.
                    s.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, s.length(), 0);
                    m.setTitle(s);
                }
            }
        }

    }

    public void scrollToAnimated(int x, int y, boolean animated) {
        if (animated) {
            // ObjectAnimator drives setScrollX/setScrollY, animating both axes from the current
            // position over 1000 ms; with animated false, the jump is immediate.
            ObjectAnimator animX = ObjectAnimator.ofInt(this, "scrollX", this.getScrollX(), x);
            ObjectAnimator animY = ObjectAnimator.ofInt(this, "scrollY", this.getScrollY(), y);
            AnimatorSet animSetXY = new AnimatorSet();
            animSetXY.playTogether(animX, animY);
            animSetXY.setDuration(1000).start();
        } else {
            scrollTo(x, y);
        }
    }

    public void putHeader(String key, String value) {
        // Applies to later loadUrl calls and to navigations that WellWebViewClient reloads with
        // extraHeaders.
        extraHeaders.put(key, value);
    }

    public void getHtml(boolean callShare, String prefix) {
        // evaluateJavascript delivers the result JSON-encoded, so Unity receives the body HTML as
        // a quoted, escaped string. Unlike evaluateScriptText, it is not unescaped here.
        String js = "(function(){return window.document.body.outerHTML})();";
        ValueCallback<String> callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String html) {
                if (html == null) {
                    // A null result is sent to Unity as an empty string instead of null.
                    html = "";
                }
                unityCallback.OnGetHtmlCallback(callShare, prefix, html);
            }
        };
        evaluateJavascript(js, callback);
    }

    public void evaluateScript(String callbackId, String jscript) {
        ValueCallback<String> callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                if (result == null) {
                    // Status "1" marks a null result, and "0" marks any other result, which is
                    // passed on still JSON-encoded.
                    unityCallback.OnCallbackActionFinished(callbackId, result, "1");
                } else {
                    unityCallback.OnCallbackActionFinished(callbackId, result, "0");
                }
            }
        };

        evaluateJavascript(jscript, callback);
    }

    public void removeHeader(String key) {
        // HashMap.remove is already a no-op for an absent key; the check changes nothing.
        if (extraHeaders.containsKey(key))
            extraHeaders.remove(key);
    }

    /**
     * Like evaluateScript, but it turns a JSON string result into plain text. For example, a
     * script returning "a" + newline + "b" arrives as "\"a\\nb\"", the quotes are stripped, and
     * unescapeJava turns \n into a real newline. Non-string results such as 42 pass through as
     * "42".
     */
    public void evaluateScriptText(String callbackId, String jscript) {
        ValueCallback<String> callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                if (result == null) {
                    // A null result reports an empty string with status "1".
                    unityCallback.OnCallbackActionFinished(callbackId, "", "1");
                } else {
                    // remove first/last double quotes
                    result = result.replaceAll("^\"|\"$", "");
                    result = decodeUnicodeEscapes(result).toString();
                    result = unescapeJava(result);
                    unityCallback.OnCallbackActionFinished(callbackId, result, "0");

                }
            }
        };

        evaluateJavascript(jscript, callback);
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (pullToRefreshEnabled) {
            // Any clamp, horizontal or vertical, re-enables the parent refresh layout that
            // onTouchEvent disabled on touch-down, so a pull can start only once the page hits a
            // scroll edge.
            if (clampedX || clampedY) {
                ViewParent parent = getParent();
                if (parent instanceof SwipeRefreshLayout) {
                    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) parent;
                    refreshLayout.setEnabled(true);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pullToRefreshEnabled) {
            // In pull-to-refresh mode the WebView still receives the event, but the method reports
            // it as consumed whatever the WebView returned.
            super.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    ViewParent parent = getParent();
                    if (parent instanceof SwipeRefreshLayout) {
                        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) parent;
                        // Disables refresh at the start of each gesture so scrolling mid-page does
                        // not trigger it; onOverScrolled turns it back on at an edge.
                        refreshLayout.setEnabled(false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setLoadingMessage(String message) {
        // Relies on the progress layout containing a view with id loading_msg.
        TextView tvMessage = loadingDialog.findViewById(R.id.loading_msg);
        tvMessage.setText(message);
    }

    public void loadHtml(String data, String baseUrl) {
        // Load HTMl
        loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
    }

    @Override
    public void loadUrl(String url) {
        // Matches against unityUrlSchemes first; the argument-less UnityUrlUtil getters are called
        // only after UnityUrlUtil.isUnityUrl(url) returns true, and every caller keeps this order.
        if (isUnityUrl(url)) {
            System.out.println("Url redirected to Unity: " + url);
            if (UnityUrlUtil.isUnityUrl(url)) {
                String gameObject = UnityUrlUtil.getGameObject();
                String methodName = UnityUrlUtil.getMethod();
                String message = UnityUrlUtil.getParameter();
                unityCallback.onMessageReceived(url, gameObject, methodName, message);
            }
        } else {
            // Every other URL is loaded with the current extraHeaders, even when the map is empty.
            super.loadUrl(url, extraHeaders);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reporting the view as a text editor lets the soft keyboard connect to it.
        return true;
    }
}
