/*
 * Shows a full-screen incoming-call screen for the call whose id arrives in the "call_id" extra,
 * and closes itself once the engine no longer reports that call as incoming. From onStart it
 * observes the engine, so each engine change runs changed(), which finishes the screen or
 * refreshes the caller name and, while visible, re-applies the lock-screen and screen-on settings
 * and restarts the pulse animation. Answer first makes sure microphone permission is granted, then
 * hands the call to MainActivity with an "answer" action; Decline asks the engine to decline.
 * Lifecycle steps log window and lock state to CallDiagnostics, and finish, onStop and onDestroy
 * each stop the animation.
 */
package com.ralraren.voip;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import org.linphone.core.Call;

public final class IncomingCallActivity extends Activity implements VoipEngine.Observer {
    private VoipEngine engine;
    /**
     * Id of the shown call; onNewIntent replaces it, and a null id makes ringing() false, which
     * finishes the screen.
     */
    private String callId;
    private TextView caller, status;
    private PulseLogo logo;
    /**
     * True from onStart until onStop; changed() only wakes the screen and animates while this is
     * set.
     */
    private boolean visible;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        engine = ((VoipApp) getApplication()).engine();
        callId = getIntent().getStringExtra("call_id");
        CallDiagnostics.record(this, "Incoming screen created; ringing=" + ringing());
        // Checked before any view exists: a call that is gone or no longer incoming finishes the
        // activity at once, leaving caller, status and logo null.
        if (!ringing()) { finish(); return; }
        wake(true);
        buildScreen();
        // This runs before onStart, so visible is still false and only the caller name is filled
        // in.
        changed();
    }

    /**
     * Observation starts here but ends only in onDestroy, so a stopped screen still gets changes;
     * the visible flag keeps those from waking the display or animating.
     */
    @Override protected void onStart() { super.onStart(); visible = true; engine.observe(this); changed(); }
    @Override protected void onPostResume() { super.onPostResume(); windowState("resumed"); }
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (engine != null) windowState("focus=" + focus);
    }
    /**
     * Logs the event with lock, interactive and shown state; a missing KeyguardManager or
     * PowerManager is recorded as false.
     */
    private void windowState(String event) {
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        PowerManager power = getSystemService(PowerManager.class);
        CallDiagnostics.record(this, "Incoming window " + event
                + "; locked=" + (keyguard != null && keyguard.isKeyguardLocked())
                + "; interactive=" + (power != null && power.isInteractive())
                + "; visible=" + getWindow().getDecorView().isShown());
    }
    @Override protected void onStop() {
        visible = false; if (logo != null) logo.stop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keep-screen-on is always dropped when hidden, but show-when-locked and turn-screen-on
        // are cleared only once the call stops ringing, so they stay set for a call that still
        // rings.
        if (!ringing()) wake(false);
        windowState("stopped; ringing=" + ringing());
        super.onStop();
    }
    @Override protected void onDestroy() {
        if (engine != null) engine.unobserve(this);
        if (logo != null) logo.stop(); wake(false); super.onDestroy();
    }
    /**
     * Every path that ends the screen (onCreate, changed, answer, decline) goes through here, so
     * each one also stops the animation and clears the window settings.
     */
    @Override public void finish() { if (logo != null) logo.stop(); wake(false); super.finish(); }
    /**
     * A new launch reuses this instance: the new id replaces the old, and changed() then either
     * finishes or shows the new caller.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        callId = intent.getStringExtra("call_id"); changed();
    }

    /**
     * True only when an id is set, the engine returns a call for it and CallAlerts.isIncoming
     * accepts that call's state.
     */
    private boolean ringing() {
        Call call = callId == null ? null : engine.call(callId);
        return call != null && CallAlerts.isIncoming(call.getState());
    }

    private void wake(boolean enabled) {
        // From API 27 the activity methods replace the deprecated window flags; both branches set
        // or clear the same pair of behaviours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(enabled); setTurnScreenOn(enabled); }
        else {
            Window window=getWindow();
            if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            else window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keep-screen-on uses the window flag on every API level.
        if (enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void changed() {
        // Engine callbacks can still arrive after finish(); this guard stops them from finishing
        // again or touching the views.
        if (isFinishing()) return;
        if (!ringing()) { finish(); return; }
        // caller is null only if buildScreen has not run.
        if (caller != null) caller.setText(VoipEngine.peer(engine.call(callId)));
        if (visible) { wake(true); if (logo != null) logo.start(); }
    }

    private void answer() {
        if (!ringing()) { finish(); return; }
        // Without RECORD_AUDIO the request is made with code 8301 and answering stops here;
        // onRequestPermissionsResult calls answer() again on a grant, which re-checks that the
        // call still rings.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 8301); return;
        }
        // NEW_TASK with CLEAR_TOP and SINGLE_TOP brings an existing MainActivity to the top and
        // delivers this intent to it through onNewIntent instead of stacking another copy.
        startActivity(new Intent(this, MainActivity.class)
                .setAction("answer")
                .putExtra("call_id", callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
    @Override public void onRequestPermissionsResult(int code,String[] perms,int[] results){
        super.onRequestPermissionsResult(code,perms,results);
        // Only one permission is requested, so only the first result is checked; a denial keeps
        // the screen open with a message.
        if (code==8301) {
            if (results.length>0 && results[0]==PackageManager.PERMISSION_GRANTED) answer();
            else { if (status != null) status.setText("Microphone access is needed to answer"); }
        }
    }
    private void decline() {
        if (ringing()) {
            // If the engine throws, the screen stays open with a retry message; a call that no
            // longer rings is simply closed.
            try { engine.decline(callId); }
            catch (RuntimeException ignored) { status.setText("Could not decline. Please try again."); return; }
        }
        finish();
    }

    /**
     * Converts dp to pixels, e.g. dp(82) at density 2.5 gives 205 px.
     */
    private int dp(int v){ return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView text(String value,int sp,int colour){
        TextView view=new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(colour);
        view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false); return view;
    }
    private void space(LinearLayout layout, int dp) {
        layout.addView(new Space(this),new LinearLayout.LayoutParams(1,dp(dp)));
    }
    private void flex(LinearLayout layout) {
        layout.addView(new Space(this), new LinearLayout.LayoutParams(1, 0, 1f));
    }

    private void buildScreen() {
        // Screens under 740 dp tall shrink the logo from 232 to 144 dp and tighten the padding and
        // spacing.
        boolean compact = getResources().getConfiguration().screenHeightDp < 740;
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff111f39,0xff0a1020}));
        scroll.setClipToPadding(false);
        setContentView(scroll);
        // Clear any legacy system UI visibility flags.
        getWindow().getDecorView().setSystemUiVisibility(0);
        // From API 30 the window draws edge to edge and the scroll view is padded by system bar
        // and cutout insets; passing 0 with the light-bar mask clears light appearance so bar
        // icons stay light on the dark gradient.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            scroll.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
            scroll.requestApplyInsets();
            if (getWindow().getInsetsController() != null) {
                getWindow().getInsetsController().setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            // Older releases let the framework pad the scroll view for the system bars.
            scroll.setFitsSystemWindows(true);
        }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(compact ? 16 : 28), dp(24), dp(compact ? 16 : 28));
        scroll.addView(root, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT));

        TextView brand=text("Vantora VoIP", 22, Color.WHITE); brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        root.addView(brand);
        space(root, 9); TextView label=text("INCOMING VOICE CALL", 12, 0xff9bafcf); label.setLetterSpacing(.16f);
        root.addView(label);

        // This and the later flex space share leftover height equally, centring the logo and
        // caller block between header and buttons; fillViewport makes root at least the screen
        // height so there is height to share, and short screens scroll instead.
        flex(root);
        space(root, compact ? 12 : 24);
        logo=new PulseLogo();
        root.addView(logo,new LinearLayout.LayoutParams(dp(compact?144:232),dp(compact?144:232)));
        space(root, compact ? 12 : 24);
        caller=text("Vantora caller",30,Color.WHITE); caller.setMaxLines(3); caller.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        root.addView(caller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        space(root, 12);
        status=text("Calling you on Vantora",15,0xffb2c0d8);
        root.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        space(root, compact ? 24 : 36);
        flex(root);
        LinearLayout actions=new LinearLayout(this); actions.setGravity(Gravity.CENTER);
        root.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Added first, so Decline sits on the left; its handset icon is rotated to show a hung-up
        // phone.
        action(actions,"Decline",0xffe64f65,true,this::decline);
        action(actions,"Answer",0xff17895c,false,this::answer);

        space(root, compact ? 20 : 26);
        root.addView(text("Your business. Connected.",12,0xff8295b7));
    }

    /**
     * Adds one column with a round 82 dp button and a label; each column has weight 1, so the two
     * actions split the row width equally.
     */
    private void action(LinearLayout parent,String name,int colour,boolean turned,Runnable click){
        LinearLayout column=new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); column.setGravity(Gravity.CENTER);
        parent.addView(column,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        GradientDrawable shape=new GradientDrawable(); shape.setShape(GradientDrawable.OVAL); shape.setColor(colour);
        ImageButton button=new ImageButton(this);
        button.setImageResource(R.drawable.ic_phone);
        button.setColorFilter(Color.WHITE);
        button.setPadding(dp(25),dp(25),dp(25),dp(25));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The oval shape serves as both ripple content and mask, so the press ripple stays inside
        // the circle.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44ffffff), shape, null));
        if(turned)button.setRotation(135f);
        button.setContentDescription(name);
        button.setOnClickListener(v->click.run());
        column.addView(button,new LinearLayout.LayoutParams(dp(82), dp(82)));
        space(column, 12); column.addView(text(name, 15, Color.WHITE));
    }

    /**
     * Holds a 122 dp white circle with the app symbol and paints three expanding rings behind it;
     * onDraw runs before children are drawn, so the icon covers the rings' inner edge.
     */
    private final class PulseLogo extends FrameLayout {
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private ValueAnimator animator; private float phase;
        PulseLogo(){
            // FrameLayout skips onDraw by default; this turns it on so the rings are painted.
            super(IncomingCallActivity.this); setWillNotDraw(false);
            GradientDrawable mark=new GradientDrawable(); mark.setShape(GradientDrawable.OVAL); mark.setColor(Color.WHITE);
            ImageView icon=new ImageView(IncomingCallActivity.this);
            icon.setImageResource(R.drawable.ralraren_symbol);
            icon.setBackground(mark); icon.setPadding(dp(27),dp(27),dp(27),dp(27));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.setContentDescription("Vantora");
            addView(icon,new FrameLayout.LayoutParams(dp(122),dp(122),Gravity.CENTER));
        }
        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas); float cx=getWidth()/2f, logoRadius=dp(65);
            // Rings grow from min to min + max, just inside the view edge. At 232 dp and density
            // 1, cx is 116, min is 64.96 and max 48.04, so radii run from about 65 to 113; at 144
            // dp, from about 40 to 69.
            float min=Math.min(logoRadius,.56f*cx), max=Math.max(0,cx-dp(3)-min);
            for(int i=0;i<3;i++){
                // Each ring is offset by a third of a cycle and fades from alpha 65 to 0 as it
                // grows; at phase 0.5 the rings sit at 0.5, 0.833 and 0.167.
                float p=(phase+i/3f)%1f; paint.setColor(0xff6e9cff); paint.setAlpha(Math.round(65*(1f-p)));
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
                canvas.drawCircle(cx,getHeight()/2f,min+p*max,paint);
            }
        }
        void start(){
            // Calling start twice keeps one animator; when the system has animations turned off,
            // no animator is made and the rings stay drawn at the last phase.
            if(animator!=null||!ValueAnimator.areAnimatorsEnabled())return;
            // One linear cycle takes 2.4 s and repeats until stop(); each frame stores the phase
            // and redraws.
            animator=ValueAnimator.ofFloat(0f,1f); animator.setDuration(2400); animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator()); animator.addUpdateListener(v->{phase=(float)v.getAnimatedValue();invalidate();}); animator.start();
        }
        /**
         * Clearing the field lets a later start() build a fresh animator.
         */
        void stop(){ if(animator!=null){animator.cancel();animator.removeAllUpdateListeners();animator=null;} }
    }

    /**
     * Reports whether a pulse animator currently exists.
     */
    boolean hasPulseAnimator(){return logo!=null&&logo.animator!=null;}
}
