package com.ralraren.voip;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.List;

import org.linphone.core.Call;

/** The "Calls in progress" foreground service, so a call keeps running with the app in the background. */
public final class VoipCallService extends Service {
    private static final int ID = 4023;
    // The running instance, so engine changes can re-post its notification.
    private static VoipCallService running;

    /** Called on every engine change, also when no service runs, which is then a no-op. */
    static void refreshExisting() { if (running != null) running.refresh(); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        refresh();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    private void refresh() {
        VoipEngine engine = ((VoipApp) getApplication()).engine();
        List<Call> calls = engine.calls();
        if (calls.isEmpty()) {
            running = null;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        Call call = engine.primary();
        String id = VoipEngine.id(call);
        Notification notification = new Notification.Builder(this, CallAlerts.ONGOING)
            .setSmallIcon(R.drawable.ic_phone)
            .setContentTitle("Ralraren call in progress")
            .setContentText(calls.size() == 1 ? VoipEngine.peer(call) : calls.size() + " calls")
            .setContentIntent(CallAlerts.callAction(this, "open", id, true))
            .addAction(new Notification.Action.Builder(null, "End", CallAlerts.callAction(this, "end", id, false)).build())
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .build();
        // Re-posting through startForeground updates the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        else startForeground(ID, notification);
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
