// Stand-in for Chrome's Custom Tabs service (package com.android.chrome): Chrome is another app,
// not part of the plug-in. It accepts the warm-up, new sessions and the prefetch hint that
// CustomTabsHelper sends, and keeps what it was asked; it opens no page itself.
package com.android.chrome;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

public class ChromeTabsService extends CustomTabsService {
    public boolean warmedUp;
    public final List<CustomTabsSessionToken> sessions = new ArrayList<>();
    public final List<Uri> prefetchedUrls = new ArrayList<>();

    @Override
    protected boolean warmup(long flags) {
        warmedUp = true;
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        sessions.add(sessionToken);
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        if (!sessions.contains(sessionToken)) {
            return false;
        }
        prefetchedUrls.add(url);
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
