/*
 * Runs the sign-in screen from splash to dialler. onCreate shows an animated splash, then after
 * 1150 ms runs first-run call setup and either opens the dialler, when a session already exists,
 * or shows the email form. The email form starts a NativeLogin on a single background thread, and
 * its result is posted back to the main thread. That result leads either to the six-digit code
 * form or straight to provisioning, which validates and saves the session before opening
 * MainActivity. A shared epoch counter, plus the busy, finished and pending fields, decide which
 * posted results still apply and which input is accepted.
 */
package com.ralraren.voip;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Native sign-in screen that verifies the account and provisions the phone before opening the dialler. */
public final class SignInActivity extends Activity {
    /**
     * Colours are packed ARGB ints, and every one starts with ff, so all are fully opaque.
     */
    private static final int NAVY = 0xff0a172d, SKY = 0xff5ba4ff, COBALT = 0xff2156d8, RED = 0xffb52f47;
    private static final int INK = 0xff15253e, MUTED = 0xff697991, SURFACE = 0xfff5f7fc;
    /**
     * Background work posts its results through this handler, so views are only touched on the
     * main thread; onDestroy empties its queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private static final String SIGNUP_URL = "https://corvelo.example/myaccount/register";
    /**
     * Request code that onActivityResult uses to recognise the return from CallSetupActivity.
     */
    private static final int CALL_SETUP_REQUEST = 8104;
    /**
     * A single thread runs the begin, verify and provision network steps one at a time, in the
     * order they were submitted. onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * formBase replaces form, status and submitButton each time a form is built, so these fields
     * always point at the views currently on screen.
     */
    private FrameLayout screen; private LinearLayout form; private EditText emailField, codeField;
    private TextView status; private Button submitButton; private ValueAnimator pulse;
    /**
     * pending holds the login that has reached the code step. afterPermissionSetup is a one-shot
     * continuation that waits for call setup to finish.
     */
    private NativeLogin pending; private OnBackInvokedCallback backCallback; private Runnable afterPermissionSetup;
    // epoch is bumped for every new request so results of stale background work are ignored.
    private boolean busy, finished, otp; private String hint = "", enteredEmail = ""; private int epoch;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().setStatusBarColor(NAVY); getWindow().setNavigationBarColor(SURFACE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 33+ the system back callback is ignored while busy. On the code form it returns
        // to the email form; otherwise it closes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = () -> { if (!busy) { if (otp) { pending = null; showLogin(); } else finish(); } };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
        screen = new FrameLayout(this); setContentView(screen);
        // On API 30+ the layout draws edge to edge and pads itself. The bottom padding is the
        // larger of the nav bar and keyboard heights: with a 48 px bar and a 300 px keyboard it is
        // 300 px, which keeps the form above the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            screen.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                int bottom = Math.max(bars.bottom, keyboard.bottom);
                view.setPadding(bars.left, bars.top, bars.right, bottom); return insets;
            }); screen.requestApplyInsets();
        } else screen.setFitsSystemWindows(true);
        // The delayed task captures its own epoch. If the activity has finished, or anything has
        // bumped epoch since (onDestroy does), the task does nothing.
        splash(); final int launchEpoch = ++epoch; main.postDelayed(() -> {
            if (finished || launchEpoch != epoch) return;
            beginPermissionSetup(() -> {
                // A session held by the running engine or one stored in SecureSession skips the
                // login forms entirely.
                if (((VoipApp) getApplication()).engine().session() != null || new SecureSession(SignInActivity.this).read() != null) openDialler();
                else showLogin();
            });
        }, 1150);
    }

    /**
     * Returns fixed text. Because the method is static, it needs no activity instance.
     */
    static String notificationPermissionExplanation() {
        return "Allow notifications so Corvelo VoIP can ring and show Answer and Decline controls when someone calls. Tap Allow on the next screen.";
    }
    /**
     * Stores the continuation, then decides whether this is a first run. It is a first run only
     * when the engine reports no calls and the SEEN preference is false or absent. Any other case
     * runs the continuation at once. A first run opens CallSetupActivity, and the continuation
     * waits for onActivityResult.
     */
    private void beginPermissionSetup(Runnable next) {
        afterPermissionSetup = next;
        boolean firstRun = !((VoipApp) getApplication()).engine().hasCalls()
                && !getSharedPreferences("bvx_preferences", MODE_PRIVATE).getBoolean(CallReadiness.SEEN, false);
        if (!firstRun) { finishPermissionSetup(); return; }
        startActivityForResult(new Intent(this, CallSetupActivity.class).putExtra("first_run", true), CALL_SETUP_REQUEST);
    }

    private void finishPermissionSetup() {
        // The field is cleared before the continuation runs, so a repeated result cannot run it a
        // second time.
        Runnable next = afterPermissionSetup; afterPermissionSetup = null;
        if (next != null) next.run();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Any result from call setup continues the flow, cancelled included; only the request code
        // is checked.
        if (code == CALL_SETUP_REQUEST) finishPermissionSetup();
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, 24 dp gives 66 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable round(int colour, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(colour); d.setCornerRadius(dp(radius)); return d; }
    private GradientDrawable gradient(int start, int end, int radius) { GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {start,end}); d.setCornerRadius(dp(radius)); return d; }
    /**
     * Turning off font padding makes the text height match the glyphs, so the Space gaps set the
     * visible spacing.
     */
    private TextView label(String value, int sp, int colour, boolean medium) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(colour);
        view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setIncludeFontPadding(false); return view;
    }
    private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private void add(LinearLayout parent, View child) { parent.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); }
    /**
     * Adds a 1 px wide spacer, so only its height in dp affects the layout.
     */
    private void space(LinearLayout parent, int dp) { parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(dp))); }
    private void centre(TextView view) { view.setGravity(Gravity.CENTER); }

    /**
     * Cancels any earlier pulse before rebuilding the screen, so only one animator ever drives the
     * rings.
     */
    private void splash() {
        cancelPulse(); screen.removeAllViews(); screen.setBackground(gradient(0xff06152c, 0xff174c94, 0));
        LinearLayout box = column(); box.setGravity(Gravity.CENTER); box.setPadding(dp(24), 0, dp(24), 0);
        screen.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout logoHolder = new FrameLayout(this); box.addView(logoHolder, new LinearLayout.LayoutParams(dp(248), dp(248)));
        Rings rings = new Rings(this); logoHolder.addView(rings, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout card = new FrameLayout(this); card.setBackground(round(0xffffffff, 36)); card.setElevation(dp(12));
        logoHolder.addView(card, new FrameLayout.LayoutParams(dp(92), dp(92), Gravity.CENTER));
        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.ralraren_symbol); mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setContentDescription("Corvelo"); card.addView(mark, new FrameLayout.LayoutParams(dp(66), dp(66), Gravity.CENTER));
        space(box, 16); TextView title = label("Corvelo VoIP", 30, 0xffffffff, true); title.setLetterSpacing(.015f); centre(title); add(box, title);
        space(box, 11); TextView caption = label("Connecting your business.", 14, 0xffc7dcfa, false); centre(caption); add(box, caption);
        space(box, 30); ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true); progress.setIndeterminateTintList(ColorStateList.valueOf(SKY));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(92), dp(3)); progressParams.gravity = Gravity.CENTER_HORIZONTAL; box.addView(progress, progressParams);
        // phase goes from 0 to 1 every 2150 ms and repeats forever. Each frame writes it into
        // Rings and redraws them. cancelPulse must stop the animator when the splash is replaced.
        pulse = ValueAnimator.ofFloat(0f, 1f); pulse.setDuration(2150); pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(a -> { rings.phase = (Float) a.getAnimatedValue(); rings.invalidate(); }); pulse.start();
    }

    /**
     * The password flag picks both the input type and the autofill hint, so keyboards and autofill
     * services treat the field to match.
     */
    private EditText field(String hintValue, boolean password) {
        EditText edit = new EditText(this); edit.setSingleLine(true); edit.setTextSize(16);
        edit.setTextColor(INK); edit.setHintTextColor(0xff92a0b2); edit.setPadding(dp(18), 0, dp(18), 0);
        edit.setBackground(round(SURFACE, 15)); edit.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edit.setHint(hintValue); edit.setSelectAllOnFocus(false); edit.setAutofillHints(password ? View.AUTOFILL_HINT_PASSWORD : View.AUTOFILL_HINT_EMAIL_ADDRESS); return edit;
    }

    private LinearLayout fieldGroup(String name, EditText edit) {
        LinearLayout group = column(); TextView caption = label(name, 12, INK, true); caption.setLetterSpacing(.05f);
        add(group, caption); space(group, 9); group.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56))); return group;
    }

    /**
     * Opens the sign-up page in a browser. If no activity can handle it, the message appears in
     * the status line instead.
     */
    private void openSignup() {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SIGNUP_URL)).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException unavailable) { error("Install or enable a browser to open " + SIGNUP_URL); }
    }

    /**
     * Builds the layout shared by both forms: a hero header, a white card and a footer. It creates
     * status and submitButton but does not add them; showLogin and showCode place them at their
     * own positions in the card.
     */
    private void formBase(boolean verification) {
        cancelPulse(); getWindow().setStatusBarColor(NAVY);
        screen.removeAllViews(); screen.setBackgroundColor(SURFACE);
        ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true); scroller.setClipToPadding(false); scroller.setVerticalScrollBarEnabled(false);
        screen.addView(scroller, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout box = column(); box.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); scroller.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout hero = column(); hero.setGravity(Gravity.CENTER); hero.setBackground(gradient(0xff07162c, 0xff173e77, 0));
        hero.setPadding(dp(25), dp(36), dp(25), dp(43)); box.addView(hero, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(247)));
        LinearLayout brandRow = new LinearLayout(this); brandRow.setGravity(Gravity.CENTER); brandRow.setOrientation(LinearLayout.HORIZONTAL);
        ImageView brandMark = new ImageView(this); brandMark.setImageResource(R.drawable.ralraren_symbol); brandMark.setBackground(round(0xffffffff, 15)); brandMark.setPadding(dp(10), dp(10), dp(10), dp(10)); brandMark.setContentDescription("Corvelo");
        brandRow.addView(brandMark, new LinearLayout.LayoutParams(dp(58), dp(58))); TextView brand = label("Corvelo VoIP", 27, 0xffffffff, true); brand.setLetterSpacing(.015f); brand.setPadding(dp(15), 0, 0, 0); brandRow.addView(brand);
        add(hero, brandRow); space(hero, 19); TextView hook = label("Business calling, beautifully simple.", 16, 0xffd5e5ff, false); centre(hook); add(hero, hook);
        space(hero, 7); TextView descriptor = label("Your secure connection, wherever you work.", 12, 0xff9fbdeb, false); centre(descriptor); add(hero, descriptor);

        // Clamps the card width to 280–460 dp, derived from the screen width minus 40: a 360 dp
        // screen gives 320, an 800 dp screen gives 460, and a 300 dp screen gives 280.
        int formWidth = Math.max(280, Math.min(460, getResources().getConfiguration().screenWidthDp - 40));
        FrameLayout formHolder = new FrameLayout(this); LinearLayout.LayoutParams holderParams = new LinearLayout.LayoutParams(dp(formWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
        // The negative top margin pulls the card 30 dp up over the bottom of the hero.
        holderParams.gravity = Gravity.CENTER_HORIZONTAL; holderParams.topMargin = -dp(30); box.addView(formHolder, holderParams);
        form = column(); form.setPadding(dp(24), dp(28), dp(24), dp(26)); form.setBackground(round(0xffffffff, 24)); form.setElevation(dp(10));
        formHolder.addView(form, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        formHolder.setMinimumWidth(Math.min(getResources().getDisplayMetrics().widthPixels - dp(40), dp(460)));
        add(form, label(verification ? "Verify your account" : "Welcome back", 26, INK, true));
        // On the code form the subtitle shows the hint returned by the begin step.
        space(form, 10); TextView subtitle = label(verification ? hint : "Enter your registered email address.", 14, MUTED, false); subtitle.setLineSpacing(dp(4), 1f); add(form, subtitle);
        // The status line starts hidden and only error makes it visible.
        space(form, 26); status = label("", 12, RED, false); status.setVisibility(View.GONE);
        submitButton = new Button(this); submitButton.setAllCaps(false); submitButton.setTextSize(16);
        submitButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        submitButton.setTextColor(0xffffffff); submitButton.setBackground(round(COBALT, 15)); submitButton.setStateListAnimator(null); submitButton.setMinHeight(dp(56)); submitButton.setMinimumHeight(dp(56));
        // The footer is added to the outer column below the card, not inside the form.
        space(box, 27); TextView secure = label("Protected sign-in  •  Encrypted calling", 12, 0xff8996aa, false); centre(secure); add(box, secure); space(box, 30);
    }

    private void showLogin() {
        otp = false; formBase(false);
        emailField = field("name@company.com", false); emailField.setContentDescription("Email address");
        // Refills the address entered before, so going back from the code form keeps it.
        if (!enteredEmail.isEmpty()) emailField.setText(enteredEmail); add(form, fieldGroup("REGISTERED EMAIL ADDRESS", emailField));
        space(form, 19); add(form, status); space(form, 10); submitButton.setText("Send verification code"); add(form, submitButton);
        submitButton.setOnClickListener(v -> begin());
        // The keyboard action submits too; begin ignores it while busy.
        emailField.setOnEditorActionListener((v, action, event) -> { begin(); return true; });

        space(form, 20); TextView create = label("New to Corvelo? Create your account in your browser, then return here to sign in.", 13, MUTED, false);
        create.setLineSpacing(dp(3), 1f); centre(create); add(form, create); space(form, 4);
        TextView signup = label("Create free VoIP Account", 14, COBALT, true); centre(signup); signup.setLineSpacing(dp(4), 1f);
        signup.setMinHeight(dp(56)); signup.setPadding(dp(4), dp(10), dp(4), dp(10));
        signup.setContentDescription("Create free VoIP Account"); signup.setFocusable(true); signup.setOnClickListener(v -> openSignup());
        add(form, signup);

        // Each link's listener compares the captured name. Anything other than the first two opens
        // the licence screen.
        for (String linkName : new String[] {"Privacy policy", "Delete account", "Open-source licences"}) {
            TextView link = label(linkName, 13, COBALT, true); centre(link); link.setMinHeight(dp(48)); link.setGravity(Gravity.CENTER); link.setFocusable(true);
            link.setContentDescription(linkName);
            link.setOnClickListener(v -> {
                if ("Privacy policy".equals(linkName)) LegalInfo.open(this, "https://corvelo.example/voip/privacy-policy/");
                else if ("Delete account".equals(linkName)) LegalInfo.open(this, "https://corvelo.example/voip/delete-account/");
                else LegalInfo.show(this);
            });
            add(form, link);
        }
    }

    private void showCode() {
        otp = true; formBase(true);
        // The number input type replaces the email type that field() set.
        codeField = field("6-digit code", false); codeField.setInputType(InputType.TYPE_CLASS_NUMBER); codeField.setContentDescription("Verification code"); add(form, fieldGroup("VERIFICATION CODE", codeField));
        space(form, 18); add(form, status); space(form, 10); submitButton.setText("Verify and connect"); add(form, submitButton);
        submitButton.setOnClickListener(v -> verify());
        space(form, 14); TextView back = label("Change email address", 13, COBALT, true); centre(back); back.setPadding(dp(6), dp(11), dp(6), dp(11)); add(form, back);
        // Leaving the code form frees the button and drops a verification still running.
        back.setOnClickListener(v -> { pending = null; busy = false; epoch++; showLogin(); });
        codeField.setOnEditorActionListener((v, action, event) -> { verify(); return true; });
    }

    /**
     * Null-safe, so error may run before any form exists. The label always replaces the button
     * text, both on entering and leaving the busy state.
     */
    private void setBusy(boolean value, String label) {
        busy = value; if (submitButton != null) { submitButton.setEnabled(!value); submitButton.setAlpha(value ? .7f : 1f); submitButton.setText(label); }
    }
    /**
     * Does nothing once finished. Otherwise it frees the button, restores the label for the
     * current form and shows the message.
     */
    private void error(String message) { if (!finished) { setBusy(false, otp ? "Verify and connect" : "Send verification code"); if (status != null) { status.setText(message); status.setVisibility(View.VISIBLE); } } }

    /**
     * Each submit makes a fresh NativeLogin and a new request number. On success the login becomes
     * pending. If the service asks for verification, the hint is kept and the code form opens;
     * otherwise provisioning starts directly with the same request number. Errors show only while
     * the request is still current.
     */
    private void begin() {
        if (busy || finished) return; String email = emailField.getText().toString().trim(); if (email.isEmpty()) { error("Enter your registered email address."); return; }
        enteredEmail = email; setBusy(true, "Requesting verification code…");
        final NativeLogin login = new NativeLogin(); final int request = ++epoch;
        worker.execute(() -> { try { NativeLogin.Step step = login.begin(email); main.post(() -> { if (finished || request != epoch) return; pending = login;
            if (step.verify) { hint = step.hint; busy = false; showCode(); } else provision(login, request); }); }
        catch (Exception failure) { main.post(() -> { if (request == epoch) error(message(failure)); }); } });
    }

    private void verify() {
        if (busy || pending == null || finished) return; String code = codeField.getText().toString().trim();
        // Accepts exactly six ASCII digits after trimming. Both "12345" and "12 3456" are
        // rejected, because the inner space stays.
        if (!code.matches("[0-9]{6}")) { error("Enter the complete six-digit code."); return; }
        // The login is captured before going to the worker, so clearing pending later through
        // Back does not affect this call. Bumping epoch drops any earlier result, as Change email
        // drops this one.
        setBusy(true, "Verifying securely…"); final int request = ++epoch; final NativeLogin login = pending;
        worker.execute(() -> { try { NativeLogin.Step step = login.verify(code); main.post(() -> { if (finished || request != epoch) return;
            // A second verification demand after a code was sent counts as a failure, not a new
            // code form.
            if (step.verify) error("Complete verification to proceed."); else provision(login, request); }); }
        catch (Exception failure) { main.post(() -> { if (request == epoch) error(message(failure)); }); } });
    }

    /**
     * Keeps the caller's request number, so Change email, a newer request or destruction still
     * drops this result. The phone object is validated and the whole session saved before the
     * dialler opens. Any failure in those two steps shows one fixed storage message instead of the
     * exception text.
     */
    private void provision(NativeLogin login, int request) {
        setBusy(true, "Connecting your extension…");
        worker.execute(() -> { try {
            JSONObject session = login.provision();
            main.post(() -> { if (finished || request != epoch) return; try { AccountApi.validate(session.optJSONObject("phone")); new SecureSession(this).save(session); openDialler(); }
                catch (Exception storage) { error("The verified phone setup could not be saved securely. Please check your device."); } });
        } catch (Exception failure) { main.post(() -> { if (request == epoch) error(message(failure)); }); } });
    }

    /**
     * Uses the exception message when there is one, or a generic fallback when it is null or
     * blank.
     */
    private static String message(Exception failure) {
        String message = failure.getMessage(); return message == null || message.isBlank() ? "The secure account service is unavailable. Please try again." : message;
    }
    private void cancelPulse() { if (pulse != null) { pulse.cancel(); pulse = null; } }
    /**
     * Setting finished and bumping epoch makes every queued result ignore itself. CLEAR_TOP reuses
     * an existing MainActivity, and this screen then closes.
     */
    private void openDialler() {
        if (finished) return; finished = true; epoch++; cancelPulse(); startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish();
    }
    /**
     * On the code form while idle, Back returns to the email form. Every other case, including a
     * busy email form, takes the default behaviour.
     */
    @Override public void onBackPressed() { if (otp && !busy) { pending = null; showLogin(); } else super.onBackPressed(); }
    /**
     * Marks the activity finished and invalidates the epoch, clears posted callbacks, stops the
     * animation and interrupts the worker, so late results cannot touch destroyed views.
     */
    @Override protected void onDestroy() {
        finished = true; epoch++;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        main.removeCallbacksAndMessages(null); cancelPulse(); worker.shutdownNow(); super.onDestroy();
    }
    /**
     * Draws three expanding, fading circles behind the splash logo, driven by phase.
     */
    private static final class Rings extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); float phase;
        Rings(Activity activity) { super(activity); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float x = getWidth() / 2f, y = getHeight() / 2f; float shortest = Math.min(getWidth(), getHeight());
            // The rings are offset by a third of a cycle. With phase 0.5, ring 1 has progress
            // 0.833, giving a radius of 0.463 × the shortest side and alpha 23. At progress 0 a
            // ring has a radius of 0.18 and alpha 140, then it grows to 0.52 as it fades.
            for (int i = 0; i < 3; i++) { float progress = (phase + i / 3f) % 1f; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.008f * shortest);
                paint.setColor(Color.argb(Math.max(0, (int) ((1f - progress) * 140f)), 255, 255, 255));
                canvas.drawCircle(x, y, (progress * .34f + .18f) * shortest, paint); }
        }
    }
}
