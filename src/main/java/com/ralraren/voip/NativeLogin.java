package com.ralraren.voip;

import org.json.JSONObject;

/** SKELETON: to be written (issue 4). */
final class NativeLogin {
    static final class Step { boolean verify; String hint = ""; }
    Step begin(String email) throws Exception { throw new UnsupportedOperationException(); }
    Step verify(String code) throws Exception { throw new UnsupportedOperationException(); }
    JSONObject provision() throws Exception { throw new UnsupportedOperationException(); }
}
