/*
 * Keeps a foreground notification that shows the engine's current registration text and rebuilds
 * it each time the engine reports a change. onCreate subscribes the service to the application's
 * shared engine, onStartCommand posts the first notification, and onDestroy unsubscribes. The
 * static stop method lets other code end the service.
 */
package com.ralraren.voip;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * The "Background calling" foreground service: it keeps the process, and so the SIP registration,
 * alive in the background while signed in, and shows the registration state.
 */
public final class VoipRegistrationService extends Service implements VoipEngine.Observer {
    private static final int ID = 4024;

    static void stop(Context context) { context.stopService(new Intent(context, VoipRegistrationService.class)); }

    /**
     * The cast assumes the application object is a VoipApp. Every call reads the engine from it,
     * so the service holds no engine state of its own.
     */
    private VoipEngine engine() { return ((VoipApp) getApplication()).engine(); }

    @Override public void onCreate() {
        super.onCreate();
        engine().observe(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        changed();
        // START_STICKY asks Android to recreate the service if its process is killed. The new
        // instance then subscribes again in onCreate.
        return START_STICKY;
    }

    /**
     * Runs from onStartCommand and again from each engine notification. The text comes from
     * engine().registration at that moment, for example "Connecting" and then "Registered" after a
     * reconnect.
     */
    @Override public void changed() {
        Notification notification = new Notification.Builder(this, CallAlerts.AVAILABILITY)
            .setSmallIcon(R.drawable.ic_phone)
            .setContentTitle("Ralraren background calling")
            .setContentText(engine().registration)
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .build();
        // Re-posting through startForeground updates the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        else startForeground(ID, notification);
    }

    @Override public void onDestroy() {
        // Unsubscribing before super.onDestroy stops the engine from calling changed on a service
        // that is being torn down.
        engine().unobserve(this);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
