package app.webview;

/**
 * Answer of PermissionManager to a permission request.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
