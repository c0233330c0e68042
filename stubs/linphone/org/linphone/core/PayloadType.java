// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: an audio codec offered by the core; its settings are kept and logged.
package org.linphone.core;

import android.util.Log;

public class PayloadType {
    private final String mime;
    private boolean enabled;
    private int bitrate;
    private String fmtp;

    PayloadType(String mime, boolean enabled, int bitrate, String fmtp) { this.mime = mime; this.enabled = enabled; this.bitrate = bitrate; this.fmtp = fmtp; }

    public String getMimeType() { return mime; }
    public boolean enabled() { return enabled; }
    public int enable(boolean on) { enabled = on; Log.i("Linphone", mime + (on ? " enabled" : " disabled")); return 0; }
    public void setNormalBitrate(int kbitPerSecond) { bitrate = kbitPerSecond; Log.i("Linphone", mime + " bitrate " + kbitPerSecond + " kbit/s"); }
    public void setRecvFmtp(String value) { fmtp = value; Log.i("Linphone", mime + " fmtp " + value); }
}
