package com.ralraren.voip;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.List;

/** Call setup screen: explains the calling permissions, asks for the missing ones, opens the remaining settings pages and lists what still stops calls from ringing. */
public final class CallSetupActivity extends Activity {
    private static final int NAVY = 0xff0a172d, COBALT = 0xff2156d8, RED = 0xffb52f47, GREEN = 0xff1d7a4c;
    private static final int INK = 0xff15253e, MUTED = 0xff697991, SURFACE = 0xfff5f7fc;
    private static final int PERMISSION_REQUEST = 8105;
    private TextView issues; private Button done;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().setStatusBarColor(NAVY); getWindow().setNavigationBarColor(SURFACE);
        // Marked as soon as it is shown, so the launch flow offers this screen once whatever the user picks.
        getSharedPreferences("bvx_preferences", MODE_PRIVATE).edit().putBoolean(CallReadiness.SEEN, true).apply();
        ScrollView scroller = new ScrollView(this); scroller.setFitsSystemWindows(true); scroller.setBackgroundColor(SURFACE); setContentView(scroller);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(24), dp(32), dp(24), dp(32)); scroller.addView(box);
        add(box, label("Call setup", 26, INK, true), 14);
        if (getIntent().getBooleanExtra("first_run", false)) add(box, label(SignInActivity.notificationPermissionExplanation(), 15, INK, false), 16);
        add(box, label(CallReadiness.permissionExplanation(), 14, MUTED, false), 22);
        issues = label("", 14, RED, true); add(box, issues, 24);
        Button setup = button("Set up calling", COBALT, 0xffffffff); setup.setOnClickListener(v -> setup()); add(box, setup, 12);
        done = button("", 0xffffffff, COBALT); done.setOnClickListener(v -> done()); add(box, done, 0);
    }

    // Runs on every return, so grants made in the dialogs or on the settings pages show at once.
    @Override protected void onResume() {
        super.onResume(); List<String> found = CallReadiness.issues(this);
        issues.setText(found.isEmpty() ? "Calls are ready." : "Still to fix:\n• " + String.join("\n• ", found)); issues.setTextColor(found.isEmpty() ? GREEN : RED);
        done.setText(found.isEmpty() ? "Continue" : "Not now");
    }

    private void setup() {
        String[] missing = CallReadiness.missingPermissions(this);
        if (missing.length > 0) requestPermissions(missing, PERMISSION_REQUEST); else openSettings();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // A denial does not stop the flow: the settings pages still apply, and the issue list shows what is left.
        if (code == PERMISSION_REQUEST) openSettings();
    }

    /** The vendor page starts first so the full-screen page lies on top; Back from it leads to the vendor page, then here. */
    private void openSettings() {
        if (CallReadiness.isXiaomi()) open(new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", getPackageName()));
        if (!CallReadiness.fullScreenAllowed(this)) open(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getPackageName())));
    }
    // Some builds lack a page; it is skipped and the issue list still names what is off.
    private void open(Intent page) { try { startActivity(page); } catch (ActivityNotFoundException missing) { } }

    private void done() {
        getSharedPreferences("bvx_preferences", MODE_PRIVATE).edit().putBoolean(CallReadiness.COMPLETE, CallReadiness.ready(this)).apply();
        setResult(RESULT_OK); finish();
    }

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(String value, int sp, int colour, boolean medium) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(colour); view.setLineSpacing(dp(3), 1f);
        view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL)); return view;
    }
    private Button button(String text, int fill, int colour) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextSize(16); button.setTextColor(colour);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(dp(15));
        button.setBackground(shape); button.setStateListAnimator(null); button.setMinHeight(dp(56)); button.setMinimumHeight(dp(56)); return button;
    }
    private void add(LinearLayout parent, View child, int gapDp) {
        parent.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(gapDp)));
    }
}
