// STAND-IN for the Corvelo account sign-in service, which is not part of this app and is not rebuilt
// here. A tiny local HTTP server (JDK only) that speaks the JSON the app's NativeLogin sends:
//   POST /login {email}          registered email: a fresh random six-digit code, printed on this
//                                console in place of an email; answers {verify, hint, login token}
//   POST /verify {login, code}   the right code marks the login verified; a wrong one is refused
//   POST /provision {login}      a verified login gets its session: identity and SIP phone
// Refusals are 4xx with a user-facing {"message"}. Registered emails come from the command line.
// Run: java stubs/account-server/AccountServer.java PORT EMAIL...   (PORT 0 picks a free port)
// and point the app at it with the system property voip.account.api=http://127.0.0.1:PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {
    static final SecureRandom random = new SecureRandom();
    static final class Login { final String email, code; boolean verified; Login(String email, String code) { this.email = email; this.code = code; } }

    public static void main(String[] args) throws IOException {
        List<String> emails = Arrays.asList(args).subList(1, args.length);
        Map<String, Login> logins = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), path = x.getRequestURI().getPath();
            Login login = logins.get(field(body, "login"));
            if (path.equals("/login")) {
                String email = field(body, "email");
                if (!emails.contains(email)) { reply(x, 404, message("No Corvelo account is registered for this email address.")); return; }
                String token = new BigInteger(128, random).toString(16), code = String.format("%06d", random.nextInt(1_000_000));
                logins.put(token, new Login(email, code)); System.out.println("code for " + email + ": " + code);
                reply(x, 200, "{\"verify\":true,\"hint\":\"Enter the six-digit code we sent to " + email + ".\",\"login\":\"" + token + "\"}");
            } else if (login == null) reply(x, 401, message("This sign-in has expired. Please enter your email again."));
            else if (path.equals("/verify")) {
                if (!login.code.equals(field(body, "code"))) { reply(x, 401, message("That code is not correct. Check the latest code and try again.")); return; }
                login.verified = true; reply(x, 200, "{\"verify\":false}");
            } else if (path.equals("/provision") && login.verified) {
                String user = login.email.substring(0, login.email.indexOf('@')); StringBuilder name = new StringBuilder();
                for (String part : user.split("[._-]+")) if (!part.isEmpty()) name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
                reply(x, 200, "{\"identity\":{\"display_name\":\"" + name + "\",\"email\":\"" + login.email + "\"},\"phone\":{\"server\":\"sip.corvelo.example\",\"username\":\""
                    + user + "\",\"password\":\"" + new BigInteger(96, random).toString(36) + "\",\"extension\":\"" + (100 + emails.indexOf(login.email)) + "\"}}");
            } else reply(x, 403, message("Verify your email address before connecting."));
        });
        server.start();
        System.out.println("account service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    // The app sends flat JSON with plain string values, so a pattern is enough to read a field.
    static String field(String json, String name) { Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json); return m.find() ? m.group(1) : ""; }
    static String message(String text) { return "{\"message\":\"" + text + "\"}"; }
    static void reply(HttpExchange x, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8); x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length); try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
