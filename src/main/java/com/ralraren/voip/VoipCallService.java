package com.ralraren.voip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: to be written (issue 6). */
public final class VoipCallService extends Service {
    static void refreshExisting() {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
