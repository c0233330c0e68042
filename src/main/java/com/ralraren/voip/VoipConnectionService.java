package com.ralraren.voip;

import android.content.Context;
import android.telecom.ConnectionService;
import org.linphone.core.Call;

/** SKELETON: to be written (issue 6). */
public final class VoipConnectionService extends ConnectionService {
    static void register(Context context) {}
    static void incoming(Context context, Call call) {}
    static void outgoing(Context context, Call call) {}
    static void sync(Call call, Call.State state) {}
    static void reconcile(VoipEngine engine) {}
    static String admission(Context context) { return ""; }
    static int connectionCount() { return 0; }
}
