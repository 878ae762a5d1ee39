/*
 * Runs a single runtime permission request in its own activity for callers that have no activity
 * of their own, such as the web view client. requestPermission stores the caller's callback in a
 * static field and starts this activity with the permission name as an extra. The activity either
 * answers at once or shows the system dialog, then calls onGranted or onDenied, clears the
 * callback and finishes. Because the callback is one static field, a second request made before
 * the first finishes replaces the first one's callback.
 */
package com.galrorex.wellwebview;

import app.webview.PermissionCallback;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class PermissionManager extends Activity {

/**
 * Matches the result in onRequestPermissionsResult to the request made here.
 */
private static final int REQUEST_CODE  = 121;
public static final String EXTRA_REQUEST_PERMISSION = "RequestPermission";

 public static PermissionCallback pendingCallback;

    public static void requestPermission(PermissionCallback callback, String permissionName) {
        Intent intent = new Intent(UnityPlayer.currentActivity, PermissionManager.class);
        intent.putExtra(EXTRA_REQUEST_PERMISSION, permissionName);
        pendingCallback = callback;

        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static boolean hasPermission(String permissionName) {
        // Checks against Unity's current activity, so this works before PermissionManager has
        // started.
        return UnityPlayer.currentActivity.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    // request the permission unless it is already granted
    public void checkAndRequestPermission(String requestPermission) {
        if (checkSelfPermission(requestPermission) != PackageManager.PERMISSION_GRANTED) {
            //permission is not granted
            System.out.println("Android >= 6.0 && Permission no granted.Request Permissions....");
            requestPermissions(new String[]{requestPermission}, REQUEST_CODE);

        } else {
            // Already granted: the caller is answered at once and the activity closes without
            // prompting.
            pendingCallback.onGranted();
            pendingCallback = null;
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String requestPermission = getIntent().getStringExtra(EXTRA_REQUEST_PERMISSION);
        checkAndRequestPermission(requestPermission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // an interrupted request delivers empty results and counts as denied
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingCallback.onGranted();
            } else {
                pendingCallback.onDenied();
            }
            pendingCallback = null;
            finish();
        }
    }
}
