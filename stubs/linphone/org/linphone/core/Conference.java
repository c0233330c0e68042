// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: a local conference that mixes the calls put in it.
package org.linphone.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Conference {
    public enum State { Instantiated, Created, Terminated, Deleted }

    private static long pointers;
    private final long pointer = ++pointers;
    private final Core core;
    private final List<Call> legs = new ArrayList<>();
    private State state = State.Instantiated;

    Conference(Core core) { this.core = core; to(State.Created); }

    public State getState() { return state; }
    /**
     * A counter here, not a native address as in the SDK.
     */
    public long getNativePointer() { return pointer; }

    /** Puts each leg in the conference; a held leg is resumed so that every leg streams. */
    public int addParticipants(Call[] calls) {
        for (Call call : calls) { legs.add(call); call.conference = this; call.resume(); }
        return 0;
    }

    /** Takes the leg out and holds it; the conference ends with its last leg. */
    public int removeParticipant(Call call) {
        if (!legs.remove(call)) return -1;
        call.conference = null;
        call.pause();
        if (legs.isEmpty()) to(State.Terminated);
        return 0;
    }

    // The local participant joining or leaving only changes the native audio mix.
    public int enter() { Log.i("Linphone", "Local participant entered conference " + pointer); return 0; }
    public int leave() { Log.i("Linphone", "Local participant left conference " + pointer); return 0; }

    private void to(State s) { core.post(() -> { state = s; core.each(l -> l.onConferenceStateChanged(core, this, s)); }); }
}
