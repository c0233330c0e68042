package com.ralraren.voip;

import android.app.Application;

/** Holds the VoIP engine for the lifetime of the app process. */
public final class VoipApp extends Application {
    private VoipEngine engine;

    @Override public void onCreate() {
        super.onCreate();
        // Alerts from a previous process are cancelled before the channels are ensured and the
        // engine is built.
        CallAlerts.cancelAll(this);
        CallAlerts.ensureChannels(this);
        engine = new VoipEngine(this);
        CallDiagnostics.record(this, "App process started");
    }

    /**
     * This is the engine created in onCreate and shared by every activity in the process.
     */
    public VoipEngine engine() {
        return engine;
    }
}
