/*
 * Plays the default ringtone in a loop and a repeating vibration until stop(), chosen by ringer
 * mode: normal mode gets both, vibrate mode only vibration, silent neither. The active flag lets
 * start() run only once until stop() clears it, and stop() releases whatever start() managed to
 * set up.
 */
package com.ralraren.voip;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Ringtone and vibration cue for an incoming call, following the ringer mode. */
final class IncomingCallAlert {
    private final Context app;
    private MediaPlayer player;
    private Vibrator vibrator;
    private boolean active;

    /**
     * Keeps the application context, so holding this object does not hold an activity.
     */
    IncomingCallAlert(Context context) { app = context.getApplicationContext(); }

    void start() {
        if (active) return;
        active = true;
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A missing AudioManager is treated as normal ringer mode.
        int mode = audio == null ? AudioManager.RINGER_MODE_NORMAL : audio.getRingerMode();
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (sound != null) {
                    player = new MediaPlayer();
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    player.setDataSource(app, sound); player.setLooping(true); player.prepare();
                    player.start();
                }
            } catch (Exception ignored) {
                // Any failure while preparing the sound releases the half-built player; vibration
                // is still tried below.
                if (player != null) { try { player.release(); } catch (Exception ignored2) {} player = null; }
            }
        }
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            try {
                vibrator = app.getSystemService(Vibrator.class);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Pattern 0, 650, 450 with repeat index 0: no delay, 650 ms on, 450 ms off,
                    // looping from the start until cancelled.
                    vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 650, 450}, 0));
                }
            } catch (SecurityException ignored) {}
        }
    }

    void stop() {
        // If start() never ran or failed, player and vibrator are null and nothing else happens.
        active = false;
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
            vibrator = null;
        }
    }

    boolean isActive() { return active; }
}
