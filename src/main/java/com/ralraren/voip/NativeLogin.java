package com.ralraren.voip;

import org.json.JSONObject;

/**
 * One sign-in with the account service: begin for an email, verify the emailed code, then
 * provision the phone. Each call blocks on the network, so SignInActivity runs it on its worker.
 */
final class NativeLogin {
    /** The service's answer: whether a code must be entered, and the hint shown above the code field. */
    static final class Step {
        final boolean verify; final String hint;
        Step(JSONObject answer) { verify = answer.optBoolean("verify"); hint = answer.optString("hint"); }
    }

    // The service names this login with a token from begin; verify and provision send it back.
    private String login = "";

    Step begin(String email) throws Exception {
        JSONObject answer = AccountApi.post("/login", new JSONObject().put("email", email));
        login = answer.optString("login"); return new Step(answer);
    }
    Step verify(String code) throws Exception { return new Step(AccountApi.post("/verify", new JSONObject().put("login", login).put("code", code))); }
    /** The session: identity (display_name) and phone (server, username, password, extension). */
    JSONObject provision() throws Exception { return AccountApi.post("/provision", new JSONObject().put("login", login)); }
}
