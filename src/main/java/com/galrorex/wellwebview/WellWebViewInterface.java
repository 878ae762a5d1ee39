package com.galrorex.wellwebview;

import com.unity3d.player.UnityPlayer;

public class WellWebViewInterface {

    /**
     * Runs the runnable on the UI thread of Unity's activity, where views may be touched.
     */
    public static void runOnUnityThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }
}
