// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: the log record of a call; its status is set when the call ends.
package org.linphone.core;

public class CallLog {
    Call.Status status;

    public Call.Status getStatus() { return status; }
}
