// The start: does the host's part that Android does on a phone. It installs the stand-in browser,
// starts MainActivity as the launcher does, or on the link given with -Dlink (setup() lets the main
// looper run the browser's connection), and prints the texts on the screen and the intent that was started.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavelia.mg.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBrowser.install(app, new StandInBrowser());
        StandInBrowser.addPageViewer(app, StandInBrowser.PACKAGE);
        String link = System.getProperty("link");
        Intent start = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start.setClass(app, MainActivity.class)).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof TextView) System.out.println("screen: " + ((TextView) root.getChildAt(i)).getText());
        // Nothing opens here: Robolectric only records the started intent for reading back, where
        // a phone would show the browser.
        Intent launched = shadowOf(app).getNextStartedActivity();
        if (launched == null) { System.out.println("launched: nothing"); return; }
        String kind = launched.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false) ? "Trusted Web Activity"
                : launched.hasExtra("android.support.customtabs.extra.SESSION") ? "Custom Tab" : "plain browser";
        System.out.println("launched: " + kind + " in " + launched.getPackage() + " of " + launched.getData());
    }
}
