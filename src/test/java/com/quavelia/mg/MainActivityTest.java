/*
 * Robolectric tests drive MainActivity through ActivityController, with either the launcher intent
 * or a link made explicit to it, after StandInBrowser registers a Custom Tabs service or https
 * page viewers. Each result is read from the next intent the shadow application recorded as
 * started and from the root layout's texts by child index. getNextStartedActivity removes what it
 * returns, so a null after a read proves nothing more was started. Timed work runs only when the
 * main looper is advanced.
 */
package com.quavelia.mg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import standin.StandInBrowser;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Status text at child 4 after any launch that went through, whether it was a Trusted Web
     * Activity or a plain browser.
     */
    private static final String OPENED = "已打开。登录与付款由浏览器安全处理。";
    /**
     * A true value marks a Trusted Web Activity launch; assertCustomTab treats the absence of this
     * extra as the mark of a plain Custom Tab.
     */
    private static final String TWA = "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A bind that succeeds but whose service never connects. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowNeverConnects extends ShadowContextImpl {
        /**
         * Reporting success without ever calling the ServiceConnection leaves MainActivity
         * waiting, so only its own timeout can move it on.
         */
        @Implementation @Override protected boolean bindService(Intent service, ServiceConnection connection, int flags) { return true; }
    }

    private static Intent link(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    /**
     * setClass makes the intent explicit but keeps its action, data and categories.
     */
    private ActivityController<MainActivity> build(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)); }

    private ActivityController<MainActivity> launcher() { return build(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    /**
     * Indexes 1 to 4 are TextViews, with 3 the button and 4 the status line; index 0 is the icon
     * and would fail this cast.
     */
    private static TextView child(MainActivity activity, int index) { return (TextView) root(activity).getChildAt(index); }

    private static String text(MainActivity activity, int index) { return child(activity, index).getText().toString(); }

    private static ViewGroup root(MainActivity activity) { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    private Intent launched() { return shadowOf(app).getNextStartedActivity(); }

    /**
     * idle(0) runs only the tasks that are already due.
     */
    private void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    @Test public void launchScreenShowsIconTitleSubtitleButtonAndFollowsInsets() {
        MainActivity activity = launcher().setup().get();
        assertNotNull(((ImageView) root(activity).getChildAt(0)).getDrawable());
        assertEquals("MG MiniGame", text(activity, 1));
        assertEquals("小小挑战，刚刚好的快乐。", text(activity, 2));
        assertEquals("打开游戏  /  Open MG", text(activity, 3));
        // The padding must be 24dp plus the inset; at density 1.0, a top inset of 50 gives 74 and
        // a bottom inset of 70 gives 94.
        root(activity).dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 50, 0, 70)).build());
        int dp24 = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        assertEquals(dp24 + 50, root(activity).getPaddingTop());
        assertEquals(dp24 + 70, root(activity).getPaddingBottom());
    }

    @Test public void freshStartLaunchesTrustedWebActivityInFirstCustomTabsBrowser() {
        StandInBrowser.install(app, new StandInBrowser());
        MainActivity activity = launcher().setup().get();
        Intent intent = launched();
        assertEquals("com.android.chrome", intent.getPackage());
        assertEquals(Uri.parse("https://play.example/"), intent.getData());
        assertTrue(intent.getBooleanExtra(TWA, false));
        assertEquals(OPENED, text(activity, 4));
        assertTrue(child(activity, 3).isEnabled());
    }

    private void assertCustomTab(Intent intent) {
        assertEquals("com.android.chrome", intent.getPackage());
        assertEquals(Uri.parse("https://play.example/"), intent.getData());
        assertFalse(intent.hasExtra(TWA));
    }

    /**
     * The session is refused here, and later the bind itself fails; in that second case create()
     * alone already yields the fallback.
     */
    @Test public void refusedSessionOrFailedBindFallsBackToCustomTab() {
        StandInBrowser.install(app, new StandInBrowser() {
            @Override protected boolean newSession(CustomTabsSessionToken session) { return false; }
        });
        launcher().setup();
        assertCustomTab(launched());
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        launcher().create();
        assertCustomTab(launched());
    }

    @Config(shadows = ShadowNeverConnects.class)
    @Test public void serviceNotConnectedAfterFourSecondsFallsBackToCustomTab() {
        StandInBrowser.install(app, new StandInBrowser());
        // Looper time stands still between idles, so the limit is hit exactly: 3999 ms starts
        // nothing, and one more starts the Custom Tab.
        launcher().create();
        idle(3999);
        assertNull(launched());
        idle(1);
        assertCustomTab(launched());
    }

    @Test public void failedLaunchesFallBackToFirstOtherBrowser() {
        StandInBrowser.install(app, new StandInBrowser());
        StandInBrowser.addPageViewer(app, "com.quavelia.mg");
        StandInBrowser.addPageViewer(app, "org.example.viewer");
        // A start that no activity resolves now throws, so the launches aimed at the service's
        // package fail because it has no page viewer. The com.quavelia.mg viewer is then skipped
        // for the next one.
        shadowOf(app).checkActivities(true);
        launcher().setup();
        Intent intent = launched();
        assertEquals("org.example.viewer", intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("https://play.example/"), intent.getData());
    }

    @Test public void noBrowserShowsMessageAndTapTriesAgain() {
        MainActivity activity = launcher().setup().get();
        // With no service and no viewer registered, nothing starts and the button stays usable.
        assertNull(launched());
        assertEquals("当前设备没有可用浏览器。安装 Chrome 或其他现代浏览器后，再点打开游戏。", text(activity, 4));
        assertTrue(child(activity, 3).isEnabled());
        StandInBrowser.addPageViewer(app, "org.example.viewer");
        child(activity, 3).performClick();
        assertEquals("org.example.viewer", launched().getPackage());
        assertEquals(OPENED, text(activity, 4));
    }

    @Test public void gameLinksOpenExactlyAndAnythingElseOpensStartPage() {
        StandInBrowser.install(app, new StandInBrowser());
        // Only the first two open as given, and the second shows the host matched regardless of
        // case. An http scheme, a subdomain of the start host and an unrelated host all get the
        // start page.
        String[] links = {"https://arcade.example/level/3", "https://PLAY.example/a", "http://arcade.example/x", "https://www.play.example/x", "https://other.example/x"};
        for (int i = 0; i < links.length; i++) {
            build(link(links[i])).setup();
            assertEquals(links[i], Uri.parse(i < 2 ? links[i] : "https://play.example/"), launched().getData());
        }
    }

    @Test public void linkArrivingWhileRunningOpensThatLink() {
        StandInBrowser.install(app, new StandInBrowser());
        ActivityController<MainActivity> controller = launcher().setup();
        // Drains the start-page launch so that the next read shows only the link's launch.
        launched();
        controller.newIntent(link("https://arcade.example/level/3"));
        idle(0);
        assertEquals(Uri.parse("https://arcade.example/level/3"), launched().getData());
        // Created but not resumed, this activity is still connecting; the link replaces the start
        // page and exactly one launch follows.
        ActivityController<MainActivity> connecting = launcher().create();
        connecting.newIntent(link("https://arcade.example/level/4"));
        idle(0);
        assertEquals(Uri.parse("https://arcade.example/level/4"), launched().getData());
        assertNull(launched());
    }

    @Test public void comingBackShowsContinueAndTapsDuringAttemptDoNothing() {
        StandInBrowser.install(app, new StandInBrowser());
        ActivityController<MainActivity> controller = launcher().create();
        // Taps during the connecting attempt must neither unbind nor start anything.
        child(controller.get(), 3).performClick();
        child(controller.get(), 3).performClick();
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        controller.start().resume();
        idle(0);
        assertNotNull(launched());
        assertNull(launched());
        // A pause and resume after a launch counts as coming back, which switches the button and
        // the status line to the continue texts.
        controller.pause().resume();
        assertEquals("继续玩  /  Continue", text(controller.get(), 3));
        assertEquals("你的游戏和登录记录保留在刚才使用的浏览器中。", text(controller.get(), 4));
    }

    @Test public void recreatingLaunchesNothingAndShowsHint() {
        StandInBrowser.install(app, new StandInBrowser());
        ActivityController<MainActivity> controller = launcher().setup();
        assertNotNull(launched());
        // Recreation must not repeat the launch already made.
        controller.recreate();
        idle(0);
        assertNull(launched());
        assertEquals("使用常用浏览器安全登录与支付，需要联网。", text(controller.get(), 4));
    }

    @Config(shadows = ShadowNeverConnects.class)
    @Test public void leavingStopsPendingFallbackAndUnbinds() {
        StandInBrowser.install(app, new StandInBrowser());
        // Destroying before the connection arrives must cancel the 4000 ms fallback, so even 5000
        // ms starts nothing, and it must unbind exactly once.
        launcher().create().destroy();
        idle(5000);
        assertNull(launched());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
