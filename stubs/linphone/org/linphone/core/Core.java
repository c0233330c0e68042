// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: the core with the simulated SIP provider and peers behind
// it. Events are posted in order to the main looper, as the SDK does with auto-iterate on, so none is
// delivered from inside the call that caused it.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

public class Core {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Config config = new Config();
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<PayloadType> payloads = new ArrayList<>(Arrays.asList(
        new PayloadType("opus", true, 32, "useinbandfec=1"), new PayloadType("G722", false, 64, ""),
        new PayloadType("PCMU", true, 64, ""), new PayloadType("PCMA", true, 64, ""),
        new PayloadType("GSM", false, 13, ""), new PayloadType("speex", true, 28, "vbr=on"),
        new PayloadType("telephone-event", true, 0, "")));
    /**
     * A fixed set of four devices, unlike the SDK, which lists the audio devices the phone
     * actually has.
     */
    private final AudioDevice[] devices = {
        new AudioDevice("Earpiece", AudioDevice.Type.Earpiece, EnumSet.of(AudioDevice.Capabilities.CapabilityPlay)),
        new AudioDevice("Speaker", AudioDevice.Type.Speaker, EnumSet.of(AudioDevice.Capabilities.CapabilityPlay)),
        new AudioDevice("Microphone", AudioDevice.Type.Microphone, EnumSet.of(AudioDevice.Capabilities.CapabilityRecord)),
        new AudioDevice("Bluetooth headset", AudioDevice.Type.Bluetooth,
            EnumSet.of(AudioDevice.Capabilities.CapabilityPlay, AudioDevice.Capabilities.CapabilityRecord))};
    private AudioDevice output = devices[0], input = devices[2];
    private boolean reachable = true, mic = true;
    private int incTimeout = 30, maxCalls = 5;

    Core() {}

    public Config getConfig() { return config; }
    public void addListener(CoreListenerStub listener) { listeners.add(listener); }
    public void removeListener(CoreListenerStub listener) { listeners.remove(listener); }
    /**
     * Starts nothing and always returns 0, whereas the SDK starts the native engine here and can
     * report failure.
     */
    public int start() { return 0; }
    /** Ends any call and drops the accounts. */
    public void stop() { for (Call call : new ArrayList<>(calls)) call.terminate(); clearAccounts(); }

    // Settings of the native SIP and media stack that the in-process simulation has no use for.
    public void setUserAgent(String name, String version) {}
    public void setNativeRingingEnabled(boolean enabled) {}
    public void setRing(String path) {}
    public void setVibrationOnIncomingCallEnabled(boolean enabled) {}
    public void setAutoIterateEnabled(boolean enabled) {}
    public void setKeepAliveEnabled(boolean enabled) {}
    public void setPushNotificationEnabled(boolean enabled) {}
    public void verifyServerCertificates(boolean verify) {}
    public void verifyServerCn(boolean verify) {}
    public void setMediaEncryption(MediaEncryption encryption) {}
    public void setMediaEncryptionMandatory(boolean mandatory) {}
    public void setVideoCaptureEnabled(boolean enabled) {}
    public void setVideoDisplayEnabled(boolean enabled) {}
    public void setEchoCancellationEnabled(boolean enabled) {}
    public void setAudioAdaptiveJittcompEnabled(boolean enabled) {}
    public void setAdaptiveRateControlEnabled(boolean enabled) {}
    public void setAdaptiveRateAlgorithm(String algorithm) {}
    public void setUseRfc2833ForDtmf(boolean use) {}
    public void setUseInfoForDtmf(boolean use) {}
    public void setUploadBandwidth(int kbps) {}
    public void setDownloadBandwidth(int kbps) {}
    public void enterForeground() {}
    public void enterBackground() {}
    public void setIncTimeout(int seconds) { incTimeout = seconds; }
    /**
     * The stored limit is never checked by this stub, while the SDK refuses calls beyond it.
     */
    public void setMaxCalls(int max) { maxCalls = max; }

    // Registration with the simulated provider, which accepts every account.
    public void addAuthInfo(AuthInfo info) { authInfos.add(info); }
    public void clearAllAuthInfo() { authInfos.clear(); }
    public AccountParams createAccountParams() { return new AccountParams(); }
    public Account createAccount(AccountParams params) { return new Account(params); }
    public int addAccount(Account account) { accounts.add(account); if (account.params.register) register(account); return 0; }
    /**
     * Ignored in this stub; in the SDK this picks the account used for outgoing calls and returned
     * as the default.
     */
    public void setDefaultAccount(Account account) {}
    public void refreshRegisters() { for (Account account : accounts) if (account.params.register) register(account); }
    public void clearAccounts() {
        for (Account account : accounts) registration(account, RegistrationState.Cleared);
        accounts.clear();
    }
    public boolean isNetworkReachable() { return reachable; }
    /** Reports the change; coming back registers the accounts again. */
    public void setNetworkReachable(boolean value) {
        if (value == reachable) return;
        reachable = value;
        post(() -> each(l -> l.onNetworkReachable(this, value)));
        if (value) refreshRegisters();
    }

    // Calls.
    public Call[] getCalls() { return calls.toArray(new Call[0]); }
    public int getCallsNb() { return calls.size(); }
    public Call getCurrentCall() { for (Call call : calls) if (call.current()) return call; return null; }
    /**
     * The call argument is ignored, so fresh defaults always come back, unlike the SDK, which
     * bases the params on the given call.
     */
    public CallParams createCallParams(Call call) { return new CallParams(null); }
    /** The simulated peer answers at once. */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        Call call = add(new Call(this, Call.Dir.Outgoing, address));
        call.go(Call.State.OutgoingInit, Call.State.OutgoingProgress, Call.State.OutgoingRinging, Call.State.Connected, Call.State.StreamsRunning);
        return call;
    }
    /** The stand-in's own hook for the remote side: the given SIP address calls this core. */
    public Call simulateIncomingCall(String sipUri) {
        Call call = add(new Call(this, Call.Dir.Incoming, Factory.instance().createAddress(sipUri)));
        call.go(Call.State.IncomingReceived);
        main.postDelayed(call::timeout, incTimeout * 1000L);
        return call;
    }
    /**
     * The conference argument is ignored here, unlike the SDK, which starts from that conference's
     * current settings.
     */
    public ConferenceParams createConferenceParams(Conference conference) { return new ConferenceParams(); }
    public Conference createConferenceWithParams(ConferenceParams params) { return new Conference(this); }

    // Media.
    public PayloadType[] getAudioPayloadTypes() { return payloads.toArray(new PayloadType[0]); }
    /** The given codecs, in the given order, become the offer. */
    public void setAudioPayloadTypes(PayloadType[] types) {
        payloads.clear();
        payloads.addAll(Arrays.asList(types));
        StringBuilder order = new StringBuilder();
        for (PayloadType type : types) order.append(' ').append(type.getMimeType());
        Log.i("Linphone", "Audio codecs offered:" + order);
    }
    public void setUploadPtime(int ms) { Log.i("Linphone", "Upload packet time " + ms + " ms"); }
    public void setDownloadPtime(int ms) { Log.i("Linphone", "Download packet time " + ms + " ms"); }
    public boolean isMicEnabled() { return mic; }
    public void setMicEnabled(boolean enabled) { mic = enabled; }
    public AudioDevice[] getAudioDevices() { return devices.clone(); }
    public AudioDevice getOutputAudioDevice() { return output; }
    public AudioDevice getInputAudioDevice() { return input; }
    public void setOutputAudioDevice(AudioDevice device) { output = device; Log.i("Linphone", "Audio output routed to " + device.getDeviceName()); }
    public void setInputAudioDevice(AudioDevice device) { input = device; Log.i("Linphone", "Audio input taken from " + device.getDeviceName()); }

    void post(Runnable event) { main.post(event); }
    /** Delivers to the listeners added at delivery time. */
    void each(Consumer<CoreListenerStub> event) { for (CoreListenerStub l : new ArrayList<>(listeners)) event.accept(l); }
    PayloadType usedPayload() { for (PayloadType type : payloads) if (type.enabled()) return type; return null; }

    private Call add(Call call) {
        calls.add(call);
        post(() -> each(l -> l.onCallCreated(this, call)));
        return call;
    }

    void callStateChanged(Call call, Call.State state) {
        each(l -> l.onCallStateChanged(this, call, state, state.name()));
        if (state == Call.State.Released) calls.remove(call);
    }

    private void register(Account account) {
        if (!reachable) return;
        registration(account, RegistrationState.Progress);
        registration(account, RegistrationState.Ok);
    }

    private void registration(Account account, RegistrationState state) {
        post(() -> { account.state = state; each(l -> l.onAccountRegistrationStateChanged(this, account, state, state.name())); });
    }
}
