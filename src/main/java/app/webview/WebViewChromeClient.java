/*
 * Connects a WellWebView's browser UI requests to native Android dialogs and to helper activities.
 * For file inputs it answers any earlier pending chooser callback with null, keeps the new one in
 * the static fileCallback and starts WellWebViewFileChooser, which answers and clears it later.
 * For geolocation it either grants at once or waits on PermissionManager through a static
 * PermissionCallback that clears itself once answered. It keeps at most one popup WellWebView in
 * the shared content holder, hiding the parent while the popup shows, and onCloseWindow undoes
 * that. Full-screen custom views are swapped in over the main web view on a black background.
 */
package app.webview;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;

import com.galrorex.wellwebview.PermissionManager;
import com.galrorex.wellwebview.WellWebViewFileChooser;
import com.unity3d.player.UnityPlayer;

public class WebViewChromeClient extends WebChromeClient {
    /**
     * The most recent popup created by onCreateWindow; the shared content.popupWebView field is
     * what marks a popup as open.
     */
    private WellWebView popupView;
    public WellWebView webView;
    /**
     * True between onShowCustomView and onHideCustomView.
     */
    public boolean customViewShowing = false;
    private View customView;
    private CustomViewCallback customViewCallback;
    /**
     * Holds the pending geolocation request while PermissionManager runs; each of its two answers
     * sets it back to null.
     */
    public static PermissionCallback permissionCallback;
    public WebViewChromeClient(WellWebView webview) {
        super();
        this.webView = webview;
    }

    /**
     * Shared with WellWebViewFileChooser, which answers this callback and sets it back to null
     * when the user finishes.
     */
    public static ValueCallback<Uri[]> fileCallback;
    public static WebChromeClient.FileChooserParams fileChooserParams;
    private void openFileChooser(ValueCallback<Uri[]> filePathCallback) {
        fileCallback = filePathCallback;

        // Started from Unity's current activity; the chooser activity answers fileCallback once
        // the user picks a file or cancels.
        Intent i = new Intent(UnityPlayer.currentActivity, WellWebViewFileChooser.class);
        UnityPlayer.currentActivity.startActivity(i);
    }

    public void setFileChooserCallback(ValueCallback<Uri> uploadCallback) {
        // Hands a single-Uri callback to the chooser activity through its static uploadCallback
        // field.
        WellWebViewFileChooser.uploadCallback = uploadCallback;
    }

    public void setFileChooserCallbackWithType(ValueCallback<Uri> uploadCallback, String acceptType, String capture) {
        // Stores the callback the same way setFileChooserCallback does.
        WellWebViewFileChooser.uploadCallback = uploadCallback;
    }

    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A callback still waiting from an earlier request is answered with null, so that page
        // sees a cancel before the new callback replaces it.
        if(fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        WebViewChromeClient.fileChooserParams = fileChooserParams;
        openFileChooser(filePathCallback);
        // Returning true tells WebView that this client owns the callback and will answer it.
        return true;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // The dialog is titled with the requesting origin and lists each requested resource on its
        // own line. It cannot be cancelled, so the request is always settled by one of the two
        // buttons.
        new AlertDialog.Builder(webView.getContext(), R.style.Base_Theme_AppCompat_Light_Dialog)
                .setTitle(String.valueOf(request.getOrigin()))
                .setMessage(TextUtils.join("\n", request.getResources()))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK grants every resource the page asked for, not a subset.
                                request.grant(request.getResources());
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                request.deny();
                                dialog.dismiss();
                            }
                        })
                .show();
    }
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // With fine location already granted, the origin is allowed at once, and the third
        // argument asks WebView to remember the choice.
        if (PermissionManager.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            callback.invoke(origin, true, true);
        } else {
            // The callback clears the static field itself, so a later prompt can install a new
            // one.
            permissionCallback = new PermissionCallback() {
                public void onGranted() {
                    callback.invoke(origin, true, true);
                    permissionCallback = null;
                }
                public void onDenied() {
                    callback.invoke(origin, false, false);
                    permissionCallback = null;
                }
            };
            // Starts the PermissionManager activity, which calls onGranted or onDenied once the
            // system dialog returns.
            PermissionManager.requestPermission(permissionCallback, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onCloseWindow(final WebView w){
        // This client's webView is removed and destroyed and content.webView is shown again.
        // Clearing popupWebView lets onCreateWindow open a new popup.
        super.onCloseWindow(w);
        webView.unityCallback.OnMultipleWindowClosed();
        webView.content.rootLayout.removeView(webView);
        webView.content.webView.setVisibility(View.VISIBLE);
        webView.content.rootLayout.requestLayout();
        webView.destroy();
        webView.content.popupWebView = null;
    }
    @Override
    public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {
        // Only one popup at a time: multi-window support must be on and no popup may already be
        // recorded in the shared content.
        if(webView.getSettings().supportMultipleWindows() && webView.content.popupWebView == null){
            this.popupView = new WellWebView(UnityPlayer.currentActivity, webView.baseUrl+"_popup", webView.unityCallback);
            // The popup shares the parent's content holder, so its layout, progress bar and popup
            // slot are the same objects.
            popupView.content = webView.content;

            WebSettings popupSettings = popupView.getSettings();
            // Copies the parent's viewport, JavaScript, media and user-agent settings so the popup
            // renders the same way.
            popupSettings.setLoadWithOverviewMode(webView.getSettings().getLoadWithOverviewMode());
            popupSettings.setUseWideViewPort(webView.getSettings().getUseWideViewPort());
            popupSettings.setJavaScriptEnabled(webView.getSettings().getJavaScriptEnabled());
            popupSettings.setMediaPlaybackRequiresUserGesture(webView.getSettings().getMediaPlaybackRequiresUserGesture());
            popupSettings.setUserAgentString(webView.getSettings().getUserAgentString());

            popupView.sslPromptEnabled = webView.sslPromptEnabled;
            popupView.contextMenuEnabled = webView.contextMenuEnabled;
            popupView.touchEnabled = webView.touchEnabled;
            popupView.unityUrlSchemes = webView.unityUrlSchemes;
            popupView.sslExceptionDomains = webView.sslExceptionDomains;
            popupView.pendingUrls = webView.pendingUrls;

            // The parent is hidden rather than removed; it becomes visible again when the popup
            // closes.
            webView.setVisibility(View.GONE);
            popupView.setVisibility(View.VISIBLE);

            popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.content.rootLayout.addView(popupView);
            webView.content.popupWebView = popupView;
            webView.content.popupWebView.content.rootLayout.requestLayout();
            webView.unityCallback.OnMultipleWindowOpened();

            // WebView hands over a transport in the message. Setting the popup on it and sending
            // the message connects the new window to the page that opened it.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(popupView);
            resultMsg.sendToTarget();
            return true;
        }
        // popupWebView being null here means the first condition failed, so multi-window support
        // is off; otherwise a popup already exists.
        final String info = webView.content.popupWebView==null ? "failed to create a new window. Since multi-window support is disabled. You can enable it using SetSupportMultipleWindows(true)" : "you cannot open a new window in an already created window. First you need to close the already created window";
        System.out.println("WellWebView::MultipleWindows - " + info);
        // The base implementation returns false, so no window is opened.
        return super.onCreateWindow(view, dialog, userGesture, resultMsg);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Every path settles the JsResult, the button with confirm and back or outside touch with
        // cancel, so the page's alert call can return.
        new AlertDialog.Builder(view.getContext(), R.style.Base_Theme_AppCompat_Light_Dialog)
                .setTitle(view.getTitle())
                .setMessage(message)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .show();
        // Returning true tells WebView this client showed the dialog.
        return true;
    }

    @Override
    public boolean onJsConfirm(final WebView view, String url, String message, final JsResult result) {
        // OK makes the page's confirm() return true. The Cancel button and dismissing the dialog
        // both make it return false.
        AlertDialog dialog = new AlertDialog.Builder(view.getContext(), R.style.Base_Theme_AppCompat_Light_Dialog)
                .setTitle(view.getTitle())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                                dialog.dismiss();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).create();
        dialog.show();
        return true;
    }

    @Override
    public boolean onJsPrompt(final WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        // An empty input field; the page's default value is not filled in.
        final EditText inputField = new EditText(view.getContext());
        new AlertDialog.Builder(view.getContext(), R.style.Base_Theme_AppCompat_Light_Dialog)
                .setTitle(view.getTitle())
                .setView(inputField)
                .setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK returns the typed text, possibly empty, to the page's
                                // prompt(). Cancel and dismissal return null.
                                result.confirm(inputField.getText().toString());
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                                dialog.dismiss();
                            }
                        })
                .show();
        return true;
    }

    // Track progress of the page loading
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // update the progress bar
        if(webView.content.progressBar!=null)
            webView.content.progressBar.setProgress(newProgress);

        // Unity receives the progress value even when no progress bar exists.
        webView.unityCallback.OnPageProgressLoad(newProgress);
        super.onProgressChanged(view, newProgress);
    }

     @Override
     public void onShowCustomView(View view, CustomViewCallback callback) {
         // The view, callback and showing flag are recorded before the layout checks. So if
         // neither layout exists, the flag stays true even though nothing is added.
         super.onShowCustomView(view, callback);
         this.customView = view;
         this.customViewShowing = true;
         this.customViewCallback = callback;
         // The black background goes on the swipe-refresh layout when pull-to-refresh is on, and
         // otherwise on the root layout.
         if(webView.pullToRefreshEnabled && webView.content.swipeRefreshLayout!=null){
             webView.content.swipeRefreshLayout.setBackgroundColor(Color.BLACK);
         } else if(webView.content.rootLayout!=null)
             webView.content.rootLayout.setBackgroundColor(Color.BLACK);
         else
             return;
         // The main web view is hidden and the full-screen view is added to the root layout on
         // top.
         webView.content.webView.setVisibility(View.GONE);
         webView.content.rootLayout.addView(customView);
     }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        this.customViewShowing = false;
        // Mirrors onShowCustomView's choice of layout; the pull-to-refresh branch also re-enables
        // swiping.
        if(webView.pullToRefreshEnabled && webView.content.swipeRefreshLayout!=null) {
            webView.content.swipeRefreshLayout.setBackgroundColor(Color.TRANSPARENT);
            webView.content.rootLayout.removeView(customView);
            webView.content.webView.setVisibility(View.VISIBLE);
            webView.content.swipeRefreshLayout.setEnabled(true);
        }
        else if(webView.content.rootLayout!=null) {
            webView.content.rootLayout.removeView(customView);
            webView.content.rootLayout.setBackgroundColor(Color.TRANSPARENT);
            webView.content.webView.setVisibility(View.VISIBLE);
        }

        // Tells WebView the full-screen view is gone. The fields are then cleared, so the next
        // show starts fresh.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        customView = null;
    }
}
