package app.webview;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

import java.net.URI;
import java.net.URISyntaxException;

/** Custom WebViewClient that routes URLs and reports page events to Unity. */
public class WellWebViewClient extends WebViewClient {
    /**
     * The owning view, whose public fields (unityCallback, content, extraHeaders and flags) this
     * client reads on every callback.
     */
    public WellWebView webView;

    public WellWebViewClient(WellWebView webView) {
        this.webView = webView;
    }

    public static String extractHost(String url) {
        if (url == null) return "";
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return "";
        }
        String domain = uri.getHost();
        if (domain == null) return "";
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /**
     * The dialog cannot be cancelled, so the handler always gets exactly one proceed or cancel,
     * from Login or Cancel.
     */
    private void showAuthDialog(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        final Context context = view.getContext();
        LinearLayout layout = new LinearLayout(context);
        final EditText userName = new EditText(context);
        userName.setHint("USERNAME");
        final EditText password = new EditText(context);
        password.setHint("PASSWORD");

        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userName);
        layout.addView(password);

        // R here is androidx.appcompat.R, so this is the AppCompat light dialog theme.
        new AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Light_Dialog)
                .setTitle("Authorization Required")
                .setMessage(host)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(
                        "Login",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String username = userName.getText().toString();
                                String passwordStr = password.getText().toString();
                                // Stores the entered credentials so a later request for the same
                                // host and realm can reuse them in onReceivedHttpAuthRequest.
                                view.setHttpAuthUsernamePassword(host, realm, username, passwordStr);
                                handler.proceed(username, passwordStr);
                            }
                        })
                .setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                .create()
                .show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Unity is notified before any UI changes; this dereferences content, which must already
        // be set.
        webView.unityCallback.onPageFinished(url);
        ProgressBar progressBar = webView.content.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (webView.pullToRefreshEnabled) {
            // The spinner is stopped only in pull-to-refresh mode, when swipeRefreshLayout is
            // expected to exist.
            webView.content.swipeRefreshLayout.setRefreshing(false);
        }
        if (webView.progressDialogEnabled) {
            webView.loadingDialog.hide();
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        super.onPageStarted(view, url, favicon);

        // Unity is told a load has started before the progress bar and dialog appear.
        webView.unityCallback.onPageStarted(url);
        if (webView.content == null) System.out.println("WellWb.Content == null");
        ProgressBar progressBar = webView.content.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (webView.progressDialogEnabled) {
            webView.loadingDialog.show();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        System.out.println("WebClient onReceivedError for url: " + failingUrl + " Error Code: " + errorCode + " Error: " + description);
        // Error codes here are WebViewClient.ERROR_* values.
        webView.unityCallback.onReceivedError(failingUrl, errorCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        Log.e(ContentValues.TAG, "Error: " + rerr.toString());
        webView.unityCallback.onReceivedError(view.getUrl(), rerr.getErrorCode());
    }

    @Override
    public void onReceivedHttpAuthRequest(
            WebView view, HttpAuthHandler handler, final String host, final String realm) {
        String username = null;
        String password = null;
        // Stored credentials are reused only when the handler allows it and both username and
        // password are present; otherwise the user is asked.
        boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

        if (reuseHttpAuthUsernamePassword && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);

            // Anything other than a two-element array counts as no stored credentials.
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }

        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            showAuthDialog(view, handler, host, realm);
        }
    }

    /**
     * Passes HTTP status codes such as 404 through the same Unity callback as network errors,
     * which arrive as negative ERROR_* values. The URL sent is the current page's, even for
     * subresources.
     */
    @Override
    public void onReceivedHttpError(
            WebView view, WebResourceRequest req, WebResourceResponse errorResponse) {
        System.out.println("WebClient onReceivedHttpError. Code: " + errorResponse.getStatusCode());
        if (req.isForMainFrame()) {
            System.out.println("request.isForMainFrame()");
        }
        int errorCode = errorResponse.getStatusCode();

        webView.unityCallback.onReceivedError(view.getUrl(), errorCode);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (error != null) {
            System.out.println("WebClient onReceivedSslError Error! Url: " + view.getUrl() + " errorCode: " + error.getPrimaryError());
            // Unity gets the SslError primary error code before the load is allowed or cancelled.
            webView.unityCallback.onReceivedError(view.getUrl(), error.getPrimaryError());
        }
        if (webView.sslExceptionDomains.contains(extractHost(error.getUrl()))) {
            System.out.println("URL:" + view.getUrl() + " Contains SSLExceptionsDomain.Ignore SSL sertificate ");
            handler.proceed(); // Ignore SSL certificate errors
        } else if (webView.sslPromptEnabled) {
            System.out.println("URL:" + view.getUrl() + "No Contains SSLExceptionsDomain.Show question dialog ssl");
            DialogInterface.OnClickListener dialogClickListener =
                    (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                handler.cancel();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                handler.proceed();
                                break;
                        }
                    };
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(view.getContext(), R.style.Base_Theme_AppCompat_Light_Dialog)
                            .setMessage("Your connection is not private. Continue loading the page?")
                            .setPositiveButton("Continue", dialogClickListener)
                            .setNegativeButton("Cancel", dialogClickListener);
            builder.show();
        } else {
            System.out.println("URL:" + view.getUrl() + "No Contains SSLExceptionsDomain.Error SSL sertificate ");
            handler.cancel();  // Error default
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // A new UrlRouter is built for each navigation, with the Unity activity and this URL.
        UrlRouter urlRouter = new UrlRouter(UnityPlayer.currentActivity, url, webView);

        // default handler
        if (urlRouter.isHttpUrl()) {
            // loadUrl's headers apply only to that request, so main-frame link navigations are
            // reloaded with extraHeaders. Subframe requests are left alone because view.loadUrl
            // would replace the whole page.
            if (!webView.extraHeaders.isEmpty() && request.isForMainFrame()) {
                view.loadUrl(url, webView.extraHeaders); // Load with extra headers
                return true;
            }
            return false; // Handled with default method
        }
        // Handle unity communication
        else if (urlRouter.isUnityRedirect()) {
            System.out.println("Url redirected to Unity: " + url);
            // Same check order as WellWebView.loadUrl: the getters run only after
            // UnityUrlUtil.isUnityUrl(url) succeeds, and true is returned either way.
            if (UnityUrlUtil.isUnityUrl(url)) {
                String gameObject = UnityUrlUtil.getGameObject();
                String methodName = UnityUrlUtil.getMethod();
                String message = UnityUrlUtil.getParameter();
                webView.unityCallback.onMessageReceived(url, gameObject, methodName, message);
            }
            return true; // Handled use Unity communication
        }
        // handle special url
        else if (urlRouter.isSpecialScheme()) {
            return true; // Handled (prevent further action)
        }
        // handle app schemes
        else if (urlRouter.isAppScheme()) {
            return true; // Handled (prevent further action)
        }
        else if (urlRouter.isRedirect()) {
            // Handle custom redirects
            view.loadUrl(urlRouter.getRedirectUrl());
            return true; // Handled (prevent further action)
        } else if (urlRouter.isUpiIntent()) {
            // intent scheme
            System.out.println("detect upi intent");
            return true;
        }
        // unknown scheme/ intent use
        else if (urlRouter.isUnknownIntent()) {
            System.out.println("ERROR: detect Unknown intent. url: " +
                    url);
            return true;
        }
        // Use redirect with ExtraHeaders
        if (!webView.extraHeaders.isEmpty() && request.isForMainFrame()) {
            view.loadUrl(url, webView.extraHeaders); // Load with extra headers
            return true;
        } else {
            return false; // Handled with default method
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        UrlRouter urlRouter = new UrlRouter(UnityPlayer.currentActivity, url, webView);

        // default handler
        if (urlRouter.isHttpUrl()) {
            if (!webView.extraHeaders.isEmpty()) {
                view.loadUrl(url, webView.extraHeaders); // Load with extra headers
                return true;
            }
            return false; // Handled with default method
        }
        // Handle unity communication
        else if (urlRouter.isUnityRedirect()) {
            System.out.println("Url redirected to Unity: " + url);
            if (UnityUrlUtil.isUnityUrl(url)) {
                String gameObject = UnityUrlUtil.getGameObject();
                String methodName = UnityUrlUtil.getMethod();
                String message = UnityUrlUtil.getParameter();
                webView.unityCallback.onMessageReceived(url, gameObject, methodName, message);
            }
            return true; // Handled use Unity communication
        }
        // handle special url
        else if (urlRouter.isSpecialScheme()) {
            return true; // Handled (prevent further action)
        }
        // handle app schemes
        else if (urlRouter.isAppScheme()) {
            return true; // Handled (prevent further action)
        }
        else if (urlRouter.isRedirect()) {
            // Handle custom redirects
            view.loadUrl(urlRouter.getRedirectUrl());

            return true; // Handled (prevent further action)
        } else if (urlRouter.isUpiIntent()) {
            // intent scheme
            System.out.println("detect upi intent");
            return true;
        }
        // unknown scheme/ intent use
        else if (urlRouter.isUnknownIntent()) {

            System.out.println("ERROR: detect Unknown intent. url: " +
                    url);
            return true;
        }
        // As above, reached only when no router category matched; true if reloaded with headers,
        // false to let WebView load it.
        if (!webView.extraHeaders.isEmpty()) {
            view.loadUrl(url, webView.extraHeaders); // Load with extra headers
            return true;
        } else {
            return false; // Handled with default method
        }
    }
}
