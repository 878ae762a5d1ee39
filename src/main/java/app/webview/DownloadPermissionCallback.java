/*
 * Completes a download that DownloadMenuListener put off while the storage write permission was
 * requested. On grant it downloads the listener's URL, on denial it shows a long toast, and either
 * way it clears the view's permissionListener.
 */
package app.webview;

import android.widget.Toast;

public class DownloadPermissionCallback implements PermissionCallback {
    public final DownloadMenuListener listener;

    public DownloadPermissionCallback(DownloadMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGranted() {
        WellWebView.startDownloadFor(listener.webView, listener.url);
        listener.webView.permissionListener = null;
    }

    @Override
    public void onDenied() {
        Toast.makeText(
                listener.webView.getContext(),
                "Error Downloading File. Permission  write file,status: denied",
                Toast.LENGTH_LONG)
                .show();
        listener.webView.permissionListener = null;
    }
}
