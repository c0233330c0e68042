// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: listener base for the core's events, delivered on the main looper.
package org.linphone.core;

public class CoreListenerStub {
    public void onCallCreated(Core core, Call call) {}
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
    public void onNetworkReachable(Core core, boolean reachable) {}
    public void onConferenceStateChanged(Core core, Conference conference, Conference.State state) {}
    public void onAudioDevicesListUpdated(Core core) {}
}
