package com.ralraren.voip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The account service's address and JSON requests, and the check of a provisioned phone. */
final class AccountApi {
    private static final String BASE = "https://corvelo.example/api/voip";
    private AccountApi() {}

    /** Refuses a phone that lacks anything VoipEngine.start reads, so nothing is saved or stopped for it. */
    static void validate(JSONObject phone) {
        if (phone == null) throw new IllegalArgumentException("This account has no phone set up yet. Please contact your administrator.");
        for (String key : new String[] {"server", "username", "password", "extension"})
            if (phone.optString(key).isEmpty()) throw new IllegalArgumentException("The phone setup for this account is incomplete (no " + key + "). Please sign in again.");
    }

    /**
     * Posts body as JSON to the service path and returns its JSON answer. A non-2xx answer throws
     * with the service's own "message" (or "error") text, which the sign-in screen shows as is.
     */
    static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        // The system property points the app at another account service, such as the local stand-in.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("voip.account.api", BASE) + path).openConnection();
        try {
            // Timeouts keep a silent service from leaving the sign-in form busy for ever.
            connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = connection.getResponseCode(); InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            // Read by hand: InputStream.readAllBytes is missing below API 33.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] chunk = new byte[4096];
            if (in != null) try (InputStream stream = in) { for (int n; (n = stream.read(chunk)) > 0; ) bytes.write(chunk, 0, n); }
            String text = bytes.toString("UTF-8");
            if (status / 100 == 2) return new JSONObject(text);
            // An error without a JSON message leaves the exception blank, so the screen's generic text shows.
            String message = ""; try { JSONObject error = new JSONObject(text); message = error.optString("message", error.optString("error")); } catch (JSONException notJson) {}
            throw new IOException(message);
        } finally { connection.disconnect(); }
    }
}
