package com.ralraren.voip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.linphone.core.Call;

/**
 * Self-managed Android Telecom integration, so the system knows about the app's calls (audio focus,
 * other calling apps, wearables). The app rings on its own whatever Telecom decides.
 */
public final class VoipConnectionService extends ConnectionService {
    // Telecom may build a new service object for each request, so the records are static, by call id.
    private static final Map<String, Record> connections = new HashMap<>();
    private static Context app;
    // One ringtone for the process, owned by the first call that started it.
    private static IncomingCallAlert ringer;
    private static String ringingId;

    private static PhoneAccountHandle handle(Context context) {
        return new PhoneAccountHandle(new ComponentName(context, VoipConnectionService.class), "ralraren");
    }

    private static VoipEngine engine(Context context) { return ((VoipApp) context.getApplicationContext()).engine(); }

    private static Uri address(Call call) { return Uri.fromParts(PhoneAccount.SCHEME_SIP, VoipEngine.peer(call), null); }

    static void register(Context context) {
        // Kept for sync(), which the engine calls without a context.
        app = context.getApplicationContext();
        try {
            context.getSystemService(TelecomManager.class).registerPhoneAccount(
                PhoneAccount.builder(handle(context), "Ralraren VoIP")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setSupportedUriSchemes(Collections.singletonList(PhoneAccount.SCHEME_SIP)).build());
        } catch (RuntimeException e) {
            CallDiagnostics.record(context, "Phone account not registered: " + e.getClass().getSimpleName());
        }
    }

    static void incoming(Context context, Call call) {
        String id = VoipEngine.id(call);
        try {
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            if (telecom.isIncomingCallPermitted(handle(context))) {
                Bundle extras = new Bundle();
                extras.putString("call_id", id);
                telecom.addNewIncomingCall(handle(context), extras);
            } else CallDiagnostics.record(context, "Telecom did not permit the incoming call");
        } catch (RuntimeException e) {
            CallDiagnostics.record(context, "Telecom refused the incoming call: " + e.getClass().getSimpleName());
        }
        CallAlerts.showIncoming(context, call);
        // Only a first call rings; a call waiting behind a live one gets the short alert alone.
        if (engine(context).calls().size() > 1) return;
        ringer = new IncomingCallAlert(context);
        ringingId = id;
        ringer.start();
    }

    static void outgoing(Context context, Call call) {
        try {
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            if (!telecom.isOutgoingCallPermitted(handle(context))) {
                CallDiagnostics.record(context, "Telecom did not permit the outgoing call");
                return;
            }
            Bundle callExtras = new Bundle();
            callExtras.putString("call_id", VoipEngine.id(call));
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(context));
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
            telecom.placeCall(address(call), extras);
        } catch (RuntimeException e) {
            CallDiagnostics.record(context, "Telecom refused the outgoing call: " + e.getClass().getSimpleName());
        }
    }

    static void sync(Call call, Call.State state) {
        String id = VoipEngine.id(call);
        if (!CallAlerts.isIncoming(state)) stopRinging(id);
        Record connection = connections.get(id);
        if (connection != null) connection.follow(state);
        // The foreground service keeps the process and microphone while a call is up in the background.
        if (state == Call.State.Connected || state == Call.State.StreamsRunning)
            app.startForegroundService(new Intent(app, VoipCallService.class));
    }

    static void reconcile(VoipEngine engine) {
        Set<String> live = new HashSet<>();
        for (Call call : engine.calls()) live.add(VoipEngine.id(call));
        for (String id : new HashSet<>(connections.keySet()))
            if (!live.contains(id)) drop(id, new DisconnectCause(DisconnectCause.LOCAL));
    }

    private static void drop(String id, DisconnectCause cause) {
        Record connection = connections.remove(id);
        connection.setDisconnected(cause);
        connection.destroy();
    }

    private static void stopRinging(String id) {
        if (ringer == null || !id.equals(ringingId)) return;
        ringer.stop();
        ringer = null;
        ringingId = null;
    }

    static String admission(Context context) {
        try {
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            PhoneAccountHandle handle = handle(context);
            return "account registered=" + (telecom.getPhoneAccount(handle) != null)
                + "; incoming=" + telecom.isIncomingCallPermitted(handle)
                + "; outgoing=" + telecom.isOutgoingCallPermitted(handle);
        } catch (RuntimeException e) {
            return "unavailable (" + e.getClass().getSimpleName() + ")";
        }
    }

    static int connectionCount() { return connections.size(); }

    @Override public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) { return track(request); }

    @Override public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) { return track(request); }

    private Connection track(ConnectionRequest request) {
        String id = request.getExtras().getString("call_id");
        Call call = engine(this).call(id);
        // Telecom creates the record after the call has started: it takes the call's state now, and a
        // call already gone is cancelled.
        if (call == null) return Connection.createCanceledConnection();
        Record connection = new Record(getApplicationContext(), id);
        connection.setAddress(address(call), TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(VoipEngine.peer(call), TelecomManager.PRESENTATION_ALLOWED);
        connections.put(id, connection);
        connection.follow(call.getState());
        return connection;
    }

    @Override public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        // The app's own alert is already up, so the call can still be answered.
        CallDiagnostics.record(this, "Telecom incoming connection failed");
    }

    @Override public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        CallDiagnostics.record(this, "Telecom outgoing connection failed");
        VoipEngine engine = engine(this);
        engine.end(request.getExtras().getString("call_id"));
        engine.fail("Android refused the call, usually because another phone call is in progress.");
    }

    /** Passes Telecom's requests (system UI, wearables, other calling apps) to the engine. */
    private static final class Record extends Connection {
        private final Context context;
        private final String id;

        Record(Context context, String id) {
            this.context = context;
            this.id = id;
            setAudioModeIsVoip(true);
            setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD);
        }

        void follow(Call.State state) {
            switch (state) {
                case IncomingReceived: case IncomingEarlyMedia: setRinging(); break;
                case OutgoingInit: case OutgoingProgress: case OutgoingRinging: case OutgoingEarlyMedia: setDialing(); break;
                case Connected: case StreamsRunning: setActive(); break;
                case Paused: case PausedByRemote: setOnHold(); break;
                case End: case Error: case Released:
                    drop(id, new DisconnectCause(state == Call.State.Error ? DisconnectCause.ERROR : DisconnectCause.OTHER));
                    break;
            }
        }

        @Override public void onAnswer() { engine(context).answer(id); }
        @Override public void onReject() { engine(context).decline(id); }
        @Override public void onDisconnect() { engine(context).end(id); }
        @Override public void onAbort() { engine(context).end(id); }
        @Override public void onHold() { hold(true); }
        @Override public void onUnhold() { hold(false); }
        @Override public void onShowIncomingCallUi() { CallAlerts.showIncoming(context, engine(context).call(id)); }
        @Override public void onSilence() { stopRinging(id); CallAlerts.silence(context, id); }

        private void hold(boolean pause) {
            VoipEngine engine = engine(context);
            Call call = engine.call(id);
            // holdOrResume toggles the primary call, so it runs only when this call is not already
            // where Telecom wants it.
            if (call == null || call != engine.primary() || (call.getState() == Call.State.Paused) == pause) return;
            try { engine.holdOrResume(); } catch (IllegalStateException e) { engine.fail(e.getMessage()); }
        }
    }
}
