/*
 * Drives SignInActivity under Robolectric against a separately launched local account service
 * process, whose console both announces its address and shows each one-time code. Class setup
 * starts that process and publishes its base URL as the voip.account.api system property, and
 * teardown destroys it. Three tests build a fresh form past the splash, fill fields found by
 * content description, click buttons found by text, and poll with await while replies arrive. The
 * form's status line is read by its text colour. The last test calls AccountApi.validate directly.
 */
package com.ralraren.voip;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Both are shared by every test; lines read from console are consumed in order, so code()
     * returns the oldest unread code printed for an email.
     */
    private static Process service; private static BufferedReader console;

    // The account service stand-in runs as its own program, as a developer starts it; port 0 picks a free port.
    @BeforeClass public static void startAccountService() throws IOException {
        // Arguments are the port and the one registered email; merging stderr into stdout means a
        // startup error shows up as the first console line.
        service = new ProcessBuilder("java", "stubs/account-server/AccountServer.java", "0", "ada@example.com").redirectErrorStream(true).start();
        console = new BufferedReader(new InputStreamReader(service.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the process prints its first line, which must be the announcement carrying
        // the URL.
        String ready = console.readLine();
        if (ready == null || !ready.contains("http://")) throw new IllegalStateException("account stand-in did not start: " + ready);
        System.setProperty("voip.account.api", ready.substring(ready.indexOf("http://")));
    }
    @AfterClass public static void stopAccountService() { service.destroy(); }

    @Test public void registeredEmailAndCodeOpenTheDiallerWithTheSessionSaved() throws Exception {
        SignInActivity screen = form();
        type(screen, "Email address", "ada@example.com"); click(screen, "Send verification code");
        // The code field appearing is taken as the sign that the login reply was handled.
        await(() -> find(screen, "Verification code", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) != null);
        type(screen, "Verification code", code("ada@example.com")); click(screen, "Verify and connect");
        // peek leaves the intent queued, so the next line can still take it.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The session is read back from storage, so this checks what SignInActivity saved, not the
        // server reply itself; "Ada" is the server's capitalised form of "ada".
        JSONObject session = new SecureSession(RuntimeEnvironment.getApplication()).read();
        assertEquals("Ada", session.getJSONObject("identity").getString("display_name"));
        assertEquals("sip.corvelo.example", session.getJSONObject("phone").getString("server"));
    }

    @Test public void mistakesShowTheirMessageAndKeepTheFormUsable() throws Exception {
        SignInActivity screen = form();
        // An empty email is refused without a request, so the status is checked at once.
        click(screen, "Send verification code");
        assertEquals("Enter your registered email address.", status(screen));
        // Polls until the send button reports enabled, taken as the end of the refused request;
        // the unregistered email prints no code line.
        type(screen, "Email address", "nobody@example.com"); View send = click(screen, "Send verification code"); await(send::isEnabled);
        assertEquals("No Corvelo account is registered for this email address.", status(screen));
        type(screen, "Email address", "ada@example.com"); click(screen, "Send verification code");
        await(() -> find(screen, "Verification code", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) != null);
        String code = code("ada@example.com");
        // Five digits are refused before any request.
        type(screen, "Verification code", "12345"); click(screen, "Verify and connect");
        assertEquals("Enter the complete six-digit code.", status(screen));
        // Chooses a six-digit code that cannot equal the real one, so the server refuses it.
        type(screen, "Verification code", code.equals("000000") ? "111111" : "000000"); View verify = click(screen, "Verify and connect"); await(verify::isEnabled);
        assertEquals("That code is not correct. Check the latest code and try again.", status(screen));
        assertTrue(verify.isEnabled());
    }

    @Test public void linksOpenTheBrowserOrSayHowAndLicencesShowTheirAssets() {
        SignInActivity screen = form(); String site = "https://corvelo.example/";
        // Each link must start an ACTION_VIEW intent with exactly this URL; browses consumes the
        // intent.
        click(screen, "Create free VoIP Account"); browses(screen, site + "myaccount/register");
        click(screen, "Privacy policy"); browses(screen, site + "voip/privacy-policy/");
        click(screen, "Delete account"); browses(screen, site + "voip/delete-account/");
        click(screen, "Open-source licences"); AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
        press(licences, "Read AGPLv3 licence"); assertTrue(opens("GNU AFFERO GENERAL PUBLIC LICENSE\nVersion 3"));
        press(licences, "Third-party notices"); assertTrue(opens("Third-party notices\n\nThis build bundles"));
        press(licences, "Source code and build instructions"); browses(screen, LegalInfo.SOURCE);
        // With no browser installed, starting the view intent throws ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The same missing browser gives two different fallbacks: a dialog for the privacy link,
        // the status line for account creation.
        click(screen, "Privacy policy"); AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open in your browser", shadowOf(none).getTitle().toString());
        assertEquals("Install or enable a browser to visit:\n" + site + "voip/privacy-policy/", shadowOf(none).getMessage().toString());
        click(screen, "Create free VoIP Account");
        assertEquals("Install or enable a browser to open " + site + "myaccount/register", status(screen));
    }

    @Test public void validateRefusesAnIncompletePhone() throws Exception {
        JSONObject phone = new JSONObject().put("server", "sip.corvelo.example").put("username", "ada").put("password", "secret").put("extension", "100");
        AccountApi.validate(phone);
        assertThrows(IllegalArgumentException.class, () -> AccountApi.validate(null));
        for (String key : new String[] {"server", "username", "password", "extension"}) {
            // Copying through toString leaves phone intact for the next key.
            JSONObject missing = new JSONObject(phone.toString()); missing.remove(key);
            assertThrows(key, IllegalArgumentException.class, () -> AccountApi.validate(missing));
        }
        // An empty value is refused like a missing key.
        assertThrows(IllegalArgumentException.class, () -> AccountApi.validate(new JSONObject(phone.toString()).put("password", "")));
    }

    private static SignInActivity form() {
        // First-run call setup is marked seen, so the splash leads straight to the sign-in form.
        RuntimeEnvironment.getApplication().getSharedPreferences("bvx_preferences", Context.MODE_PRIVATE).edit().putBoolean("call_alert_setup_seen_v3", true).commit();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // 1200 ms runs the main looper just past the 1150 ms splash.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200)); return screen;
    }
    // The stand-in prints each login's code on its console in place of an email.
    private static String code(String email) throws IOException {
        // readLine blocks until the process prints; the code is the last six characters of the
        // matching line.
        for (String line; (line = console.readLine()) != null; ) if (line.startsWith("code for " + email + ": ")) return line.substring(line.length() - 6);
        // Reached only when the console stream ends.
        throw new IOException("account stand-in stopped");
    }
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds; idling the main looper runs the
        // callbacks posted in the meantime. On timeout it returns quietly and the following
        // assertion fails instead.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(getMainLooper()).idle(); }
    }
    private static View find(Activity screen, String text, int by) {
        // Returns the first match or null, so type and click throw on a missing view.
        ArrayList<View> found = new ArrayList<>(); screen.getWindow().getDecorView().findViewsWithText(found, text, by); return found.isEmpty() ? null : found.get(0);
    }
    private static void type(Activity screen, String field, String value) { ((EditText) find(screen, field, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)).setText(value); }
    private static View click(Activity screen, String button) { View view = find(screen, button, View.FIND_VIEWS_WITH_TEXT); view.performClick(); return view; }
    /**
     * getNextStartedActivity removes the intent, so each call checks the next start in order.
     */
    private static void browses(Activity screen, String url) { Intent view = shadowOf(screen).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW, view.getAction()); assertEquals(url, view.getDataString()); }
    private static ArrayList<View> views(AlertDialog dialog, String text) { ArrayList<View> found = new ArrayList<>(); dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT); return found; }
    private static void press(AlertDialog dialog, String button) { views(dialog, button).get(0).performClick(); }
    /**
     * findViewsWithText matches substrings, so the startsWith check keeps only text that begins
     * the asset.
     */
    private static boolean opens(String start) { return views(ShadowAlertDialog.getLatestAlertDialog(), start).stream().anyMatch(v -> ((TextView) v).getText().toString().startsWith(start)); }
    // The status line is the form's only red text.
    private static String status(Activity screen) { return red(screen.getWindow().getDecorView()); }
    private static String red(View view) {
        // Searches depth first and returns the first visible TextView in this exact colour.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getCurrentTextColor() == 0xffb52f47) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { String text = red(((ViewGroup) view).getChildAt(i)); if (text != null) return text; }
        return null;
    }
}
