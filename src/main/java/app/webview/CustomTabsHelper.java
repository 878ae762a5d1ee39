/*
 * Opens a URL in a Custom Tab from the Unity activity. connectAndPrefetch stores the URL, creates
 * the intent builder and binds to the tabs service; once connected, it warms up the client and
 * hints the URL for preloading. setToolbarColor2 changes that builder, so it only works after
 * connectAndPrefetch. launch opens the tab if a client is bound; otherwise it sets launchPending,
 * and the connection callback performs the launch when the service connects.
 */
package app.webview;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class CustomTabsHelper {

    private static final String CHROME_PACKAGE = "com.android.chrome";

    private static final String SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";

    public String url;
    public CustomTabsIntent customTabsIntent;
    public CustomTabsIntent.Builder builder;
    public CustomTabsClient client;

    private boolean launchPending = false;

    /**
     * Asks whether any service in CHROME_PACKAGE answers the Custom Tabs service action; a null or
     * empty query result means tabs are reported as unavailable.
     */
    public static boolean isCustomTabsAvailable(){
        Intent serviceIntent = new Intent(SERVICE_ACTION);
        serviceIntent.setPackage(CHROME_PACKAGE);
        List<ResolveInfo> resolveInfos = UnityPlayer.currentActivity.getPackageManager().queryIntentServices(serviceIntent, 0);
        return !(resolveInfos == null || resolveInfos.isEmpty());
    }

    public static boolean isLaunchPending(CustomTabsHelper helper){
        return helper.launchPending;
    }

    public void connectAndPrefetch(String url) {
        builder = new CustomTabsIntent.Builder();
        this.url = url;
        // The builder and url are set before binding because the connection callback and launch
        // both read them.
        CustomTabsClient.bindCustomTabsService(UnityPlayer.currentActivity, CHROME_PACKAGE, new CustomTabsServiceConnection() {

            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                System.out.println("onCustomTabsServiceConnected");
                client = customTabsClient;
                client.warmup(0L);
                CustomTabsSession session = client.newSession(new CustomTabsCallback() {
                    @Override
                    public void onNavigationEvent(int navigationEvent, Bundle extras) {
                        super.onNavigationEvent(navigationEvent, extras);
                    }
                });

                if (session != null) {
                    session.mayLaunchUrl(Uri.parse(url), null, null);
                } else {
                    System.out.println("SafeBrowser:: session != null");
                }

                // Completes a launch that was requested before the service connected; clearing the
                // flag first keeps a later reconnection from launching again.
                if (isLaunchPending(CustomTabsHelper.this)) {
                    launchPending = false;
                    launch();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                System.out.println("onServiceDisconnected");
                // With the client cleared, later launch calls wait for a reconnect instead of
                // using the lost connection.
                client = null;
            }
        });
    }

    public void setToolbarColor2(String color) {
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // an unknown string; builder stays null until connectAndPrefetch has run.
        int toolbarColor = Color.parseColor(color);
        CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(toolbarColor)
                .build();

        builder.setDefaultColorSchemeParams(params);
    }

    public void launch() {
        if (client == null) {
            launchPending = true;
        } else {
            customTabsIntent = builder.build();
            customTabsIntent.launchUrl(UnityPlayer.currentActivity, Uri.parse(url));
        }
    }

}
