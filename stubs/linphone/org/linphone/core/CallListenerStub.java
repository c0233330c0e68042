// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: listener base for one call's events.
package org.linphone.core;

public class CallListenerStub {
    public void onTransferStateChanged(Call call, Call.State state) {}
}
