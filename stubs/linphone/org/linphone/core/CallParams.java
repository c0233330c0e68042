// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: call settings; only the payload chosen for the simulated stream is real.
package org.linphone.core;

public class CallParams {
    private final PayloadType used;

    CallParams(PayloadType used) { this.used = used; }

    // Audio, video and encryption only shape the native SDP offer, which the stand-in has none of.
    public void setAudioEnabled(boolean enabled) {}
    public void setVideoEnabled(boolean enabled) {}
    public void setMediaEncryption(MediaEncryption encryption) {}
    public PayloadType getUsedAudioPayloadType() { return used; }
}
