/*
 * Checks CustomTabsHelper against ChromeTabsService, which is registered in Robolectric's package
 * manager and answers the bind. Custom Tabs count as available only after that registration.
 * Launching before the service connects starts nothing, and the tab opens once idle lets the
 * connection arrive. The test then checks the warm-up, the session, the prefetch, the toolbar
 * colour, and a second connect and launch of the same helper.
 */
package app.webview;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import com.android.chrome.ChromeTabsService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: Custom Tabs, with the stand-in for Chrome's service. */
public class CustomTabsHelperTest extends WebViewTestBase {

    @Test
    public void launchWaitsForTheServiceThenOpensTheUrlWithTheToolbarColour() {
        // Before installChrome no service answers the Custom Tabs connection action.
        assertFalse(CustomTabsHelper.isCustomTabsAvailable());
        ChromeTabsService chrome = installChrome();
        assertTrue(CustomTabsHelper.isCustomTabsAvailable());

        CustomTabsHelper tabs = new CustomTabsHelper();
        tabs.connectAndPrefetch("https://game.example/help");
        tabs.setToolbarColor2("#336699");
        // The helper must reject a colour string that Color.parseColor cannot read.
        assertThrows(IllegalArgumentException.class, () -> tabs.setToolbarColor2("blue-ish"));
        tabs.launch();
        // The launch is held back while the service is still unbound.
        assertNull(shadowOf(activity).getNextStartedActivity());

        idle(10); // the service connects
        // Connecting warms the service up, opens one session and prefetches the url given to
        // connectAndPrefetch.
        assertTrue(chrome.warmedUp);
        assertEquals(1, chrome.sessions.size());
        assertEquals(Collections.singletonList(Uri.parse("https://game.example/help")), chrome.prefetchedUrls);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://game.example/help", tab.getDataString());
        // The tab carries the colour parsed from "#336699"; 0 is only the default for a missing
        // extra.
        assertEquals(Color.parseColor("#336699"), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));

        tabs.connectAndPrefetch("https://game.example/news"); // a second connection of the same helper
        tabs.launch();
        idle(10);
        assertEquals("https://game.example/news", shadowOf(activity).getNextStartedActivity().getDataString());
        // The second launch opens the news url once, and no tab from the first launch is started
        // again.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Plays Android's part: Chrome is installed, and binding to its service reaches the stand-in. */
    private ChromeTabsService installChrome() {
        ComponentName component = new ComponentName("com.android.chrome", ChromeTabsService.class.getName());
        // The service component and its intent filter let a package query for the Custom Tabs
        // action find Chrome.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        ChromeTabsService service = Robolectric.setupService(ChromeTabsService.class);
        Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.android.chrome");
        // The binder is keyed on this intent, the action plus Chrome's package, so bindService
        // with it hands back this service's binder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        return service;
    }
}
