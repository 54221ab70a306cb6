// A stand-in browser for Robolectric, since no Android browser runs here: the Custom Tabs service
// that a browser offers, shown to the app as com.android.chrome, and a browser package's page
// viewer, an activity that opens https links.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

public class StandInBrowser extends CustomTabsService {
    public static final String PACKAGE = "com.android.chrome";

    /** Registers the Custom Tabs service of com.android.chrome and hands its binder to bindService. */
    public static void install(Application app, CustomTabsService browser) {
        ComponentName service = new ComponentName(PACKAGE, browser.getClass().getName());
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        // Robolectric hands this binder straight to bindService, so the connection is delivered
        // without a running service, where a phone's system would start the browser's service.
        shadowOf(app).setComponentNameAndServiceForBindService(service, browser.onBind(new Intent(ACTION_CUSTOM_TABS_CONNECTION)));
    }

    /** Registers an activity of the package that opens https links, as any browser has. */
    public static void addPageViewer(Application app, String packageName) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".PageViewer");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("https");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        packages.addIntentFilterForActivity(viewer, links);
    }

    /**
     * Every call ignores its arguments and returns a fixed answer: warmup and newSession always
     * accept, and every other request always refuses or fails.
     */
    @Override protected boolean warmup(long flags) { return true; }
    @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
    @Override protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) { return false; }
    @Override protected Bundle extraCommand(String name, Bundle args) { return null; }
    @Override protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return false; }
    @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) { return false; }
    @Override protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
    @Override protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) { return false; }
    @Override protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) { return false; }
}
