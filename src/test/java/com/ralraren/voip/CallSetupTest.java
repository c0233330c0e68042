/*
 * Robolectric tests for the first-run path and for the readiness checks. The sign-in splash opens
 * CallSetupActivity for a result, and setup then requests permissions, opens settings pages and
 * stores preference flags. CallReadiness reports missing permissions and a list of issues. launch
 * builds SignInActivity and advances the main looper 1200 ms so the splash's delayed step runs
 * before anything is checked.
 */
package com.ralraren.voip;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CallSetupTest {
    /**
     * Returns null instead of failing, so callers can assert either that a text is present or that
     * it is absent.
     */
    private static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static SignInActivity launch() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200)); return signIn;
    }

    @Test public void firstRunSetupLeadsToSignInAndIsShownOnce() throws Exception {
        // These are the preferences where CallReadiness.SEEN and COMPLETE are expected to be
        // stored.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bvx_preferences", 0);
        SignInActivity signIn = launch();
        // The app's start made the alert channels.
        for (String channel : new String[] {CallAlerts.INCOMING, CallAlerts.WAITING, CallAlerts.ONGOING, CallAlerts.AVAILABILITY})
            assertNotNull(channel, signIn.getSystemService(NotificationManager.class).getNotificationChannel(channel));
        // Sign-in starts setup for a result, and "first_run" marks it as the first-launch flow.
        Intent next = shadowOf(signIn).getNextStartedActivityForResult().intent;
        assertEquals(CallSetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("first_run", false));

        CallSetupActivity setup = Robolectric.buildActivity(CallSetupActivity.class, next).setup().get();
        // Merely creating the setup screen sets SEEN, before the user takes any action.
        assertTrue(prefs.getBoolean(CallReadiness.SEEN, false));
        assertNotNull(find(setup, SignInActivity.notificationPermissionExplanation()));
        find(setup, "Set up calling").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(setup).getLastRequestedPermission();
        // One request asks for both permissions, microphone first, then notifications.
        assertEquals(Arrays.asList(RECORD_AUDIO, POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        // Robolectric never allows full-screen intents on API 35, so the answer leads on to that page (started last, on top), then the Xiaomi one.
        ShadowBuild.setManufacturer("Xiaomi");
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        Intent page = shadowOf(setup).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, page.getAction()); assertEquals("package:com.ralraren.voip", page.getDataString());
        assertEquals("com.ralraren.voip", shadowOf(setup).getNextStartedActivity().getStringExtra("extra_pkgname"));
        // Pages this device lacks are skipped without a crash.
        shadowOf(setup.getApplication()).checkActivities(true);
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        // "Not now" still finishes with RESULT_OK, so the user is not returned as if setup had
        // been cancelled.
        find(setup, "Not now").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode()); assertTrue(setup.isFinishing());
        // The default of true means this passes only if COMPLETE was explicitly stored as false
        // after both permissions were denied.
        assertFalse(prefs.getBoolean(CallReadiness.COMPLETE, true));

        // Delivering the result to sign-in is what makes it show the form with "Send verification
        // code".
        shadowOf(signIn).receiveResult(next, Activity.RESULT_OK, null);
        assertNotNull(find(signIn, "Send verification code"));
        // Second launch: the seen flag skips setup, so the form shows without waiting for a result.
        assertNotNull(find(launch(), "Welcome back"));
        // With a stored session the splash leads straight to the dialler.
        new SecureSession(signIn).save(new JSONObject("{identity:{},phone:{server:'sip.example',username:'ada',password:'pw',extension:'101'}}"));
        assertEquals(MainActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void issuesFollowPermissionsRingerAndChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions start missing, in the same order in which setup requests them.
        assertEquals(Arrays.asList(RECORD_AUDIO, POST_NOTIFICATIONS), Arrays.asList(CallReadiness.missingPermissions(app)));
        assertTrue(CallReadiness.issues(app).contains("Microphone access is off"));
        shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS);
        assertEquals(0, CallReadiness.missingPermissions(app).length);
        // Once both permissions are granted and the ring volume is raised to 5, the list holds
        // just the one issue.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Robolectric on API 35 always refuses full-screen intents, the one issue left.
        assertEquals(List.of("Full-screen incoming calls are not allowed"), CallReadiness.issues(app));

        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel is deleted first so that it is created fresh with IMPORTANCE_NONE, which is
        // reported as blocked.
        manager.deleteNotificationChannel(CallAlerts.INCOMING);
        manager.createNotificationChannel(new NotificationChannel(CallAlerts.INCOMING, "Incoming calls", NotificationManager.IMPORTANCE_NONE));
        // Issues come in a fixed order: channel, then full-screen, then silent mode. The assertion
        // compares the whole list, not just its members.
        assertEquals(List.of("Incoming-call notifications are blocked", "Full-screen incoming calls are not allowed", "Phone is in silent mode"), CallReadiness.issues(app));
    }
}
