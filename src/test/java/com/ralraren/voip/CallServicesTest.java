/*
 * Robolectric tests that drive the app's VoipEngine with simulated SIP calls. They check the
 * notification on each channel, vibration as the sign of ringing, the Telecom Connection records,
 * the diagnostics report and the stored recents. Before each test, signIn starts the engine from a
 * fixed session and idles the main looper until it reports "Registered". The helpers look up the
 * first notification on a channel, or fire a PendingIntent and idle, so the app's handlers have
 * run before any assertion reads their effects.
 */
package com.ralraren.voip;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Vibrator;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.view.View;
import android.widget.TextView;
import android.telecom.TelecomManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Reason;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

/** The incoming alert, the call and availability notifications and the Telecom records, from the engine. */
@RunWith(RobolectricTestRunner.class)
public class CallServicesTest {
    private VoipApp app;
    private VoipEngine engine;

    /**
     * Every test starts from this registered state. If registration does not reach "Registered",
     * the test fails here, before its own steps run.
     */
    @Before public void signIn() throws Exception {
        app = (VoipApp) RuntimeEnvironment.getApplication();
        engine = app.engine();
        engine.start(new JSONObject("{identity:{display_name:'Ann'},phone:{server:'sip.example',username:'ann',password:'pw',extension:'201'}}"));
        // The engine delivers its callbacks through the main looper, so nothing changes until it
        // is idled.
        idle();
        assertEquals("Registered", engine.registration);
    }

    @Test public void firstIncomingCallAlertsAndRingsUntilDeclinedFromTheNotification() throws Exception {
        Call bob = engine.core().simulateIncomingCall("sip:bob@sip.example");
        idle();
        Notification alert = posted(CallAlerts.INCOMING);
        assertEquals("bob", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ringing());
        // The decline action is read from the call-style extras, not from the actions array.
        // Sending it should release the SIP call, remove the alert and stop the vibration.
        send(alert.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
        assertEquals(Call.State.Released, bob.getState());
        assertNull(posted(CallAlerts.INCOMING));
        assertFalse(ringing());
    }

    @Test public void connectedCallShowsOngoingNotificationWhileWaitingCallOnlyAlertsAndThirdIsBusy() throws Exception {
        Call bob = engine.core().simulateIncomingCall("sip:bob@sip.example");
        idle();
        engine.answer(VoipEngine.id(bob));
        idle();
        assertFalse(ringing());
        // The connected call starts the ongoing-call service, as Android would run it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoipCallService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(VoipCallService.class, started).create().startCommand(0, 1);
        Notification ongoing = posted(CallAlerts.ONGOING);
        assertEquals("bob", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second call while one is connected goes to the WAITING channel and does not vibrate.
        // The ongoing notification's text changes from the caller's name to a count ("2 calls").
        engine.core().simulateIncomingCall("sip:carol@sip.example");
        idle();
        Notification waiting = posted(CallAlerts.WAITING);
        assertEquals("carol", waiting.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(ringing());
        assertEquals("2 calls", posted(CallAlerts.ONGOING).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A third incoming call is refused with Reason.Busy and never joins engine.calls(), which
        // stays at 2.
        Call dave = engine.core().simulateIncomingCall("sip:dave@sip.example");
        idle();
        assertEquals(Reason.Busy, dave.getReason());
        assertEquals(2, engine.calls().size());

        // On the waiting alert, actions[0] is Decline; on the ongoing notification it is End.
        // After both are sent, no calls and no ongoing notification remain.
        send(waiting.actions[0].actionIntent);  // Decline
        assertNull(posted(CallAlerts.WAITING));
        assertEquals(1, engine.calls().size());
        send(posted(CallAlerts.ONGOING).actions[0].actionIntent);  // End
        assertTrue(engine.calls().isEmpty());
        assertNull(posted(CallAlerts.ONGOING));
    }

    @Test public void availabilityNotificationFollowsRegistrationAndStopsAtSignOut() throws Exception {
        // As MainActivity starts it once the engine has started.
        var service = Robolectric.buildService(VoipRegistrationService.class).create().startCommand(0, 1);
        assertEquals("Registered", text(CallAlerts.AVAILABILITY));
        // The assertion runs before idle, so reconnect must set the text to "Connecting" and
        // notify the service synchronously. Idling then lets registration finish.
        engine.reconnect();
        assertEquals("Connecting", text(CallAlerts.AVAILABILITY));
        idle();
        assertEquals("Registered", text(CallAlerts.AVAILABILITY));
        engine.signOut();
        // Sign-out only requests the stop here. Robolectric does not destroy the service, so
        // destroy is called by hand before checking that the notification is gone.
        assertEquals(VoipRegistrationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(posted(CallAlerts.AVAILABILITY));
    }

    @Test public void telecomRecordsFollowOutgoingCallsAndTheReportShowsThem() throws Exception {
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // Outgoing calls are permitted first so that the engine's Telecom placement is accepted.
        telecom.setIsOutgoingCallPermitted(true);
        engine.dial("202");
        idle();
        // allowOutgoingCall has the app's ConnectionService create the Connection for the one
        // pending outgoing call. getOnlyOutgoingCall expects exactly one.
        Connection record = telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
        String report = CallDiagnostics.report(app);
        // The expected text covers two consecutive report lines, including the newline between
        // them, so both their content and their order are checked.
        assertTrue(report, report.contains("Android call admission: account registered=true; incoming=false; outgoing=true\nOwn Telecom records: 1\n"));
        // Telecom hanging up (system UI, a watch) ends the SIP call and drops the record.
        record.onDisconnect();
        idle();
        assertTrue(engine.calls().isEmpty());
        assertEquals(Connection.STATE_DISCONNECTED, record.getState());
        assertTrue(CallDiagnostics.report(app).contains("Own Telecom records: 0\n"));
        // A call that Telecom refuses is ended.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.DENY_ALL);
        engine.dial("203");
        idle();
        assertTrue(engine.calls().isEmpty());
    }

    @Test public void ringingScreenDeclinesOrOpensTheDiallerToAnswer() throws Exception {
        Call bob = engine.core().simulateIncomingCall("sip:bob@sip.example");
        idle();
        // The alert's full-screen intent is what Android shows over the lock screen.
        IncomingCallActivity screen = ringingScreen();
        assertEquals("bob", ((TextView) find(screen, "bob", View.FIND_VIEWS_WITH_TEXT)).getText().toString());
        find(screen, "Decline", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(Call.State.Released, bob.getState());
        // The recents row for the declined call is read from the engine's in-memory session.
        assertEquals("Declined", engine.session().getJSONArray("device_recents").getJSONObject(0).getString("state"));

        Call carol = engine.core().simulateIncomingCall("sip:carol@sip.example");
        idle();
        // Microphone access is granted before the second screen is opened. Answer is then expected
        // to start MainActivity with action "answer" and the call's id in "call_id".
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        screen = ringingScreen();
        find(screen, "Answer", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        Intent answer = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("answer", answer.getAction());
        assertEquals(VoipEngine.id(carol), answer.getStringExtra("call_id"));
    }

    /**
     * Runs every task already queued on the main looper, with no clock advance.
     */
    private static void idle() { shadowOf(getMainLooper()).idle(); }

    @Test public void telecomSilencesAndAnswersTheRingingCall() throws Exception {
        Call bob = engine.core().simulateIncomingCall("sip:bob@sip.example");
        idle();
        // As Telecom asks for the Connection of a call that the app handed it.
        Bundle extras = new Bundle();
        // The "call_id" extra is how the Connection is matched to the ringing SIP call. The handle
        // and the account in the request are left null.
        extras.putString("call_id", VoipEngine.id(bob));
        Connection record = Robolectric.setupService(VoipConnectionService.class).onCreateIncomingConnection(null, new ConnectionRequest(null, null, extras));
        assertEquals(Connection.STATE_RINGING, record.getState());
        record.onSilence();
        assertFalse(ringing());
        // Silencing must stop the vibration and leave the alert without FLAG_INSISTENT, so masking
        // its flags with that bit gives 0.
        assertEquals(0, posted(CallAlerts.INCOMING).flags & Notification.FLAG_INSISTENT);
        record.onAnswer();
        idle();
        assertEquals(Call.State.StreamsRunning, bob.getState());
        assertEquals(Connection.STATE_ACTIVE, record.getState());
    }

    @Test public void endedCallsAreLoggedOnceAndAMissedCallIsNotified() throws Exception {
        engine.core().simulateIncomingCall("sip:bob@sip.example");
        idle();
        // The caller gives up before anyone answers.
        engine.waiting().terminate();
        idle();
        engine.dial("202");
        idle();
        engine.end(VoipEngine.id(engine.primary()));
        idle();
        JSONArray rows = new SecureSession(app).read().getJSONArray("device_recents");
        // Rows are newest first: the later outgoing call to 202 is index 0 and the earlier missed
        // call is index 1, two rows in all, with none duplicated.
        assertEquals(2, rows.length());
        assertEquals("Outgoing call", CallHistory.label(rows.getJSONObject(0)));
        assertEquals("202", rows.getJSONObject(0).getString("number"));
        assertEquals("Missed call", CallHistory.label(rows.getJSONObject(1)));
        assertTrue(rows.getJSONObject(1).getBoolean("unread"));
        Notification missed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallHistory.NOTICE);
        assertEquals("Missed Ralraren call", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("missed-calls", shadowOf(missed.contentIntent).getSavedIntent().getAction());
        // A row needs only state and direction for a label: an inbound "Aborted" call reads as
        // "Incoming call · not connected".
        assertEquals("Incoming call · not connected", CallHistory.label(new JSONObject("{state:'Aborted',direction:'inbound'}")));
    }

    private IncomingCallActivity ringingScreen() {
        Intent full = shadowOf(posted(CallAlerts.INCOMING).fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, full).setup().get();
    }

    private static View find(Activity screen, String text, int how) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, how);
        // Throws IndexOutOfBoundsException when no view matches, which fails the test.
        return found.get(0);
    }

    private static void send(PendingIntent action) throws Exception { action.send(); idle(); }

    private boolean ringing() { return shadowOf(app.getSystemService(Vibrator.class)).isVibrating(); }

    /**
     * Returns the first posted notification whose channel id matches, or null when none is
     * showing.
     */
    private Notification posted(String channel) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (channel.equals(n.getChannelId())) return n;
        return null;
    }

    private String text(String channel) { return posted(channel).extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }
}
