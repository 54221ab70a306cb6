package com.quavelia.mg;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.graphics.Insets;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> build(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)); }

    private ActivityController<MainActivity> launcher() { return build(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    private static TextView child(MainActivity activity, int index) { return (TextView) root(activity).getChildAt(index); }

    private static String text(MainActivity activity, int index) { return child(activity, index).getText().toString(); }

    private static ViewGroup root(MainActivity activity) { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    @Test public void launchScreenShowsIconTitleSubtitleButtonAndFollowsInsets() {
        MainActivity activity = launcher().setup().get();
        assertNotNull(((ImageView) root(activity).getChildAt(0)).getDrawable());
        assertEquals("MG MiniGame", text(activity, 1));
        assertEquals("小小挑战，刚刚好的快乐。", text(activity, 2));
        assertEquals("打开游戏  /  Open MG", text(activity, 3));
        root(activity).dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 50, 0, 70)).build());
        int dp24 = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        assertEquals(dp24 + 50, root(activity).getPaddingTop());
        assertEquals(dp24 + 70, root(activity).getPaddingBottom());
    }
}
