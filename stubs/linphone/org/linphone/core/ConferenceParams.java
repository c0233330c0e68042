// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: conference settings, which only shape the native conference.
package org.linphone.core;

public class ConferenceParams {
    public void setAudioEnabled(boolean enabled) {}
    public void setVideoEnabled(boolean enabled) {}
    public void setChatEnabled(boolean enabled) {}
    public void setLocalParticipantEnabled(boolean enabled) {}
}
