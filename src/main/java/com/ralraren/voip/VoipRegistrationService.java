package com.ralraren.voip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: to be written (issue 6). */
public final class VoipRegistrationService extends Service {
    static void stop(Context context) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
