/*
 * Shows a launch screen and hands the game URL to a browser, trying a Trusted Web Activity over a
 * bound Custom Tabs service first, then a Custom Tab, then any plain browser. onCreate and
 * onNewIntent pick the target URI and call openGame. Each attempt captures launchGeneration, so
 * late service callbacks or timeouts from earlier attempts do nothing. The resolving flag blocks
 * overlapping attempts and is cleared by didOpen or by the last failure branch. The opened flag
 * lets onResume relabel the button when the player comes back.
 */
package com.quavelia.mg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import java.util.Arrays;
import java.util.List;

public final class MainActivity extends Activity {
    /**
     * Used as the fallback target whenever the incoming link is rejected; its host is one that
     * safeTarget accepts.
     */
    private static final String START_URL = "https://play.example/";
    private static final int PAPER = Color.rgb(252, 251, 255);
    private static final int INK = Color.rgb(23, 37, 75);

    /**
     * Bound to the main looper so the connection timeout runs on the UI thread and may touch
     * views; onDestroy clears its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Uri target;
    private Button openButton;
    private TextView status;
    private CustomTabsServiceConnection connection;
    private boolean bound;
    private boolean resolving;
    private boolean opened;
    /**
     * Incremented by every openGame call and by onDestroy. For example, attempt 1 captures 1, a
     * later tap makes it 2, and attempt 1's pending timeout then sees a mismatch and returns.
     */
    private int launchGeneration;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        target = safeTarget(getIntent());
        makeLaunchScreen();
        // Only launches on a fresh start; when state is non-null the browser was already opened,
        // so only the screen is rebuilt.
        if (state == null) openGame();
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest link.
        setIntent(intent);
        target = safeTarget(intent);
        openGame();
    }

    @Override public void onResume() {
        super.onResume();
        // The button changes to the continue label only after a launch succeeded and while no
        // attempt is running; during resolving it stays disabled.
        if (opened && !resolving) { openButton.setEnabled(true); openButton.setText("继续玩  /  Continue"); status.setText("你的游戏和登录记录保留在刚才使用的浏览器中。"); }
    }

    // Only https links to the game's own hosts are accepted; anything else falls back to the start page.
    private Uri safeTarget(Intent intent) {
        Uri d = intent == null ? null : intent.getData();
        if (d != null && "https".equalsIgnoreCase(d.getScheme()) && ("play.example".equalsIgnoreCase(d.getHost()) || "arcade.example".equalsIgnoreCase(d.getHost()))) return d;
        return Uri.parse(START_URL);
    }

    /**
     * Converts dp to pixels; at density 2.0, dp(30) gives 60.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView text(String value, int size, int color) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setGravity(Gravity.CENTER); t.setLineSpacing(dp(5), 1); return t;
    }

    private void makeLaunchScreen() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setBackgroundColor(PAPER); root.setPadding(dp(30), dp(40), dp(30), dp(40));
        // Replaces the initial 40dp vertical padding with 24dp plus the system bar insets, keeping
        // content clear of the status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(dp(30), dp(24) + insets.getSystemWindowInsetTop(), dp(30), dp(24) + insets.getSystemWindowInsetBottom()); return insets; });
        ImageView icon = new ImageView(this); icon.setImageResource(R.drawable.ic_launcher); icon.setContentDescription("MG MiniGame"); root.addView(icon, new LinearLayout.LayoutParams(dp(88), dp(88)));
        TextView title = text("MG MiniGame", 30, INK); title.setTypeface(Typeface.create("serif", Typeface.NORMAL)); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); tp.topMargin = dp(26); root.addView(title, tp);
        TextView subtitle = text("小小挑战，刚刚好的快乐。", 17, Color.rgb(98, 103, 127)); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); sp.topMargin = dp(12); root.addView(subtitle, sp);
        openButton = new Button(this); openButton.setText("打开游戏  /  Open MG"); openButton.setAllCaps(false); openButton.setTextColor(Color.WHITE); openButton.setTextSize(17); GradientDrawable b = new GradientDrawable(); b.setColor(INK); b.setCornerRadius(dp(16)); openButton.setBackground(b); openButton.setOnClickListener(v -> openGame());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)); bp.topMargin = dp(34); root.addView(openButton, bp);
        status = text("使用常用浏览器安全登录与支付，需要联网。", 14, Color.rgb(98, 103, 127)); LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); stp.topMargin = dp(22); root.addView(status, stp); setContentView(root);
    }

    /**
     * Unbinds only when a bind succeeded and ignores an IllegalArgumentException from
     * unbindService; the flags are reset either way so the next attempt starts unbound.
     */
    private void releaseConnection() { if (bound && connection != null) try { unbindService(connection); } catch (IllegalArgumentException ignored) {} bound = false; connection = null; }

    // Tries a Trusted Web Activity first, then a Custom Tab, then any plain browser.
    // launchGeneration invalidates callbacks from earlier attempts.
    private void openGame() {
        // The previous connection is released before a new generation is taken, and the button
        // stays disabled until didOpen or the final failure re-enables it.
        if (resolving) return; releaseConnection(); resolving = true; opened = false; final int generation = ++launchGeneration; openButton.setEnabled(false); status.setText("正在打开你的小游戏…");
        // Picks a Custom Tabs provider from the listed packages; null means none is installed, so
        // it goes straight to a plain browser.
        String provider = CustomTabsClient.getPackageName(this, Arrays.asList("com.android.chrome", "com.chrome.beta", "com.microsoft.emmx", "org.mozilla.firefox", "com.sec.android.app.sbrowser"));
        if (provider == null) { launchRegularBrowser(generation); return; }
        connection = new CustomTabsServiceConnection() {
            @Override public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // The service may connect after the timeout already fell back, or after a newer
                // attempt began; either case is ignored.
                if (generation != launchGeneration || !resolving) return;
                try {
                    client.warmup(0); CustomTabsSession session = client.newSession(new CustomTabsCallback());
                    if (session == null) { launchCustomTab(generation, provider); return; }
                    // The extra origins let the trusted activity cover both hosts that safeTarget
                    // accepts.
                    new TrustedWebActivityIntentBuilder(target).setNavigationBarColor(PAPER).setAdditionalTrustedOrigins(Arrays.asList("https://play.example", "https://arcade.example")).build(session).launchTrustedWebActivity(MainActivity.this);
                    didOpen();
                } catch (ActivityNotFoundException | SecurityException e) { launchCustomTab(generation, provider); }
            }
            @Override public void onServiceDisconnected(ComponentName name) {}
        };
        try { bound = CustomTabsClient.bindCustomTabsService(this, provider, connection); } catch (SecurityException e) { bound = false; }
        if (!bound) { launchCustomTab(generation, provider); return; }
        // Fall back to a Custom Tab if the service does not connect in time.
        handler.postDelayed(() -> { if (generation == launchGeneration && resolving) launchCustomTab(generation, provider); }, 4000);
    }

    private void launchCustomTab(int generation, String provider) {
        if (generation != launchGeneration || !resolving) return;
        // Pinning the intent to the provider keeps the tab in the browser that was chosen for the
        // service binding.
        try { CustomTabsIntent intent = new CustomTabsIntent.Builder().setShowTitle(true).build(); intent.intent.setPackage(provider); intent.launchUrl(this, target); didOpen(); }
        catch (ActivityNotFoundException | SecurityException e) { launchRegularBrowser(generation); }
    }

    private void launchRegularBrowser(int generation) {
        if (generation != launchGeneration || !resolving) return;
        // Resolves handlers for a generic https view intent and takes the first one that is not
        // this app, so a link this app also handles cannot loop back into it. When no handler
        // remains, the thrown exception leads to the failure branch.
        try { Intent intent = new Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE); List<ResolveInfo> matches = getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), 0); for (ResolveInfo info : matches) if (!getPackageName().equals(info.activityInfo.packageName)) { intent.setPackage(info.activityInfo.packageName); break; } if (intent.getPackage() == null) throw new ActivityNotFoundException(); startActivity(intent); didOpen(); }
        catch (ActivityNotFoundException | SecurityException e) { resolving = false; openButton.setEnabled(true); status.setText("当前设备没有可用浏览器。安装 Chrome 或其他现代浏览器后，再点打开游戏。"); }
    }

    /**
     * Clearing resolving here is what lets onResume offer the continue label.
     */
    private void didOpen() { resolving = false; opened = true; openButton.setEnabled(true); status.setText("已打开。登录与付款由浏览器安全处理。"); }

    /**
     * The generation is bumped before the queue is cleared, so any callback still running is
     * rejected; then the timeout is removed and the service unbound.
     */
    @Override public void onDestroy() { launchGeneration++; handler.removeCallbacksAndMessages(null); releaseConnection(); super.onDestroy(); }
}
