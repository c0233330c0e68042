/*
 * Keeps a short rolling log of call events in private shared preferences and turns it, with a
 * snapshot of device, engine, notification, lock, audio and process-exit state, into a text
 * report. record is called from the call path and swallows its own failures; report reads the same
 * preference key, and show presents the report in a dialog whose copy button puts it on the
 * clipboard.
 */
package com.ralraren.voip;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Local call diagnostics that the user can view and copy. */
final class CallDiagnostics {
  /**
   * Preference file shared by record and report; both use its "events" key, holding newline-joined
   * lines.
   */
  private static final String PREF = "bvx_call_diagnostics";

  /**
   * Synchronized so two threads cannot both read the old log and lose one another's line in the
   * read-modify-write; only the time of day is stored with each event.
   */
  static synchronized void record(Context context, String message) {
    try {
      SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
      String stamp = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
      List<String> lines =
          new ArrayList<>(
              java.util.Arrays.asList(prefs.getString("events", "").split("\n")));
      // An empty log splits into a single empty string, which is dropped here so the first event
      // is not preceded by a blank line.
      lines.removeIf(String::isEmpty);
      // The loop below keeps the newest 60 lines: with 60 stored, adding a 61st removes the
      // oldest.
      lines.add(stamp + " " + message);
      while (lines.size() > 60) lines.remove(0);
      // apply writes asynchronously, so recording does not block the calling thread on disk.
      prefs
          .edit()
          .putString(
              "events", String.join("\n", lines))
          .apply();
    } catch (RuntimeException ignored) {
      // Diagnostics must never affect the call path.
    }
  }

  /**
   * Each section is appended on its own, and sections that depend on an optional service or API
   * level are skipped or caught, so a partial report still comes back.
   */
  static String report(Context context) {
    StringBuilder out = new StringBuilder();
    out.append("Ralraren call diagnostic report\n");
    // A failed package lookup only drops the App line.
    try {
      out.append("App: ")
          .append(
              context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
          .append('\n');
    } catch (Exception ignored) {
    }
    out.append("Device: ")
        .append(Build.MANUFACTURER)
        .append(' ')
        .append(Build.MODEL)
        .append("; Android ")
        .append(Build.VERSION.RELEASE)
        .append("; API ")
        .append(Build.VERSION.SDK_INT)
        .append('\n');
    VoipEngine engine = ((VoipApp) context.getApplicationContext()).engine();
    out.append("SIP engine started: ")
        .append(engine.started())
        .append("; ready: ")
        .append(engine.ready())
        .append("; calls: ")
        .append(engine.calls().size())
        .append('\n');
    out.append("Android call admission: ")
        .append(VoipConnectionService.admission(context))
        .append('\n');
    out.append("Own Telecom records: ").append(VoipConnectionService.connectionCount()).append('\n');
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel =
        manager == null ? null : manager.getNotificationChannel(CallAlerts.INCOMING);
    out.append("Notifications: ")
        .append(manager != null && manager.areNotificationsEnabled())
        .append("; full-screen: ")
        .append(CallReadiness.fullScreenAllowed(context))
        .append("; channel importance: ")
        .append(channel == null ? "missing" : channel.getImportance())
        .append("; ringtone: ")
        .append(channel != null && channel.getSound() != null)
        .append('\n');
    KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
    PowerManager power = context.getSystemService(PowerManager.class);
    out.append("Locked: ")
        .append(keyguard != null && keyguard.isKeyguardLocked())
        .append("; screen interactive: ")
        .append(power != null && power.isInteractive())
        .append('\n');
    android.media.AudioManager audio = context.getSystemService(android.media.AudioManager.class);
    if (audio != null) {
      // Audio mode, ringer mode and later the interruption filter are printed as raw integer
      // constants from AudioManager and NotificationManager.
      out.append("Audio mode: ")
          .append(audio.getMode())
          .append("; ringer mode: ")
          .append(audio.getRingerMode())
          .append("; ring volume: ")
          .append(audio.getStreamVolume(android.media.AudioManager.STREAM_RING))
          .append('\n');
    }
    if (manager != null) {
      out.append("DND filter: ").append(manager.getCurrentInterruptionFilter()).append('\n');
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        android.app.ActivityManager activityManager =
            context.getSystemService(android.app.ActivityManager.class);
        if (activityManager != null) {
          // Asks for at most two recent exit records for any process of this package, since pid 0
          // matches all; a failure here drops only these lines.
          for (android.app.ApplicationExitInfo exit :
              activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 2))
            out.append("Previous process exit: reason=")
                .append(exit.getReason())
                .append("; status=")
                .append(exit.getStatus())
                .append('\n');
        }
      } catch (RuntimeException ignored) {
      }
    }
    // When no event was ever recorded, the default text stands in place of the log.
    out.append("\nRecent local events (phone time):\n")
        .append(
            context
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString("events", "No events recorded"));
    return out.toString();
  }

  static void show(android.app.Activity activity) {
    // The report is built once, so the copied text matches exactly what the dialog shows.
    String reportText = report(activity);
    TextView textView = new TextView(activity);
    textView.setText(reportText);
    textView.setTextIsSelectable(true);
    textView.setTextSize(12);
    textView.setPadding(24, 20, 24, 20);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(textView);
    new AlertDialog.Builder(activity)
        .setTitle("Call diagnostic report")
        .setView(scroll)
        .setNegativeButton("Close", null)
        .setPositiveButton(
            "Copy report",
            (dialog, which) -> {
              ClipboardManager clipboard =
                  activity.getSystemService(ClipboardManager.class);
              // Without a clipboard service the button just closes the dialog, with no toast.
              if (clipboard != null) {
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("Ralraren call diagnostics", reportText));
                Toast.makeText(
                        activity,
                        "Report copied. Paste it into your support chat.",
                        Toast.LENGTH_LONG)
                    .show();
              }
            })
        .show();
  }

  private CallDiagnostics() {}
}
