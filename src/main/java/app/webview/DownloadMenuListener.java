/*
 * Handles the "Save Image" context-menu click by starting a download of its stored URL. If the
 * storage write permission is missing, it asks for it first and hands the download to a
 * DownloadPermissionCallback.
 */
package app.webview;

import android.Manifest;
import android.view.MenuItem;

import com.galrorex.wellwebview.PermissionManager;

public class DownloadMenuListener implements MenuItem.OnMenuItemClickListener {

    public final WellWebView webView;
    public final String url;

    public DownloadMenuListener(WellWebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Check WRITE_EXTERNAL_STORAGE permission before downloading
        if (!PermissionManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The callback is kept on the view so the permission result can reach it, and the
            // callback clears this field again on grant or denial.
            webView.permissionListener = new DownloadPermissionCallback(this);
            PermissionManager.requestPermission(webView.permissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            WellWebView.startDownloadFor(webView, url);
        }
        return true;
    }
}
