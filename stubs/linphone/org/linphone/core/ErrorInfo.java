// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: the SIP error of an ended call, as the response code that reason maps to.
package org.linphone.core;

public class ErrorInfo {
    private final int code;

    ErrorInfo(Reason reason) {
        code = reason == Reason.Busy ? 486 : reason == Reason.Declined ? 603 : reason == Reason.NotAnswered ? 408 : 0;
    }

    public int getProtocolCode() { return code; }
}
