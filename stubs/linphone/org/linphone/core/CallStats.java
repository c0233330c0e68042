// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: audio statistics of the simulated link, whose figures are fixed.
package org.linphone.core;

public class CallStats {
    private final float loss, rtt;

    /**
     * These figures are fixed here; the real SDK measures them from the live stream.
     */
    CallStats(float loss, float rtt) { this.loss = loss; this.rtt = rtt; }

    /** Percent of received packets lost. */
    public float getReceiverLossRate() { return loss; }
    /** Seconds. */
    public float getRoundTripDelay() { return rtt; }
}
