package com.ralraren.voip;

import android.content.Context;
import org.json.JSONObject;

/** SKELETON: to be written (issue 4). */
final class SecureSession {
    SecureSession(Context context) {}
    void save(JSONObject session) throws Exception {}
    JSONObject read() { return null; }
    void clear() {}
}
