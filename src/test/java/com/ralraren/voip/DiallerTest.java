/*
 * Robolectric tests that operate MainActivity, the dialler, through its visible texts and check
 * the VoipEngine behind it. The open helper stores a session, optionally with recents, launches
 * the activity with an action and idles. The find helpers walk the view tree for the first
 * matching view, and tap asserts the view is enabled, clicks it and idles for one second so the
 * engine's callbacks settle. The tests cover registration, calls and transfers, in-call controls,
 * answering, history, account actions, sign-out, input errors and WorkspacePolicy.dialTarget.
 */
package com.ralraren.voip;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DiallerTest {
    private VoipApp app;
    private VoipEngine engine;

    @Before public void setUp() {
        app = (VoipApp) RuntimeEnvironment.getApplication(); engine = app.engine();
        // Microphone access is granted for every test. The answer test denies it on purpose to
        // reach the permission request.
        shadowOf(app).grantPermissions(RECORD_AUDIO);
    }

    /**
     * The recents JSON is spliced in as device_recents only when given: open("missed-calls",
     * "[{...}]") saves {identity:…,phone:…,device_recents:[{...}]}, while a null recents saves
     * just identity and phone.
     */
    private ActivityController<MainActivity> open(String action, String recents) throws Exception {
        new SecureSession(app).save(new JSONObject("{identity:{display_name:'Ada'},phone:{server:'sip.example',username:'ada',password:'pw',extension:'101'}"
            + (recents == null ? "" : ",device_recents:" + recents) + "}"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(action)).setup();
        idle(); return c;
    }
    /**
     * Unlike a plain idle, this also moves the looper clock forward one second, so delayed tasks
     * due within that second run.
     */
    private static void idle() { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); }
    /** The first view of the screen that matches. */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        // The instanceof check in the loop condition lets leaf views end the loop without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match); if (found != null) return found;
        }
        return null;
    }
    /**
     * Matches the whole text exactly, so "Call" does not match "Call setup" or "Call diagnostics".
     */
    private static View text(MainActivity a, String text) { return find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())); }
    private static boolean shows(MainActivity a, String text) { return text(a, text) != null; }
    private static View find(MainActivity a, String text) { View v = text(a, text); if (v == null) fail("No view: " + text); return v; }
    private static void tap(MainActivity a, String text) { View v = find(a, text); assertTrue(text + " enabled", v.isEnabled()); v.performClick(); idle(); }
    /**
     * Takes the first EditText in the tree as the number field.
     */
    private static EditText number(MainActivity a) { return (EditText) find(a.getWindow().getDecorView(), v -> v instanceof EditText); }
    private static void dial(MainActivity a, String number) { number(a).setText(number); tap(a, "Call"); }

    @Test public void landsRegistersAndStartsTheRegistrationService() throws Exception {
        ActivityController<MainActivity> c = open(null, null); MainActivity a = c.get();
        assertTrue(shows(a, "Ada")); assertTrue(shows(a, "Extension 101")); assertTrue(shows(a, "Registered"));
        assertEquals(VoipRegistrationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Back in the foreground, the registration is checked again.
        c.pause().stop().start();
        assertTrue(shows(a, "Checking connection")); idle(); assertTrue(shows(a, "Registered"));
    }

    @Test public void dialsTwoCallsThenSwapsJoinsSplitsAndTransfers() throws Exception {
        MainActivity a = open(null, null).get();
        // Keypad taps build "201" in the number field before Call is pressed.
        tap(a, "2"); tap(a, "0"); tap(a, "1"); tap(a, "Call");
        assertTrue(shows(a, "201 · Connected"));
        dial(a, "202");
        // Dialling a second call puts the first on hold.
        assertTrue(shows(a, "201 · On hold")); assertTrue(shows(a, "202 · Connected"));
        tap(a, "Swap");
        assertTrue(shows(a, "201 · Connected")); assertTrue(shows(a, "202 · On hold"));
        tap(a, "Join");
        assertTrue(engine.conferencing()); assertTrue(shows(a, "202 · Connected"));
        tap(a, "Split");
        // Splitting the conference leaves both calls on hold, so Resume is needed before the
        // attended transfer.
        assertFalse(engine.conferencing()); assertTrue(shows(a, "201 · On hold")); assertTrue(shows(a, "202 · On hold"));
        tap(a, "Resume"); tap(a, "Complete transfer");
        assertTrue(shows(a, "No calls in progress")); assertTrue(shows(a, "Transfer confirmed"));
        // The second transfer is a blind one: with a call on 203, the number field is changed to
        // 204 and Transfer moves the call there.
        dial(a, "203"); number(a).setText("204"); tap(a, "Transfer");
        assertTrue(shows(a, "No calls in progress"));
    }

    @Test public void holdsMutesSendsTonesRoutesAudioChangesProfileReconnectsAndEnds() throws Exception {
        MainActivity a = open(null, null).get();
        tap(a, "Low-data audio: off");
        assertTrue(engine.lowData()); assertTrue(shows(a, "Low-data audio: on"));
        // The engine takes Opus's bitrate in kbit/s.
        assertTrue(ShadowLog.getLogsForTag("Linphone").stream().anyMatch(l -> l.msg.equals("opus bitrate 16 kbit/s")));
        // performClick without idle keeps the "Connecting" state visible for the next assertion.
        find(a, "Reconnect securely").performClick();
        assertTrue(shows(a, "Connecting")); idle(); assertTrue(shows(a, "Registered"));
        dial(a, "201");
        assertTrue(shows(a, "opus · loss 0.4% · RTT 38 ms"));
        tap(a, "Hold"); assertTrue(shows(a, "201 · On hold"));
        tap(a, "Resume"); assertTrue(shows(a, "201 · Connected"));
        tap(a, "Mute"); assertTrue(engine.muted()); assertTrue(shows(a, "Unmute"));
        // During a call, a keypad tap sends DTMF and leaves the number field unchanged at "201".
        tap(a, "5");
        assertEquals("201", number(a).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("Linphone").stream().anyMatch(l -> l.msg.startsWith("DTMF 5")));
        // Item 1 of the audio route dialog is the one expected to select the speaker.
        tap(a, "Audio"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); idle();
        assertEquals("Speaker", engine.core().getOutputAudioDevice().getDeviceName());
        tap(a, "End");
        assertTrue(shows(a, "No calls in progress"));
    }

    @Test public void answersTheCallOfTheAnswerIntentAfterAskingForTheMicrophone() throws Exception {
        ActivityController<MainActivity> c = open(null, null);
        engine.core().simulateIncomingCall("sip:bob@sip.example"); idle();
        String id = VoipEngine.id(engine.waiting());
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        // The answer intent reaches the running activity through onNewIntent. With the microphone
        // denied, the call stays IncomingReceived until the permission result arrives.
        c.newIntent(new Intent(app, MainActivity.class).setAction("answer").putExtra("call_id", id)); idle();
        assertEquals(Call.State.IncomingReceived, engine.call(id).getState());
        assertEquals(RECORD_AUDIO, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // Granting the permission and delivering the result is what finally answers the call.
        c.get().onRequestPermissionsResult(shadowOf(c.get()).getLastRequestedPermission().requestCode, new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(Call.State.StreamsRunning, engine.call(id).getState()); assertTrue(shows(c.get(), "bob · Connected"));
    }

    @Test public void showsHistoryMarksItReadAndFillsTheNumberFromARow() throws Exception {
        // The "missed-calls" action is expected to mark the stored row read and cancel the
        // missed-call notice.
        MainActivity a = open("missed-calls", "[{id:'h1',peer:'Bob',number:'0207',direction:'inbound',state:'Missed',unread:true}]").get();
        assertFalse(new SecureSession(app).read().getJSONArray("device_recents").getJSONObject(0).getBoolean("unread"));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallHistory.NOTICE));
        // History rows are labelled from their state and peer, and tapping one copies its number
        // into the field.
        tap(a, "Missed call · Bob");
        assertEquals("0207", number(a).getText().toString());
    }

    @Test public void accountActionsCopyTheReportOpenSettingsAndAskForBluetooth() throws Exception {
        MainActivity a = open(null, null).get();
        tap(a, "Call diagnostics"); View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        TextView shown = (TextView) find(dialog, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Ralraren call diagnostic report"));
        find(dialog, v -> v instanceof TextView && "Copy report".equals(((TextView) v).getText().toString())).performClick(); idle();
        // The copied clip must equal the report shown in the dialog, character for character.
        assertEquals(shown.getText().toString(), app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        tap(a, "Notification settings"); Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction()); assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        tap(a, "Call setup");
        assertEquals(CallSetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The Bluetooth button is used during a call, and it is expected to disappear once
        // BLUETOOTH_CONNECT is granted.
        dial(a, "201"); tap(a, "Enable Bluetooth headsets");
        assertEquals(BLUETOOTH_CONNECT, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[]{BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(shows(a, "Enable Bluetooth headsets"));
    }

    @Test public void signsOutToSignIn() throws Exception {
        MainActivity a = open(null, null).get();
        tap(a, "Sign out");
        // Sign-out must clear the stored session and stop the engine, as well as finish the
        // activity and open sign-in.
        assertTrue(a.isFinishing()); assertNull(new SecureSession(app).read()); assertFalse(engine.started());
        assertEquals(SignInActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void showsMistakesInsteadOfDialling() throws Exception {
        MainActivity a = open(null, null).get();
        // Reconnecting leaves the account unregistered until the provider answers.
        find(a, "Reconnect securely").performClick(); dial(a, "201");
        assertTrue(shows(a, "Wait until your extension is registered.")); assertTrue(engine.calls().isEmpty());
        dial(a, "");
        assertTrue(shows(a, "Enter a number or extension to call."));
        // "9 9 9" is reduced to "999" and then refused as an emergency number, with no call
        // placed.
        dial(a, "9 9 9");
        assertTrue(shows(a, "Use your phone's normal dialler for emergency calls. This test app is not an emergency service."));
        assertTrue(engine.calls().isEmpty());
    }

    @Test public void dialTargetDropsFormattingAndRefusesWhatCannotBeDialled() {
        assertEquals("999", WorkspacePolicy.dialTarget("9 9 9"));
        assertEquals("112", WorkspacePolicy.dialTarget("(112)"));
        // Spaces, brackets and dashes are dropped, and only a leading + is kept.
        assertEquals("+442079460000", WorkspacePolicy.dialTarget(" +44 (20) 7946-0000 "));
        // Applying dialTarget twice gives the same result as applying it once, which the engine
        // relies on when it normalizes again.
        assertEquals("+442079460000", WorkspacePolicy.dialTarget(WorkspacePolicy.dialTarget("+44.20.7946.0000")));
        // null and " - " both reduce to an empty string and get the empty-input message. "12a" has
        // a letter, and "1+2" has a + that is not at the start, so both fail the digits pattern.
        for (String bad : new String[]{null, "", " - ", "12a", "1+2"}) {
            try { WorkspacePolicy.dialTarget(bad); fail(bad); } catch (IllegalArgumentException expected) { assertFalse(expected.getMessage().isEmpty()); }
        }
    }
}
