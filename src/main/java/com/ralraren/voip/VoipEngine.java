/*
 * Runs one native Linphone SIP core for the process and turns its callbacks into the state the UI
 * reads. start() validates and stores the session, builds and configures the core, then registers
 * one TLS account. After that, the core listener updates the status strings and the per-call id
 * sets, and every change is pushed to observers through changed(). User actions check guard
 * predicates first. Operations that need the active call on hold go through afterPause, which
 * stores the call and a follow-up action; the action is posted once that call reports Paused. Most
 * public methods assert the main thread, where the delayed watchdogs also run.
 */
package com.ralraren.voip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallListenerStub;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.Conference;
import org.linphone.core.ConferenceParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ErrorInfo;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.linphone.core.PayloadType;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

/**
 * Owns the single native Linphone Core for the process.  SIP credentials only
 * enter the native library through AuthInfo and are not logged or kept in
 * the native config file.
 */
public final class VoipEngine {
    private final VoipApp app;
    /**
     * Bound to the main looper, so hold follow-ups and the delayed watchdogs run on the thread
     * that assertMain requires.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Observer> observers = new ArrayList<>();
    /**
     * Ids of calls already handed to the connection service; Set.add returning false keeps a
     * repeated Incoming or Outgoing state from announcing the same call twice.
     */
    private final Set<String> announced = new HashSet<>();
    /**
     * Ids already written to call history; history() is called on End/Error and again on Released,
     * and this set keeps it to one entry per call.
     */
    private final Set<String> logged = new HashSet<>();
    /**
     * Ids of calls that reached Connected or StreamsRunning, passed to CallHistory to tell
     * answered calls from unanswered ones; each id is dropped on Released.
     */
    private final Set<String> answeredCalls = new HashSet<>();
    /**
     * Ids of incoming calls the user declined or ended before answering, used alongside
     * answeredCalls when classifying history entries.
     */
    private final Set<String> declinedCalls = new HashSet<>();

    private JSONObject session;
    private Core core;
    private Account account;
    /**
     * The call being paused by afterPause and the action to run once it reports Paused; both are
     * cleared together on confirmation, call end, watchdog timeout or stop().
     */
    private Call pendingHold;
    private Runnable afterHold;
    /**
     * Source and optional consultation leg of the transfer in flight; a non-null transferSource
     * makes controlsBusy() true and is the only call transferListener reacts to.
     */
    private Call transferSource;
    private Call transferConsult;
    /**
     * Conference created by conference(); dropped when it terminates, when fewer than two legs
     * remain, or on split.
     */
    private Conference conference;
    private boolean lowData;
    private boolean visible;
    /**
     * True from any connect or refresh attempt until a registration callback reports Ok; ready()
     * refuses dialling while it is set.
     */
    private boolean registrationPending;

    /**
     * Human-readable status strings read directly by observers after each changed().
     */
    public String registration = "Not connected";
    public String message = "";
    public String lastError = "";

    /**
     * Added to every call in onCallCreated. A transfer counts as confirmed when the target side
     * reaches Connected or StreamsRunning; only then are both local legs ended. On Error the state
     * is cleared and both legs are left running.
     */
    private final CallListenerStub transferListener = new CallListenerStub() {
        @Override public void onTransferStateChanged(Call call, Call.State state) {
            if (call != transferSource) return;
            CallDiagnostics.record(app, "Transfer target state: " + state);
            if (state == Call.State.Connected || state == Call.State.StreamsRunning) {
                // Copies are taken and the fields cleared before terminating, so controlsBusy() is
                // already false when the legs start ending.
                Call source = transferSource;
                Call consult = transferConsult;
                transferSource = null;
                transferConsult = null;
                message = "Transfer confirmed";
                source.terminate();
                if (consult != null) consult.terminate();
                changed();
            } else if (state == Call.State.Error) {
                transferSource = null;
                transferConsult = null;
                fail("Transfer failed; your calls have been retained.");
            }
        }
    };

    private final CoreListenerStub listener = new CoreListenerStub() {
        @Override public void onAccountRegistrationStateChanged(Core c, Account a, RegistrationState s, String msg) {
            // Ignores callbacks from a core that has been replaced, and from other accounts; while
            // account is still null during start(), any account passes.
            if (c != core || (account != null && a != account)) return;
            CallDiagnostics.record(app, "Registration state: " + s);
            // Only Ok clears the pending flag; Progress, Failed and every other state keep ready()
            // false.
            registrationPending = s != RegistrationState.Ok;
            // No network outranks the registration state, so an Ok registration with the network
            // down still shows "No network".
            registration = !c.isNetworkReachable() ? "No network"
                : s == RegistrationState.Ok ? "Registered"
                : s == RegistrationState.Progress ? "Connecting"
                : s == RegistrationState.Failed ? "Registration failed" : "Not connected";
            if (s == RegistrationState.Failed)
                lastError = "Registration failed. Check the account's provisioning and network connection.";
            changed();
        }

        @Override public void onNetworkReachable(Core c, boolean reachable) {
            if (c != core) return;
            // Any reachability change counts as pending until a later registration callback
            // reports Ok.
            registrationPending = true;
            CallDiagnostics.record(app, "Network reachable: " + reachable);
            registration = reachable ? "Connecting" : "No network";
            changed();
        }

        @Override public void onCallCreated(Core c, Call call) {
            // Assigns the call its UUID at creation, so every later callback and id set uses the
            // same key.
            id(call);
            call.addListener(transferListener);
        }

        @Override public void onCallStateChanged(Core c, Call call, Call.State s, String message) {
            CallDiagnostics.record(app, "SIP call state: " + s);
            if (s == Call.State.IncomingReceived || s == Call.State.IncomingEarlyMedia) {
                // calls() already includes this incoming call, so a size above two means two other
                // legs are live; for example one active and one held plus the new call gives 3,
                // and the new call is declined as Busy.
                if (calls().size() > 2) {
                    call.decline(Reason.Busy);
                    return;
                }
                lastError = "";
                VoipEngine.this.message = "";
                // IncomingReceived followed by IncomingEarlyMedia would announce twice without the
                // set check.
                if (announced.add(id(call))) VoipConnectionService.incoming(app, call);
            } else if (s == Call.State.OutgoingProgress || s == Call.State.OutgoingInit) {
                lastError = "";
                VoipEngine.this.message = "";
                if (announced.add(id(call))) VoipConnectionService.outgoing(app, call);
            }
            if (s == Call.State.Connected || s == Call.State.StreamsRunning) {
                answeredCalls.add(id(call));
            }
            // Released is the final state: history is written again, which does nothing if
            // End/Error already logged it, and the id is then removed from the classification
            // sets.
            if (s == Call.State.Released) {
                history(call);
                answeredCalls.remove(id(call));
                declinedCalls.remove(id(call));
            }
            VoipConnectionService.sync(call, s);
            // Hold confirmation for afterPause. The follow-up is posted rather than run inline, so
            // it starts after this callback and the listener's later steps have finished.
            if (s == Call.State.Paused && call == pendingHold && afterHold != null) {
                Runnable next = afterHold;
                pendingHold = null;
                afterHold = null;
                main.post(next);
            }
            if (s == Call.State.End || s == Call.State.Error) {
                // The protocol code is logged as 0 when the call has no ErrorInfo.
                ErrorInfo error = call.getErrorInfo();
                CallDiagnostics.record(app, "Call ended; reason=" + call.getReason()
                    + "; protocol=" + (error == null ? 0 : error.getProtocolCode()));
                history(call);
                // A call ending mid-hold or mid-transfer cancels that pending operation, so
                // controlsBusy() cannot stay stuck on a dead call.
                if (call == pendingHold) { pendingHold = null; afterHold = null; }
                if (call == transferSource || call == transferConsult) {
                    transferSource = null;
                    transferConsult = null;
                }
                if (s == Call.State.Error) {
                    // calls() filters out calls in End, Released and Error, so the second sentence
                    // appears only when another live leg remains.
                    lastError = "Call not completed (" + call.getReason().toString()
                        + ")." + (calls().isEmpty() ? "" : " Your other call remains available.");
                }
                // One remaining leg cannot form a conference, so the reference is dropped.
                if (calls().size() < 2) conference = null;
            }
            if (s == Call.State.Connected || s == Call.State.StreamsRunning) {
                lastError = "";
            }
            CallAlerts.stateChanged(app, call, s);
            changed();
        }

        @Override public void onConferenceStateChanged(Core c, Conference conf, Conference.State s) {
            // Reacts only to the conference this engine created.
            if (conf == conference && s == Conference.State.Created) {
                message = "Conference connected";
            }
            if (conf == conference && (s == Conference.State.Terminated
                    || s == Conference.State.Deleted)) {
                conference = null;
            }
            changed();
        }

        // Device list changes notify observers so audio route pickers can refresh.
        @Override public void onAudioDevicesListUpdated(Core c) { changed(); }
    };

    public VoipEngine(VoipApp app) {
        this.app = app;
        // The stored low-data choice is read once here; configureAudio applies it when start()
        // builds the core.
        lowData = app.getSharedPreferences("bvx_preferences", Context.MODE_PRIVATE)
            .getBoolean("low_data", false);
    }

    /**
     * Adding the same observer twice is ignored, so it is notified once per change.
     */
    public void observe(Observer observer) { if (!observers.contains(observer)) observers.add(observer); }
    public void unobserve(Observer observer) { observers.remove(observer); }
    public JSONObject session() { return session; }
    /**
     * Dialling needs all of these: a started core, a reachable network, no pending attempt, and
     * the account registered as Ok.
     */
    public boolean ready() { return core != null && core.isNetworkReachable() && !registrationPending && account != null && account.getState() == RegistrationState.Ok; }
    public boolean started() { return core != null; }
    public boolean hasCalls() { return core != null && core.getCallsNb() > 0; }
    public boolean lowData() { return lowData; }
    /**
     * Reads the extension from the session's "phone" object; returns an empty string before any
     * session exists.
     */
    public String extension() { return session == null ? "" : session.optJSONObject("phone").optString("extension"); }
    public String displayName() { return session == null ? "" : session.optJSONObject("identity").optString("display_name", "HarbourPhone user"); }
    public Core core() { return core; }
    Context context() { return app; }

    /**
     * Passes foreground and background to the core. On a background-to-foreground switch with no
     * calls and no registration already in progress, it forces a register refresh, or shows "No
     * network" when unreachable. visible is updated even before the core exists.
     */
    public void setVisible(boolean foreground) {
        assertMain();
        boolean returningToForeground = foreground && !visible;
        visible = foreground;
        if (core == null) return;
        try {
            if (foreground) core.enterForeground();
            else core.enterBackground();
            if (returningToForeground && !hasCalls() && account != null
                    && account.getState() != RegistrationState.Progress) {
                if (core.isNetworkReachable()) {
                    registrationPending = true;
                    registration = "Checking connection";
                    core.refreshRegisters();
                } else {
                    registrationPending = true;
                    registration = "No network";
                }
                changed();
            }
        } catch (RuntimeException e) {
            // Native errors during the switch become a user message instead of propagating to the
            // caller.
            fail("The phone connection could not refresh. Use Account > Reconnect securely.");
        }
    }

    /**
     * Forces a fresh registration by turning the core's network reachability off and back on; it
     * needs a started account and no calls.
     */
    public void reconnect() {
        assertMain();
        if (hasCalls()) throw new IllegalStateException("Reconnect after your current calls have ended.");
        if (core == null || account == null) {
            throw new IllegalStateException("Open your saved account before reconnecting.");
        }
        VoipConnectionService.reconcile(this);
        CallDiagnostics.record(app, "Manual reconnect requested");
        registrationPending = true;
        registration = "Connecting";
        lastError = "";
        message = "";
        core.setNetworkReachable(false);
        core.setNetworkReachable(true);
        changed();
    }

    /**
     * Order matters here. Calls block the switch, the new provisioning is validated before the old
     * core is stopped, and the session is saved before any native setup begins. If setup throws,
     * the catch tears down the new core, keeps the saved session, and rethrows to the caller.
     */
    public void start(JSONObject secureSession) throws Exception {
        assertMain();
        if (hasCalls()) throw new IllegalStateException("Finish the current call before changing accounts.");
        AccountApi.validate(secureSession.optJSONObject("phone"));
        // The hasCalls check above guarantees that stop() runs fully instead of returning early.
        stop();
        session = secureSession;
        // Persist only after API provisioning has been validated.
        new SecureSession(app).save(secureSession);
        CallHistory.notifyUnread(app, session);
        JSONObject phone = secureSession.getJSONObject("phone");
        try {
            Factory factory = Factory.instance();
            factory.setDebugMode(false, "HarbourPhone");
            // The core is created with null config paths.
            core = factory.createCore(null, null, app);
            // Keep authentication material out of the persisted native config.
            core.getConfig().setInt("sip", "store_auth_info", 0);
            core.getConfig().setString("misc", "conference_type", "local");
            core.setUserAgent("HarbourPhone", BuildConfig.VERSION_NAME);
            core.setNativeRingingEnabled(true);
            // The core plays no ringtone or vibration of its own; incoming
            // alerts are raised by the app.
            core.getConfig().setInt("sound", "disable_ringing", 1);
            core.setRing(null);
            core.setVibrationOnIncomingCallEnabled(false);
            // setIncTimeout(125) limits how long an unanswered incoming call rings; the core ends
            // it when this runs out.
            core.setIncTimeout(125);
            core.setAutoIterateEnabled(true);
            core.setKeepAliveEnabled(true);
            core.setPushNotificationEnabled(false);
            // Server certificate and common-name checks apply to the TLS signalling route set up
            // below.
            core.verifyServerCertificates(true);
            core.verifyServerCn(true);
            // The phone stack is SRTP-only; video is not owned by this engine.
            core.setMediaEncryption(MediaEncryption.SRTP);
            core.setMediaEncryptionMandatory(true);
            core.setVideoCaptureEnabled(false);
            core.setVideoDisplayEnabled(false);
            core.setEchoCancellationEnabled(true);
            core.setAudioAdaptiveJittcompEnabled(true);
            core.setAdaptiveRateControlEnabled(true);
            core.setAdaptiveRateAlgorithm("advanced");
            // The limit of two calls matches the two-leg checks in dial() and on incoming calls.
            core.setMaxCalls(2);
            core.setUseRfc2833ForDtmf(true);
            core.setUseInfoForDtmf(false);
            core.addListener(listener);
            // A nonzero return from core.start() is turned into an exception so the catch below
            // tears the core down.
            if (core.start() != 0) throw new IllegalStateException("The native calling engine could not start.");
            configureAudio();

            String server = phone.getString("server");
            String username = phone.getString("username");
            // The password from the session is handed to the native core only through this
            // AuthInfo.
            AuthInfo auth = factory.createAuthInfo(username, null,
                phone.getString("password"), null, null, server);
            core.addAuthInfo(auth);
            AccountParams params = core.createAccountParams();
            // The identity is sip:username@server, with the session's display name attached.
            Address identity = factory.createAddress("sip:" + username + "@" + server);
            identity.setDisplayName(displayName());
            if (params.setIdentityAddress(identity) != 0) {
                throw new IllegalStateException("The account identity could not be configured.");
            }
            // Port 5061 with TLS transport is used as both the server address and the only route,
            // so registration and calls are signalled over TLS.
            Address route = factory.createAddress("sip:" + server + ":5061;transport=tls");
            route.setTransport(TransportType.Tls);
            if (params.setServerAddress(route) != 0 || params.setRoutesAddresses(new Address[]{route}) != 0) {
                throw new IllegalStateException("The secure phone route could not be configured.");
            }
            params.setRegisterEnabled(true);
            // Registration lifetime passed to the account params; the core renews it while the
            // account stays registered.
            params.setExpires(600);
            // Push wake-ups are not used by this account.
            params.setPushNotificationAllowed(false);
            params.setRemotePushNotificationAllowed(false);
            account = core.createAccount(params);
            core.addAccount(account);
            core.setDefaultAccount(account);
            // Stays "Connecting" and pending until the registration callback reports Ok.
            registration = "Connecting";
            registrationPending = true;
            lastError = "";
            message = "";
            VoipConnectionService.register(app);
            changed();
        } catch (Exception e) {
            // Tear native state down; the persisted session is kept.
            stop();
            registration = "Not connected";
            changed();
            throw e;
        }
    }

    // Enables only the preferred audio codecs, offered in preference order,
    // and disables every other one. The low-data profile keeps the same
    // codecs but lowers the Opus bitrate and lengthens packetization.
    private void configureAudio() {
        if (core == null) return;
        List<PayloadType> enabled = new ArrayList<>();
        // The outer loop walks this list, so the enabled list and the resulting offer follow this
        // order: Opus first, telephone-event last.
        List<String> preferred = Arrays.asList("opus", "g722", "pcma", "pcmu", "telephone-event");
        PayloadType[] payloads = core.getAudioPayloadTypes();
        for (String codec : preferred) {
            for (PayloadType payload : payloads) {
                // The match ignores case, and every payload with a matching MIME type is enabled
                // and added, including several clock rates of one codec.
                if (codec.equalsIgnoreCase(payload.getMimeType())) {
                    payload.enable(true);
                    if (codec.equals("opus")) {
                        // For example, the normal profile offers Opus at 24 kbit/s and caps
                        // incoming audio at 32000 b/s; low data uses 16 kbit/s and 20000 b/s.
                        payload.setNormalBitrate(lowData ? 16 : 24);
                        payload.setRecvFmtp("useinbandfec=1;stereo=0;sprop-stereo=0;maxaveragebitrate=" + (lowData ? 20000 : 32000));
                    }
                    enabled.add(payload);
                }
            }
        }
        // Second pass: anything whose lowercased MIME type is not in the preferred list is
        // disabled.
        for (PayloadType payload : payloads) {
            if (!preferred.contains(payload.getMimeType().toLowerCase(Locale.ROOT))) payload.enable(false);
        }
        core.setAudioPayloadTypes(enabled.toArray(new PayloadType[0]));
        // Packet time is 20 ms normally and 40 ms in low-data mode, for both directions.
        core.setUploadPtime(lowData ? 40 : 20);
        core.setDownloadPtime(lowData ? 40 : 20);
        // Zero leaves upload and download without a fixed bandwidth cap; only the Opus settings
        // above differ between profiles.
        core.setUploadBandwidth(0);
        core.setDownloadBandwidth(0);
    }

    /**
     * Refused during calls because it re-applies the codec setup. The choice is saved before
     * configureAudio, which returns early when no core exists; the stored value is then applied at
     * the next start().
     */
    public void setLowData(boolean constrained) {
        if (hasCalls()) throw new IllegalStateException("Change the audio profile after this call.");
        lowData = constrained;
        app.getSharedPreferences("bvx_preferences", Context.MODE_PRIVATE)
            .edit().putBoolean("low_data", constrained).apply();
        configureAudio();
        changed();
    }

    /**
     * Does nothing at all while calls exist, so callers that need a teardown must check hasCalls()
     * first. Otherwise it reconciles connections, cancels alerts, clears pending operations, and
     * then releases the native core. Native teardown errors are swallowed, so the Java-side state
     * below is always reset. The session itself is kept.
     */
    public void stop() {
        assertMain();
        if (hasCalls()) return;
        VoipConnectionService.reconcile(this);
        CallAlerts.cancelAll(app);
        pendingHold = null;
        afterHold = null;
        transferSource = null;
        transferConsult = null;
        conference = null;
        if (core != null) {
            try { core.clearAccounts(); core.clearAllAuthInfo(); core.removeListener(listener); core.stop(); }
            catch (Exception ignored) {}
            core = null;
        }
        account = null;
        registrationPending = false;
        registration = "Not connected";
        announced.clear();
        logged.clear();
        answeredCalls.clear();
        declinedCalls.clear();
        changed();
    }

    /**
     * Unlike stop(), it throws when calls exist. It then stops the registration service, tears
     * down the core, and removes the session both from memory and from secure storage.
     */
    public void signOut() {
        if (hasCalls()) throw new IllegalStateException("End your calls before signing out.");
        VoipRegistrationService.stop(app);
        stop();
        CallHistory.cancel(app);
        session = null;
        new SecureSession(app).clear();
        registration = "Signed out";
        message = "";
        lastError = "";
        changed();
    }

    /**
     * Returns a new list on each call, holding only calls not in End, Released or Error; the list
     * is empty before start().
     */
    public List<Call> calls() {
        if (core == null) return new ArrayList<>();
        List<Call> result = new ArrayList<>();
        for (Call call : core.getCalls()) {
            if (call.getState() != Call.State.End && call.getState() != Call.State.Released
                    && call.getState() != Call.State.Error) result.add(call);
        }
        return result;
    }
    /**
     * Picks a Connected or StreamsRunning call first. Failing that, it takes the core's current
     * call, then the first live call, then null. For example, with one Paused leg and one
     * OutgoingProgress leg and no current call, the first listed leg is returned.
     */
    public Call primary() {
        for (Call call : calls()) {
            if (call.getState() == Call.State.StreamsRunning || call.getState() == Call.State.Connected) return call;
        }
        return core == null || core.getCurrentCall() == null ? calls().isEmpty() ? null : calls().get(0) : core.getCurrentCall();
    }
    /**
     * A call counts as waiting when CallAlerts treats its state as incoming, or when it is
     * PushIncomingReceived.
     */
    public Call waiting() {
        for (Call call : calls()) {
            if (CallAlerts.isIncoming(call.getState())
                    || call.getState() == Call.State.PushIncomingReceived) return call;
        }
        return null;
    }
    public Call held() { for (Call call : calls()) if (call.getState() == Call.State.Paused) return call; return null; }
    public Call call(String id) { for (Call call : calls()) if (id(call).equals(id)) return call; return null; }

    /**
     * Call ids are created lazily: a random UUID is stored as the call's user data on first use,
     * and any non-String user data is replaced.
     */
    public static String id(Call call) {
        Object value = call.getUserData();
        if (!(value instanceof String)) {
            value = UUID.randomUUID().toString();
            call.setUserData(value);
        }
        return (String) value;
    }

    /**
     * Prefers a non-blank display name and falls back to the SIP username. A null call gives an
     * empty string, and a call with no remote address gives "Unknown caller".
     */
    public static String peer(Call call) {
        if (call == null) return "";
        Address remote = call.getRemoteAddress();
        if (remote == null) return "Unknown caller";
        if (remote.getDisplayName() != null && !remote.getDisplayName().trim().isEmpty()) return remote.getDisplayName();
        return remote.getUsername();
    }

    private Address destination(String raw) {
        // The raw input is normalised by WorkspacePolicy, then placed into a TLS SIP URI at a
        // fixed domain.
        String value = WorkspacePolicy.dialTarget(raw);
        return Factory.instance().createAddress("sip:" + value + "@voip.harbourphone.example;transport=tls");
    }

    /**
     * The emergency-number check uses the normalised target, so formatted input that reduces to
     * 999 or 112 is also refused. A streaming current call is held first, and the invite runs only
     * after the hold is confirmed. With no call, or only a held one, the invite is sent at once.
     * Any other state, such as ringing or pausing, is rejected.
     */
    public void dial(String rawDestination) {
        assertMain();
        if (!ready()) throw new IllegalStateException("Wait until your extension is registered.");
        String target = WorkspacePolicy.dialTarget(rawDestination);
        if (target.equals("999") || target.equals("112")) {
            throw new IllegalArgumentException("Use your phone's normal dialler for emergency calls. This test app is not an emergency service.");
        }
        if (calls().size() >= 2) throw new IllegalStateException("This test build supports two call legs, matching the current three-way dialler.");
        if (conferencing() || waiting() != null) throw new IllegalStateException("Finish the conference or handle the waiting call first.");
        Call current = primary();
        if (current != null && current.getState() == Call.State.StreamsRunning) {
            afterPause(current, () -> invite(target));
        } else if (current == null || current.getState() == Call.State.Paused) {
            invite(target);
        } else {
            throw new IllegalStateException("Wait for the current call operation to finish.");
        }
    }

    private void invite(String target) {
        // Audio-only SRTP parameters; once the call exists, onCallStateChanged announces it to the
        // connection service.
        CallParams params = core.createCallParams(null);
        params.setAudioEnabled(true);
        params.setVideoEnabled(false);
        params.setMediaEncryption(MediaEncryption.SRTP);
        Call call = core.inviteAddressWithParams(destination(target), params);
        // A null call means the invite was not created. Any call held for it by afterPause stays
        // held.
        if (call == null) {
            fail("The call could not be started. Your held call has not been ended.");
            return;
        }
        changed();
    }

    /**
     * Holds one operation at a time. A nonzero pause result rolls the slot back and throws. A
     * 12000 ms watchdog fails the operation if Paused never arrives. It checks both the call and
     * the action, so a newer operation in the slot is never cancelled.
     */
    private void afterPause(Call call, Runnable action) {
        if (afterHold != null) throw new IllegalStateException("A call operation is already in progress.");
        pendingHold = call;
        afterHold = action;
        if (call.pause() != 0) {
            pendingHold = null;
            afterHold = null;
            throw new IllegalStateException("The current call could not be held.");
        }
        main.postDelayed(() -> {
            if (pendingHold == call && afterHold == action) {
                pendingHold = null;
                afterHold = null;
                fail("Hold was not confirmed; the next operation was not started.");
            }
        }, 12000);
    }

    /**
     * Unknown ids and calls that are no longer incoming are ignored without error. A different
     * streaming call is held first and the accept follows once it is paused. The alert is
     * cancelled only when the accept succeeds.
     */
    public void answer(String callId) {
        assertMain();
        Call call = call(callId);
        if (call == null || !CallAlerts.isIncoming(call.getState())) return;
        CallDiagnostics.record(app, "SIP answer requested");
        Call active = primary();
        Runnable answer = () -> {
            CallParams params = core.createCallParams(call);
            params.setVideoEnabled(false);
            params.setMediaEncryption(MediaEncryption.SRTP);
            if (call.acceptWithParams(params) != 0) {
                fail("The incoming call could not be answered.");
            } else {
                CallAlerts.cancel(app, callId);
            }
        };
        if (active != null && active != call && active.getState() == Call.State.StreamsRunning) {
            afterPause(active, answer);
        } else {
            answer.run();
        }
    }

    /**
     * Has effect only on a call that is still incoming; otherwise nothing happens.
     */
    public void decline(String callId) {
        assertMain();
        Call call = call(callId);
        if (call != null && CallAlerts.isIncoming(call.getState())) {
            // Lets the call history tell a local decline apart from a missed call.
            declinedCalls.add(callId);
            CallDiagnostics.record(app, "Local decline requested");
            call.decline(Reason.Declined);
            CallAlerts.cancel(app, callId);
        }
    }

    public void end(String callId) {
        assertMain();
        Call call = call(callId);
        if (call != null) {
            // Ending a call that is still ringing is recorded as a decline, so its history entry
            // is not classed as missed.
            if (CallAlerts.isIncoming(call.getState())) declinedCalls.add(callId);
            CallDiagnostics.record(app, "Local end-call requested");
            call.terminate();
            CallAlerts.cancel(app, callId);
        }
    }
    public void endAll() {
        assertMain();
        CallDiagnostics.record(app, "Local end-all requested");
        CallAlerts.cancelAll(app);
        // Terminates each call from a copy of the list.
        for (Call call : new ArrayList<>(calls())) call.terminate();
    }
    /**
     * A call is stable only when StreamsRunning or Paused; transitional states block hold, add and
     * transfer.
     */
    private boolean stable(Call call) { return call != null && (call.getState() == Call.State.StreamsRunning || call.getState() == Call.State.Paused); }
    private boolean controlsBusy() { return afterHold != null || transferSource != null; }
    public boolean transferPending() { return transferSource != null; }
    /**
     * Hold is allowed only with no pending hold or transfer, no conference and no waiting call,
     * and with a stable primary call.
     */
    public boolean canHold() { return !controlsBusy() && !conferencing() && waiting() == null && stable(primary()); }
    /**
     * Adding a call or transferring needs the hold conditions plus exactly one live leg.
     */
    public boolean canAddCall() { return canHold() && calls().size() == 1; }
    public boolean canTransfer() { return canAddCall(); }
    /**
     * Joining needs exactly two legs: one Paused and a different one StreamsRunning as primary.
     * For example, one held call plus a ringing outgoing call does not qualify.
     */
    public boolean canJoinCalls() { Call activeCall = primary(); return !controlsBusy() && !conferencing() && waiting() == null && calls().size() == 2 && held() != null && activeCall != held() && activeCall != null && activeCall.getState() == Call.State.StreamsRunning; }

    public void holdOrResume() {
        assertMain();
        if (!canHold()) throw new IllegalStateException("Wait for the current call operation to finish before changing hold.");
        CallDiagnostics.record(app, "Hold/resume requested");
        if (conferencing()) throw new IllegalStateException("Split the conference before holding a call.");
        Call call = primary();
        // Toggles the primary call: a Paused primary is resumed, any other is paused. A nonzero
        // native result becomes an exception.
        if (call != null && (call.getState() == Call.State.Paused ? call.resume() : call.pause()) != 0) {
            throw new IllegalStateException("The call could not change hold state.");
        }
    }
    public void swap() {
        assertMain();
        if (!canJoinCalls()) throw new IllegalStateException("Wait for one connected call and one held call before swapping.");
        CallDiagnostics.record(app, "Swap requested");
        // The held leg is captured before pausing, so the resume targets the call that was held
        // before the swap, not the one just paused.
        Call next = held();
        afterPause(primary(), () -> {
            if (next.resume() != 0) fail("The held call could not resume. Your calls remain available.");
        });
    }
    /**
     * Mute is core-wide: it turns the microphone off for every call, not for one leg.
     */
    public boolean muted() { return core != null && !core.isMicEnabled(); }
    public void mute() { if (core != null) { core.setMicEnabled(!core.isMicEnabled()); changed(); } }
    public void dtmf(char digit) {
        // Only digits, * and # are sent; any other character is dropped silently. Tones go out on
        // the primary call.
        if ("0123456789*#".indexOf(digit) < 0) return;
        Call call = primary();
        if (call != null && call.sendDtmf(digit) != 0) fail("The keypad tone could not be sent.");
    }

    /**
     * Blind transfer of the primary call, if there is one; a null id makes the two-argument form
     * throw.
     */
    public void transfer(String number) {
        Call call = primary();
        transfer(call == null ? null : id(call), number);
    }

    public void transfer(String callId, String number) {
        assertMain();
        Call call = callId == null ? null : call(callId);
        // The given id must still be the primary call and canTransfer must hold, so a single
        // stable leg with no other operation pending.
        if (!canTransfer() || call == null || call != primary()) {
            throw new IllegalStateException("The original call is no longer ready to transfer.");
        }
        if (conferencing() || calls().size() != 1) throw new IllegalStateException("Use attended transfer for two calls, or split the conference first.");
        beginTransfer(primary(), null, destination(number));
    }

    public void attendedTransfer() {
        assertMain();
        if (!canJoinCalls()) throw new IllegalStateException("Wait for a connected consultation and a held original call.");
        if (conferencing() || calls().size() != 2) {
            throw new IllegalStateException("You need two connected call legs for an attended transfer.");
        }
        // The held leg is the one transferred, and the streaming consultation leg is the
        // destination passed to transferToAnother.
        Call original = held();
        Call consult = primary();
        if (original == null || consult == null || original == consult
                || consult.getState() != Call.State.StreamsRunning) {
            throw new IllegalStateException("Wait until the consultation call is connected and the original call is held.");
        }
        beginTransfer(original, consult, null);
    }

    /**
     * Transfer state is recorded before the native request, so transferListener recognises the
     * source. It is cleared again if the request throws or returns nonzero. On success both legs
     * stay up until the target confirms. After 45000 ms with the same source still pending, only
     * the message changes; no call is ended.
     */
    private void beginTransfer(Call source, Call consult, Address target) {
        if (source == null || !stable(source) || controlsBusy()) {
            throw new IllegalStateException("A transfer is already pending, or no call is available.");
        }
        transferSource = source;
        transferConsult = consult;
        CallDiagnostics.record(app, consult == null ? "Direct transfer submitted" : "Attended transfer submitted");
        int rc;
        try {
            rc = consult == null ? source.transferTo(target) : source.transferToAnother(consult);
        } catch (RuntimeException e) {
            transferSource = null;
            transferConsult = null;
            throw e;
        }
        if (rc != 0) {
            transferSource = null;
            transferConsult = null;
            throw new IllegalStateException("Transfer was rejected; your calls have been retained.");
        }
        message = "Transfer requested — awaiting confirmation";
        changed();
        main.postDelayed(() -> {
            if (transferSource == source) {
                message = "Transfer not yet confirmed. Your calls have not been ended by the app.";
                changed();
            }
        }, 45000);
    }
    public boolean conferencing() {
        // A conference still referenced but already Terminated or Deleted does not count.
        return conference != null
                && conference.getState() != Conference.State.Terminated
                && conference.getState() != Conference.State.Deleted;
    }
    /**
     * Creates a local conference with both legs. The "local" conference type was configured in
     * start(). The conference is created first and the reference stored, then the legs are added
     * and the local participant enters. Any failure triggers a rollback below, and the calls are
     * never ended.
     */
    public void conference() {
        assertMain();
        if (!canJoinCalls()) throw new IllegalStateException("Wait for one connected call and one held call before joining.");
        CallDiagnostics.record(app, "Conference requested");
        if (core == null || conferencing() || calls().size() != 2 || waiting() != null) {
            throw new IllegalStateException("Connect a second call before creating a conference.");
        }
        for (Call call : calls()) if (call.getState() != Call.State.StreamsRunning && call.getState() != Call.State.Paused) {
            throw new IllegalStateException("Wait until both call legs are connected.");
        }
        ConferenceParams params = core.createConferenceParams(null);
        params.setAudioEnabled(true);
        params.setVideoEnabled(false);
        params.setChatEnabled(false);
        params.setLocalParticipantEnabled(true);
        Conference created = core.createConferenceWithParams(params);
        if (created == null) throw new IllegalStateException("The native conference could not be created; your calls remain available.");
        conference = created;
        List<Call> legs = new ArrayList<>(calls());
        // Stays true only if every leg found in the new conference could be removed again.
        boolean cleanFailure = true;
        try {
            if (created.addParticipants(legs.toArray(new Call[0])) != 0 || created.enter() != 0) {
                throw new IllegalStateException("Conference setup was not confirmed.");
            }
        } catch (RuntimeException e) {
            for (Call leg : legs) {
                Conference legConference = leg.getConference();
                // Legs are matched to the new conference by native pointer, and only those are
                // removed.
                if (legConference != null && legConference.getNativePointer() == created.getNativePointer()) {
                    if (created.removeParticipant(leg) != 0) cleanFailure = false;
                }
            }
            // After a full rollback the conference is left and forgotten. After a partial one, the
            // reference is kept so splitConference can finish removing legs.
            if (cleanFailure) {
                created.leave();
                conference = null;
            }
            throw new IllegalStateException(cleanFailure
                ? "Conference setup failed; the call legs have been retained. Resume a held call."
                : "Conference setup is incomplete. Use Split to recover the remaining participant; no call was deliberately ended.");
        }
        message = "Joining conference";
        changed();
    }
    public void splitConference() {
        assertMain();
        CallDiagnostics.record(app, "Conference split requested");
        if (!conferencing()) return;
        // Removes every live leg. The first failure throws with the conference reference still
        // set, so Split can be tried again.
        for (Call call : new ArrayList<>(calls())) {
            if (conference.removeParticipant(call) != 0) {
                throw new IllegalStateException("One call could not leave the conference; no call has been deliberately ended.");
            }
        }
        conference = null;
        message = "Conference split — select the call to resume";
        changed();
    }

    /** All audio devices reported by the native core. */
    public List<AudioDevice> audioDevices() {
        return core == null ? Collections.emptyList() : Arrays.asList(core.getAudioDevices());
    }

    /* Routes output to the given device and picks a matching input: the
     * device itself when it can record, otherwise a recording device of the
     * matching type, preferring one with the same driver. */
    public void audioDevice(AudioDevice route) {
        assertMain();
        if (core == null || route == null || !route.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) return;
        AudioDevice input = route.hasCapability(AudioDevice.Capabilities.CapabilityRecord) ? route : null;
        if (input == null) {
            AudioDevice.Type desired = route.getType();
            // Output-only types look for a Microphone. Other types, such as a headset, look for a
            // recording device of their own type.
            if (desired == AudioDevice.Type.Speaker || desired == AudioDevice.Type.Earpiece
                    || desired == AudioDevice.Type.Headphones) desired = AudioDevice.Type.Microphone;
            for (AudioDevice candidate : audioDevices()) {
                if (candidate.getType() != desired
                        || !candidate.hasCapability(AudioDevice.Capabilities.CapabilityRecord)) continue;
                // The first recording candidate is kept as a fallback; a candidate with the same
                // driver name as the output replaces it and ends the search.
                if (input == null) input = candidate;
                if (Objects.equals(candidate.getDriverName(), route.getDriverName())) {
                    input = candidate;
                    break;
                }
            }
        }
        // Input and output are each set only when they differ, and observers are notified only if
        // something actually changed.
        boolean changed = false;
        if (input != null && !sameAudioDevice(core.getInputAudioDevice(), input)) {
            core.setInputAudioDevice(input);
            changed = true;
        }
        if (!sameAudioDevice(core.getOutputAudioDevice(), route)) {
            core.setOutputAudioDevice(route);
            changed = true;
        }
        if (changed) changed();
    }

    /**
     * Two devices match if they are the same reference, or both are non-null with the same
     * non-empty id and the same driver name. Null against a device, or a device with an empty id,
     * never matches.
     */
    private static boolean sameAudioDevice(AudioDevice first, AudioDevice second) {
        if (first == second) return true;
        return first != null && second != null && first.getId() != null && !first.getId().isEmpty()
            && first.getId().equals(second.getId())
            && Objects.equals(first.getDriverName(), second.getDriverName());
    }

    /**
     * Shows the negotiated codec plus receive loss and round-trip time. For example, a loss rate
     * of 1.234 and a delay of 0.0456 s give "opus · loss 1.2% · RTT 46 ms". Locale.UK keeps the
     * decimal point fixed whatever the device locale.
     */
    public String audioSummary() {
        Call call = primary();
        if (call == null || call.getState() != Call.State.StreamsRunning) {
            return "Audio connects when the call is answered";
        }
        PayloadType payload = call.getCurrentParams().getUsedAudioPayloadType();
        String codec = payload == null ? "Negotiating audio" : payload.getMimeType();
        CallStats stats = call.getAudioStats();
        String quality = stats == null ? ""
            : " · loss " + String.format(Locale.UK, "%.1f", stats.getReceiverLossRate())
                + "% · RTT " + Math.round(stats.getRoundTripDelay() * 1000f) + " ms";
        return codec + quality;
    }

    /**
     * Sets both the error and the status message to the same text, then notifies observers.
     */
    public void fail(String safeMessage) {
        lastError = safeMessage;
        message = safeMessage;
        changed();
    }

    private void changed() {
        // Iterating a copy lets an observer unobserve during notification without breaking the
        // loop.
        for (Observer observer : new ArrayList<>(observers)) observer.changed();
        VoipCallService.refreshExisting();
    }

    private void assertMain() {
        // Throws for any call made off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Calling engine must be used on the main thread.");
    }

    /**
     * Writes one history entry per call id. It skips the call when there is no session, when the
     * call is already logged, or when the call log has no status. logged is updated only after the
     * session is saved, so a failed save is retried on the later Released callback.
     */
    private void history(Call call) {
        String id = id(call);
        if (session == null || logged.contains(id) || call.getCallLog() == null
                || call.getCallLog().getStatus() == null) return;
        try {
            Call.Status status = call.getCallLog().getStatus();
            boolean missed = CallHistory.isMissed(call.getDir(), status,
                answeredCalls.contains(id), declinedCalls.contains(id));
            String state = CallHistory.state(call.getDir(), status,
                answeredCalls.contains(id), declinedCalls.contains(id));
            Address remoteAddress = call.getRemoteAddress();
            String username = remoteAddress == null ? "" : remoteAddress.getUsername();
            // Only a username of 2 to 20 digits, with an optional leading +, is kept as the
            // number. For example, "+4412345" is kept and "alice" becomes "".
            String number = username != null && username.matches("[+]?[0-9]{2,20}") ? username : "";
            JSONObject entry = new JSONObject()
                .put("id", id)
                .put("peer", peer(call))
                .put("number", number)
                .put("direction", call.getDir() == Call.Dir.Incoming ? "inbound" : "outbound")
                .put("duration_seconds", Math.max(0, call.getDuration()))
                .put("at", System.currentTimeMillis())
                .put("state", state)
                .put("unread", missed);
            CallHistory.add(session, entry);
            new SecureSession(app).save(session);
            logged.add(id);
            CallHistory.notifyUnread(app, session);
        } catch (Exception e) {
            CallDiagnostics.record(app, "Call history could not be saved");
        }
    }

    /**
     * Observers get no details with the callback; they read the engine's public state on each
     * change.
     */
    public interface Observer { void changed(); }
}
