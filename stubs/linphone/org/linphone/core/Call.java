// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: one call leg with the simulated peer; every state it
// moves through is delivered later on the main looper, and getState() changes at delivery.
package org.linphone.core;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class Call {
    public enum State { Idle, IncomingReceived, PushIncomingReceived, IncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, Connected, StreamsRunning, Pausing, Paused, PausedByRemote, Resuming, Error, End, Released }
    public enum Dir { Outgoing, Incoming }
    public enum Status { Success, Aborted, Missed, Declined }

    // States in which the call holds the local audio, which makes it the core's current call.
    private static final EnumSet<State> CURRENT = EnumSet.of(State.OutgoingInit, State.OutgoingProgress, State.OutgoingRinging,
        State.Connected, State.StreamsRunning, State.Pausing, State.Resuming);
    private final Core core;
    private final Dir dir;
    private final Address remote;
    private final List<CallListenerStub> listeners = new ArrayList<>();
    private final CallLog log = new CallLog();
    // state is what listeners have been told; last is where the transitions already posted lead, so
    // requests are judged against it.
    private State state = State.Idle, last = State.Idle;
    private Status ending;
    private Reason reason = Reason.None;
    private boolean answered;
    private long connectedAt, endedAt;
    private Object userData;
    Conference conference;

    Call(Core core, Dir dir, Address remote) { this.core = core; this.dir = dir; this.remote = remote; }

    public State getState() { return state; }
    public Dir getDir() { return dir; }
    public Address getRemoteAddress() { return remote; }
    public Object getUserData() { return userData; }
    public void setUserData(Object data) { userData = data; }
    public Reason getReason() { return reason; }
    public ErrorInfo getErrorInfo() { return new ErrorInfo(reason); }
    public CallLog getCallLog() { return log; }
    public Conference getConference() { return conference; }
    public CallParams getCurrentParams() { return new CallParams(core.usedPayload()); }
    public CallStats getAudioStats() { return state == State.StreamsRunning ? new CallStats(0.4f, 0.038f) : null; }
    /** Whole seconds since the call connected, up to its end. */
    public int getDuration() { return answered ? (int) (((endedAt == 0 ? SystemClock.elapsedRealtime() : endedAt) - connectedAt) / 1000) : 0; }
    public void addListener(CallListenerStub listener) { listeners.add(listener); }

    /**
     * params are ignored here, unlike the real SDK, which applies them to the answered call.
     */
    public int acceptWithParams(CallParams params) { if (last != State.IncomingReceived) return -1; go(State.Connected, State.StreamsRunning); return 0; }
    public int decline(Reason why) { return last == State.IncomingReceived ? end(Status.Declined, why) : -1; }
    /** Ends the call from either side: the app hanging up, or a test acting as the remote party. */
    public int terminate() { return end(null, Reason.None); }
    public int pause() { if (last != State.StreamsRunning) return -1; go(State.Pausing, State.Paused); return 0; }
    public int resume() { if (last != State.Paused) return -1; go(State.Resuming, State.StreamsRunning); return 0; }
    /**
     * This only logs; the real SDK sends the digit to the peer.
     */
    public int sendDtmf(char digit) { if (!live()) return -1; Log.i("Linphone", "DTMF " + digit + " sent to " + remote); return 0; }
    /**
     * The target is ignored here; the real SDK transfers the call to it.
     */
    public int transferTo(Address target) { return transfer(); }
    public int transferToAnother(Call consult) { return transfer(); }

    boolean current() { return CURRENT.contains(state); }
    boolean live() { return last != State.End && last != State.Released; }
    /** Called by the core when an incoming call has rung for the whole incoming timeout. */
    void timeout() { if (last == State.IncomingReceived) end(Status.Missed, Reason.NotAnswered); }

    // The simulated transfer target answers at once.
    private int transfer() {
        if (!live()) return -1;
        for (State s : new State[]{State.OutgoingProgress, State.Connected}) {
            core.post(() -> { for (CallListenerStub l : new ArrayList<>(listeners)) l.onTransferStateChanged(this, s); });
        }
        return 0;
    }

    private int end(Status status, Reason why) {
        if (!live()) return -1;
        ending = status;
        reason = why;
        go(State.End, State.Released);
        return 0;
    }

    void go(State... states) {
        for (State s : states) {
            last = s;
            core.post(() -> deliver(s));
        }
    }

    private void deliver(State s) {
        state = s;
        if (s == State.Connected && !answered) { answered = true; connectedAt = SystemClock.elapsedRealtime(); }
        if (s == State.End) {
            endedAt = SystemClock.elapsedRealtime();
            log.status = ending != null ? ending : answered ? Status.Success : Status.Aborted;
            if (conference != null) conference.removeParticipant(this);
        }
        core.callStateChanged(this, s);
    }
}
