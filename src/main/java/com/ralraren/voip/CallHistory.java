/*
 * Keeps a recent-calls list inside a profile JSON object under "device_recents", newest first and
 * capped at fifty rows, and turns Linphone call outcomes into the state strings that list stores.
 * state and label classify and display a row, add inserts while skipping repeated ids, and unread
 * and markRead count and clear the unread flag. notifyUnread posts, updates or withdraws one
 * missed-call notification from that count, so callers change the profile first and call it
 * afterwards; the profile is changed in place and saving it is left to the caller.
 */
package com.ralraren.voip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.Call;

final class CallHistory {

  /**
   * Android keeps a channel's settings under its id once created, so the sound and importance set
   * in notifyUnread only apply when this id is first created.
   */
  static final String CHANNEL = "ralraren_missed_calls_v1";
  /**
   * Used as both the notification id and the PendingIntent request code, so each post replaces the
   * same notification and cancel removes it.
   */
  static final int NOTICE = 4025;

  private CallHistory() {}

  /**
   * An incoming call that ends Aborted before anyone answers or declines counts as missed, while
   * an outgoing call never does, whatever its status.
   */
  static boolean isMissed(Call.Dir direction, Call.Status classification, boolean accepted, boolean declined) {
    return direction == Call.Dir.Incoming && !accepted && !declined
        && (classification == Call.Status.Missed || classification == Call.Status.Aborted);
  }

  /**
   * Checks run in priority order: declined beats accepted, and accepted beats missed. Otherwise
   * the raw status name is stored, for example "Aborted" for an outgoing call. The flags passed to
   * isMissed are false because both were already ruled out.
   */
  static String state(Call.Dir direction, Call.Status ended, boolean accepted, boolean declined) {
    if (declined) return "Declined";
    if (accepted) return "Success";
    if (isMissed(direction, ended, false, false)) return "Missed";
    return ended.toString();
  }

  /**
   * Raw status names and a missing state fall to the default "not connected" text, and any
   * direction other than "inbound" reads as outgoing.
   */
  static String label(JSONObject row) {
    switch (row.optString("state")) {
      case "Missed": return "Missed call";
      case "Declined": return "Declined call";
      case "DeclinedElsewhere": return "Declined on another device";
      case "AcceptedElsewhere": return "Answered on another device";
      case "Success": return "inbound".equals(row.optString("direction")) ? "Incoming call" : "Outgoing call";
      default: return "inbound".equals(row.optString("direction")) ? "Incoming call · not connected" : "Outgoing call · not connected";
    }
  }

  static boolean add(JSONObject profile, JSONObject entry) throws JSONException {
    JSONArray old = profile.optJSONArray("device_recents");
    if (old == null) old = new JSONArray();
    for (int i = 0; i < old.length(); i++) {
      JSONObject known = old.optJSONObject(i);
      // Entries with an empty or missing id are never treated as duplicates, so they are always
      // inserted.
      if (known != null && !entry.optString("id").isEmpty() && entry.optString("id").equals(known.optString("id"))) {
        return false;
      }
    }
    // New entry first, then at most 49 old rows: with 50 stored rows the oldest one is dropped,
    // and the list never exceeds 50.
    JSONArray next = new JSONArray();
    next.put(entry);
    for (int i = 0; i < Math.min(49, old.length()); i++) next.put(old.get(i));
    profile.put("device_recents", next);
    return true;
  }

  /**
   * Only inbound Missed rows flagged unread are counted. A null profile or an absent list gives 0.
   */
  static int unread(JSONObject profile) {
    JSONArray rows = profile == null ? null : profile.optJSONArray("device_recents");
    int count = 0;
    if (rows == null) return 0;
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row != null && "Missed".equals(row.optString("state")) && "inbound".equals(row.optString("direction"))
          && row.optBoolean("unread")) count++;
    }
    return count;
  }

  /**
   * Clears the flag on every row whatever its state, and reports whether anything changed so a
   * caller can skip saving.
   */
  static boolean markRead(JSONObject profile) throws JSONException {
    JSONArray rows = profile == null ? null : profile.optJSONArray("device_recents");
    if (rows == null) return false;
    boolean changed = false;
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row != null && row.optBoolean("unread")) {
        row.put("unread", false);
        changed = true;
      }
    }
    return changed;
  }

  static void cancel(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.cancel(NOTICE);
  }

  static void notifyUnread(Context context, JSONObject profile) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    int count = unread(profile);
    // With nothing unread the notification is withdrawn even when notifications are disabled,
    // which the check below would otherwise block.
    if (count == 0) {
      cancel(context);
      return;
    }
    if (!manager.areNotificationsEnabled()) return;
    // The channel is created only when absent, so changes the user makes to it later are not
    // overwritten.
    if (manager.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription("Missed Ralraren calls and unread count");
      channel.setShowBadge(true);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      channel.setSound(
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      manager.createNotificationChannel(channel);
    }
    // SINGLE_TOP lets a running MainActivity receive the "missed-calls" action instead of starting
    // another copy. NEW_TASK is needed when starting an activity from a non-activity context.
    Intent open = new Intent(context, MainActivity.class)
        .setAction("missed-calls")
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pendingOpen = PendingIntent.getActivity(
        context, NOTICE, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Title for 1 is "Missed Ralraren call", for 3 it is "3 missed Ralraren calls".
    // setOnlyAlertOnce keeps count updates from sounding again, and the public version hides the
    // count on a locked screen.
    Notification notice = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_phone)
        .setContentTitle(count == 1 ? "Missed Ralraren call" : count + " missed Ralraren calls")
        .setContentText("Tap to view missed calls")
        .setNumber(count)
        .setContentIntent(pendingOpen)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setCategory(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Notification.CATEGORY_MISSED_CALL : Notification.CATEGORY_EVENT)
        .setPublicVersion(new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_phone)
            .setContentTitle("Ralraren VoIP")
            .setContentText("Missed call")
            .build())
        .build();
    // A refused post is logged and swallowed, and the stored history stays as it was.
    try {
      manager.notify(NOTICE, notice);
    } catch (SecurityException | IllegalArgumentException notificationUnavailable) {
      CallDiagnostics.record(context, "Missed-call notification unavailable; history retained");
    }
  }
}
