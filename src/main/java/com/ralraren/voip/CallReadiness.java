/*
 * Checks whether the device can alert for and carry calls, and builds the text shown before asking
 * for permissions. missingPermissions gives the runtime permissions still to request. issues
 * gathers readable problems from the microphone, notification channel, full-screen permission,
 * ringer mode, ring volume and Do Not Disturb, and ready is true only when that list is empty.
 * Every call reads live system state, so results can change between calls.
 */
package com.ralraren.voip;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

final class CallReadiness {

  static final String SEEN = "call_alert_setup_seen_v3";
  static final String COMPLETE = "call_alert_setup_complete_v3";

  private CallReadiness() {}

  static boolean granted(Context context, String permission) {
    return context.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Notification permission is requested at runtime only from Android 13, so earlier versions list
   * at most the microphone. The result is an empty array when everything is granted.
   */
  static String[] missingPermissions(Context context) {
    List<String> missing = new ArrayList<>();
    if (!granted(context, Manifest.permission.RECORD_AUDIO)) {
      missing.add(Manifest.permission.RECORD_AUDIO);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && !granted(context, Manifest.permission.POST_NOTIFICATIONS)) {
      missing.add(Manifest.permission.POST_NOTIFICATIONS);
    }
    return missing.toArray(new String[0]);
  }

  /**
   * Matches either manufacturer or brand, ignoring case, so sub-brand devices also get the extra
   * lock-screen instructions.
   */
  static boolean isXiaomi() {
    return xiaomiBrand(Build.MANUFACTURER) || xiaomiBrand(Build.BRAND);
  }

  private static boolean xiaomiBrand(String value) {
    return "xiaomi".equalsIgnoreCase(value) || "redmi".equalsIgnoreCase(value)
        || "poco".equalsIgnoreCase(value);
  }

  /**
   * Paragraphs are separated by blank lines. The Bluetooth paragraph appears only from Android 12,
   * and the device-specific paragraph appears only on matching brands.
   */
  static String permissionExplanation() {
    StringBuilder plain = new StringBuilder()
        .append("Microphone: needed to speak on calls. If denied, you cannot make or answer voice calls.\n\n")
        .append("Notifications: needed for incoming-call alerts and controls. If denied, ringing and call alerts may be blocked.\n\n")
        .append("Full-screen calls: lets the incoming-call screen appear over the lock screen. If denied, you may only see a notification.\n\n");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      plain.append("Bluetooth (optional): requested only when you select Enable Bluetooth headsets in Audio. If denied, use the phone earpiece or speaker.\n\n");
    }
    if (isXiaomi()) {
      plain.append("Show on Lock screen and Open new windows while running in the background: ")
          .append("allow both on the Xiaomi page. If denied, calls may ring without showing ")
          .append("the incoming-call screen. Home screen shortcuts is optional and does not ")
          .append("affect incoming calls.\n\n");
    }
    plain.append("One setup flow requests the missing calling permissions, then opens any ")
        .append("remaining full-screen and phone-specific settings. Android decides how many ")
        .append("approval dialogs appear. Already allowed runtime permissions are skipped.");
    return plain.toString();
  }

  /**
   * Before Android 14 this always returns true, with no grant checked. From Android 14 a missing
   * NotificationManager counts as not allowed.
   */
  static boolean fullScreenAllowed(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        || (manager != null && manager.canUseFullScreenIntent());
  }

  static List<String> issues(Context context) {
    List<String> found = new ArrayList<>();
    if (!granted(context, Manifest.permission.RECORD_AUDIO)) {
      found.add("Microphone access is off");
    }
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Returns after the microphone check, so full-screen, ringer, volume and Do Not Disturb checks
    // are skipped in this case.
    if (manager == null) {
      found.add("Notification settings are unavailable");
      return found;
    }
    if (!manager.areNotificationsEnabled()) {
      found.add("App notifications are off");
    }
    NotificationChannel channel =
        manager.getNotificationChannel(CallAlerts.INCOMING);
    if (channel == null) {
      found.add("Incoming-call notification channel needs setup");
    } else {
      // IMPORTANCE_NONE means the channel is blocked, and anything below HIGH shows no pop-up. The
      // two messages are exclusive, so at most one appears.
      if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
        found.add("Incoming-call notifications are blocked");
      } else if (channel.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
        found.add("Incoming-call pop-up alerts are off");
      }
      // A null channel sound means the channel plays nothing when it rings.
      if (channel.getSound() == null) {
        found.add("Incoming-call ringtone is set to silent");
      }
    }
    if (!fullScreenAllowed(context)) {
      found.add("Full-screen incoming calls are not allowed");
    }
    AudioManager audio = context.getSystemService(AudioManager.class);
    if (audio != null) {
      if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
        found.add("Phone is in silent mode");
      } else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
        found.add("Phone is in vibrate mode");
      }
      // Checked separately from ringer mode, so a silent phone with zero volume reports both
      // problems.
      if (audio.getStreamVolume(AudioManager.STREAM_RING) == 0) {
        found.add("Ringtone volume is zero");
      }
    }
    int filter = manager.getCurrentInterruptionFilter();
    // UNKNOWN is treated like ALL, so only an active filter such as priority-only, alarms-only or
    // total silence is reported.
    if (filter != NotificationManager.INTERRUPTION_FILTER_ALL
        && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
      found.add("Do Not Disturb may silence calls");
    }
    return found;
  }

  /**
   * Runs every check again on each call, with no caching.
   */
  static boolean ready(Context context) {
    return issues(context).isEmpty();
  }
}
