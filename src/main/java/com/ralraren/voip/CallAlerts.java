/*
 * Builds and posts the incoming-call notification for each ringing call and keeps it in step with
 * that call's state. showIncoming decides whether a new call is waiting behind another call, then
 * posts through postIncoming and postWithFallback on the INCOMING or WAITING channel; for a first
 * call it may also start the call screen directly on a locked or sleeping device. Each alert is
 * posted under a tag made from TAG_PREFIX and the call id with the shared INCOMING_ID, so silence,
 * cancel and cancelAll find it again by tag. The presented set, shared across calls, stops a
 * second locked-screen start for one id until cancel or cancelAll clears it.
 */
package com.ralraren.voip;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.linphone.core.Call;

/**
 * Two-channel incoming-call alerts: a sound/heads-up alert for a second concurrent
 * call and a full-screen alert only when no other call is in progress.
 */
public final class CallAlerts {
  /**
   * Channel for a first incoming call: the full-screen, insistent, ringtone-sounding alert posts
   * here, and presentLockedCall reads this channel's settings before starting any activity.
   */
  public static final String INCOMING = "ralraren_incoming_calls_v2";
  public static final String WAITING = "ralraren_call_waiting_v2";

  /**
   * Creates each of the four channels only when it does not exist yet, since once created a
   * channel's importance and sound stay under the user's control; callers may therefore run it
   * before every post. incomingNotification calls it, so an alert never targets a missing channel.
   */
  public static void ensureChannels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    if (manager.getNotificationChannel(INCOMING) == null) {
      NotificationChannel incoming =
          new NotificationChannel(INCOMING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
      incoming.setDescription("Ringtone, vibration and Answer / Decline for incoming Ralraren calls");
      AudioAttributes attrs =
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();
      incoming.enableVibration(true);
      incoming.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs);
      // No initial delay, then 700 ms of vibration and 700 ms of pause.
      incoming.setVibrationPattern(new long[] {0, 700, 700});
      incoming.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      incoming.setBypassDnd(false);
      // Carry over a lowered importance and a user-chosen sound from the legacy channel.
      NotificationChannel legacy = manager.getNotificationChannel("ralraren_calls");
      if (legacy != null) {
        if (legacy.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
          incoming.setImportance(legacy.getImportance());
        }
        // hasUserSetSound exists only from API 30, so on older devices the new channel keeps the
        // default ringtone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && legacy.hasUserSetSound()) {
          incoming.setSound(legacy.getSound(), legacy.getAudioAttributes());
        }
      }
      manager.createNotificationChannel(incoming);
    }

    // Created after INCOMING so the lookup below sees the incoming channel as it now stands,
    // including an importance just copied from the legacy channel.
    if (manager.getNotificationChannel(WAITING) == null) {
      // A short alert channel that never owns the calling ringtone.
      NotificationChannel waiting =
          new NotificationChannel(
              WAITING, "Call waiting", NotificationManager.IMPORTANCE_HIGH);
      waiting.setDescription("A brief alert when a second caller is waiting");
      waiting.setSound(
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
      // Follow a lowered importance on the incoming-call channel.
      NotificationChannel first =
          manager.getNotificationChannel(INCOMING);
      // Only a lowered importance is copied; when INCOMING is at high or missing, the waiting
      // channel stays at high.
      if (first != null && first.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
        waiting.setImportance(first.getImportance());
      }
      waiting.enableVibration(false);
      waiting.setBypassDnd(false);
      waiting.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      manager.createNotificationChannel(waiting);
    }
    // ONGOING and AVAILABILITY are used before their declarations below, which works because they
    // are compile-time string constants.
    createSilentChannel(
        manager, ONGOING, "Calls in progress", "Controls for active Ralraren calls");
    createSilentChannel(
        manager,
        AVAILABILITY,
        "Background calling",
        "Visible status of the optional direct SIP connection");
  }

  public static final String ONGOING = "ralraren_ongoing_calls_v2";
  public static final String AVAILABILITY = "ralraren_availability_v1";

  /**
   * Low importance, no sound, no vibration and no badge, so posts on these channels appear in the
   * shade without interrupting; an existing channel is left untouched.
   */
  private static void createSilentChannel(
      NotificationManager manager, String id, String name, String description) {
    if (manager.getNotificationChannel(id) != null) return;
    NotificationChannel channel =
        new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
    channel.setDescription(description);
    channel.setSound(null, null);
    channel.enableVibration(false);
    channel.setShowBadge(false);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(channel);
  }

  private static final String TAG_PREFIX = "ralraren.incoming.";
  /**
   * Every incoming alert shares this id; the per-call tag alone tells two ringing calls apart,
   * e.g. call "a" posts under tag "ralraren.incoming.a".
   */
  static final int INCOMING_ID = 4022;
  // Call ids whose locked call screen has already been requested.
  private static final Set<String> presented = new HashSet<>();

  /**
   * Returns a broadcast to CallActionReceiver when activity is false, otherwise an activity start:
   * IncomingCallActivity for the "incoming" action and MainActivity for any other, such as
   * "answer" or "open".
   */
  static PendingIntent callAction(
      Context context, String action, String id, boolean activity) {
    Class<?> target =
        !activity
            ? CallActionReceiver.class
            : "incoming".equals(action) ? IncomingCallActivity.class : MainActivity.class;
    Intent intent =
        new Intent(context, target)
            .setAction(action)
            .putExtra("call_id", id)
            .setData(Uri.parse("ralraren-voip://call/" + Uri.encode(id) + "/" + action));
    if (activity) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if ("incoming".equals(action))
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    // FLAG_IMMUTABLE keeps whoever fires the intent from changing it, and FLAG_UPDATE_CURRENT
    // refreshes the extras of a matching earlier PendingIntent.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    if (!activity) return PendingIntent.getBroadcast(context, 0, intent, flags);
    // From API 34 the options opt in to letting this app's own background-start allowance apply
    // when the system sends the PendingIntent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      android.app.ActivityOptions options = android.app.ActivityOptions.makeBasic();
      options.setPendingIntentCreatorBackgroundActivityStartMode(
          android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
      return PendingIntent.getActivity(context, 0, intent, flags, options.toBundle());
    }
    return PendingIntent.getActivity(context, 0, intent, flags);
  }

  /**
   * Entry point that asks for CallStyle where the platform has it; only postWithFallback asks for
   * the plain layout, after a rejection.
   */
  static Notification incomingNotification(
      Context context, String id, String peer, boolean waiting) {
    return incomingNotification(context, id, peer, waiting, false);
  }

  private static Notification incomingNotification(
      Context context, String id, String peer, boolean waiting, boolean forceStandard) {
    ensureChannels(context);
    // A null, empty or blank peer is shown as "Ralraren caller"; e.g. "  " gives the fallback.
    String who =
        peer == null || peer.trim().isEmpty() ? "Ralraren caller" : peer;
    // A waiting call opens MainActivity through "open" rather than the locked call screen, since
    // another call is already in progress.
    PendingIntent full =
        callAction(context, waiting ? "open" : "incoming", id, true);
    PendingIntent answer = callAction(context, "answer", id, true);
    PendingIntent decline = callAction(context, "decline", id, false);
    // Ongoing keeps the alert from being swiped away, OnlyAlertOnce keeps reposts under the same
    // tag from sounding again, and the timeout removes it after 130 seconds if nothing cancels it
    // sooner. The public version shown on a secure lock screen omits the caller's name.
    Notification.Builder builder =
        new Notification.Builder(context, waiting ? WAITING : INCOMING)
            .setSmallIcon(R.drawable.ic_phone)
            .setContentTitle(waiting ? "Ralraren call waiting" : "Incoming Ralraren call")
            .setContentText(who)
            .setContentIntent(full)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setTimeoutAfter(130_000L)
            .setPublicVersion(
                new Notification.Builder(context, waiting ? WAITING : INCOMING)
                    .setSmallIcon(R.drawable.ic_phone)
                    .setContentTitle("Ralraren VoIP")
                    .setContentText("Incoming call")
                    .setCategory(Notification.CATEGORY_CALL)
                    .build());
    // CallStyle is used only on API 31 and later, for a first call, and when not forced off; the
    // else branch adds the same decline and answer PendingIntents as plain actions, decline first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !waiting && !forceStandard) {
      builder.setStyle(
          Notification.CallStyle.forIncomingCall(
              new Person.Builder().setName(who).setImportant(true).build(), decline, answer));
    } else {
      builder
          .addAction(new Notification.Action.Builder(null, "Decline", decline).build())
          .addAction(new Notification.Action.Builder(null, "Answer", answer).build());
    }
    // Only a first call gets a full-screen intent, so a waiting call never takes over the screen.
    if (!waiting) {
      builder.setFullScreenIntent(full, true);
    }
    Notification notification = builder.build();
    // The insistent flag repeats the ringtone until the notification is cancelled or the shade is
    // opened; a waiting alert sounds its tone once.
    if (!waiting) notification.flags |= Notification.FLAG_INSISTENT;
    return notification;
  }

  /**
   * Post the incoming-call notification and, for a first call, a local call screen
   * on a locked or sleeping device. Android can suppress this without notifying the
   * activity; the separate notification therefore remains available to the user.
   */
  public static void showIncoming(Context context, Call call) {
    // Returns for a null call or one no longer in a ringing state, so a late callback never posts
    // an alert for a call that has moved on.
    if (call == null || !isIncoming(call.getState())) return;
    VoipEngine engine = ((VoipApp) context.getApplicationContext()).engine();
    boolean waiting = false;
    // The new call counts as waiting when any other call is past the ringing states; e.g. one
    // connected call plus a new ringing one gives waiting=true, while two calls that are both
    // still ringing each get a first-call alert.
    for (Call existing : engine.calls()) {
      if (!VoipEngine.id(existing).equals(VoipEngine.id(call))
          && !isIncoming(existing.getState())) {
        waiting = true;
        break;
      }
    }
    NotificationManager manager =
        context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    String id = VoipEngine.id(call);
    try {
      postIncoming(context, id, VoipEngine.peer(call), waiting);
      CallDiagnostics.record(
          context,
          "Incoming notification posted; waiting="
              + waiting
              + "; full-screen="
              + CallReadiness.fullScreenAllowed(context));
      // The locked call screen is requested only after the notification is posted, so the answer
      // and decline actions exist even if Android suppresses the activity.
      if (!waiting) presentLockedCall(context, id);
    } catch (SecurityException cannotNotify) {
      // Posting failures go to the engine with a user-facing message instead of propagating to the
      // caller.
      engine.fail("Incoming-call alerts are disabled. Enable notifications in Account settings.");
    } catch (IllegalArgumentException cannotNotify) {
      engine.fail("Android could not show the incoming-call alert. Open Ralraren to answer and check Account notification settings.");
    }
  }

  /**
   * Starts IncomingCallActivity directly only when the notification itself could have shown full
   * screen: notifications enabled, full-screen allowed, INCOMING at high importance and not secret
   * on the lock screen, its group not blocked, and no Do Not Disturb filter. Any failed check
   * returns quietly, leaving the posted notification as the only path.
   */
  private static void presentLockedCall(Context context, String id) {
    NotificationManager manager =
        context.getSystemService(NotificationManager.class);
    if (manager == null
        || !manager.areNotificationsEnabled()
        || !CallReadiness.fullScreenAllowed(context)) return;
    NotificationChannel channel = manager.getNotificationChannel(INCOMING);
    if (channel == null
        || channel.getImportance() < NotificationManager.IMPORTANCE_HIGH
        || channel.getLockscreenVisibility() == Notification.VISIBILITY_SECRET) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && channel.getGroup() != null) {
      NotificationChannelGroup group =
          manager.getNotificationChannelGroup(channel.getGroup());
      if (group != null && group.isBlocked()) return;
    }
    // Only INTERRUPTION_FILTER_ALL, where Do Not Disturb is off, or an unknown filter lets the
    // screen start; priority, alarms-only and none filters all return.
    int filter = manager.getCurrentInterruptionFilter();
    if (filter != NotificationManager.INTERRUPTION_FILTER_ALL
        && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) return;
    KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
    PowerManager power = context.getSystemService(PowerManager.class);
    boolean locked = keyguard != null && keyguard.isKeyguardLocked();
    boolean asleep = power != null && !power.isInteractive();
    CallDiagnostics.record(
        context, "Locked UI check; locked=" + locked + "; asleep=" + asleep);
    // An unlocked, awake device already shows the heads-up notification, so no activity is
    // started.
    if (!locked && !asleep) return;
    // Set.add returns false for an id already present, so repeated calls for one ringing call
    // start the screen once until cancel removes the id.
    if (!presented.add(id)) return;
    CallDiagnostics.record(context, "Locked incoming window requested");
    try {
      context.startActivity(
          new Intent(context, IncomingCallActivity.class)
              .setAction("incoming")
              .putExtra("call_id", id)
              .setData(Uri.parse("ralraren-voip://call/" + Uri.encode(id) + "/incoming"))
              .addFlags(
                  Intent.FLAG_ACTIVITY_NEW_TASK
                      | Intent.FLAG_ACTIVITY_SINGLE_TOP
                      | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    } catch (ActivityNotFoundException | SecurityException systemRefused) {
      // Keep the explicit notification path rather than kill the call from UI code.
      Log.w(
          "RalrarenCallAlert",
          "System refused locked incoming-call window; notification remains available.");
    }
  }

  /**
   * Builds the standard notification, CallStyle where available, and posts it with a retry in the
   * plain layout if Android rejects it.
   */
  static void postIncoming(Context context, String id, String peer, boolean waiting) {
    postWithFallback(context, id, peer, waiting, incomingNotification(context, id, peer, waiting));
  }

  /**
   * The fallback covers only a CallStyle notification rejected with IllegalArgumentException; any
   * other rejection is rethrown to showIncoming or silence, which report it. peer and waiting are
   * needed only to rebuild the notification.
   */
  private static void postWithFallback(Context context, String id, String peer,
      boolean waiting, Notification built) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    try {
      manager.notify(TAG_PREFIX + id, INCOMING_ID, built);
    } catch (IllegalArgumentException rejected) {
      // EXTRA_TEMPLATE holds the style's class name, so this recognizes a CallStyle notification
      // whether it came from incomingNotification or from recoverBuilder in silence.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          && Notification.CallStyle.class.getName()
              .equals(built.extras.getString(Notification.EXTRA_TEMPLATE))) {
        // When silence passes a quiet first-call alert, built lacks FLAG_INSISTENT while the
        // rebuilt fallback sets it; the mask below clears it so the retry stays quiet. On a first
        // post both carry it and it stays set.
        Notification fallback =
            incomingNotification(context, id, peer, waiting, true);
        // Keep the original notification's insistent flag; only the
        // answer/decline presentation falls back from CallStyle.
        fallback.flags =
            (fallback.flags & ~Notification.FLAG_INSISTENT)
                | (built.flags & Notification.FLAG_INSISTENT);
        manager.notify(TAG_PREFIX + id, INCOMING_ID, fallback);
      } else {
        throw rejected;
      }
    }
  }

  /**
   * Reposts the call's active alert with the insistent flag cleared, under the same tag and id so
   * it replaces the original in place; nothing is posted when no active notification carries that
   * call's tag.
   */
  public static void silence(Context context, String id) {
    // Preserve the same answer/decline surface while suppressing a second alert.
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    VoipEngine engine = ((VoipApp) context.getApplicationContext()).engine();
    try {
      for (StatusBarNotification active : manager.getActiveNotifications()) {
        if ((TAG_PREFIX + id).equals(active.getTag())) {
          // recoverBuilder rebuilds from the posted notification, keeping its channel, actions and
          // style.
          Notification quiet =
              Notification.Builder.recoverBuilder(context, active.getNotification())
                  .setOnlyAlertOnce(true)
                  .build();
          quiet.flags &= ~Notification.FLAG_INSISTENT;
          // The channel id tells whether the alert was a waiting one; the peer is needed only for
          // a fallback rebuild and becomes the generic name when the engine no longer knows the
          // call.
          Call ringing = engine.call(id);
          postWithFallback(
              context,
              id,
              ringing == null ? "Ralraren caller" : VoipEngine.peer(ringing),
              WAITING.equals(quiet.getChannelId()),
              quiet);
        }
      }
    } catch (SecurityException | IllegalArgumentException cannotUpdate) {
      // Never leave a ringing/orphaned experience behind a failed UI update.
      cancel(context, id);
      engine.fail(
          "Android could not update the incoming-call alert. Check Account notification settings.");
    }
  }
  /**
   * IncomingReceived and IncomingEarlyMedia are the only states treated as ringing; showIncoming's
   * checks and stateChanged both rely on this.
   */
  static boolean isIncoming(Call.State state) {
    return state == Call.State.IncomingReceived || state == Call.State.IncomingEarlyMedia;
  }

  /**
   * Any move out of the ringing states removes the alert and allows the locked screen for that id
   * again.
   */
  public static void stateChanged(Context context, Call call, Call.State state) {
    if (call != null && !isIncoming(state)) cancel(context, VoipEngine.id(call));
  }

  /**
   * Removes the id from presented before cancelling, so a later alert for the same id may start
   * the locked screen again; a null id does nothing.
   */
  public static void cancel(Context context, String id) {
    if (id == null) return;
    presented.remove(id);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.cancel(TAG_PREFIX + id, INCOMING_ID);
  }

  /**
   * Clears every locked-screen record and cancels each active notification whose tag starts with
   * TAG_PREFIX; notifications without that prefix stay in place.
   */
  public static void cancelAll(Context context) {
    presented.clear();
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    for (StatusBarNotification active : manager.getActiveNotifications()) {
      if (active.getTag() != null && active.getTag().startsWith(TAG_PREFIX))
        manager.cancel(active.getTag(), active.getId());
    }
  }

  private CallAlerts() {}
}
