package com.ralraren.voip;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in session (identity, SIP phone with its password, device_recents). It holds the SIP
 * password, so it lives only in the app's private preferences (backups are off in the manifest)
 * and is never logged.
 */
final class SecureSession {
    private final SharedPreferences store;

    SecureSession(Context context) { store = context.getSharedPreferences("secure_session", Context.MODE_PRIVATE); }

    // commit, not apply: callers open the dialler or keep history only once the write has landed.
    void save(JSONObject session) throws IOException {
        if (!store.edit().putString("session", session.toString()).commit()) throw new IOException("The session could not be saved.");
    }

    /** The saved session, or null when none is saved or it cannot be read. */
    JSONObject read() {
        String saved = store.getString("session", null);
        try { return saved == null ? null : new JSONObject(saved); } catch (JSONException unreadable) { return null; }
    }

    void clear() { store.edit().remove("session").commit(); }
}
