// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: the entry point that makes the core and its value objects.
package org.linphone.core;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Factory {
    private static final Factory INSTANCE = new Factory();
    // ["Name"] <sip:[user@]host[:port][;params]>, or the bare URI.
    private static final Pattern URI = Pattern.compile("(?:\"?([^\"<]*?)\"?\\s*<)?sips?:(?:([^@:;>]+)@)?([^:;>@]+)(?::\\d+)?(?:;[^>]*)?>?");

    public static Factory instance() { return INSTANCE; }

    // Native log verbosity; the stand-in logs its media actions either way.
    public void setDebugMode(boolean enabled, String tag) {}
    /**
     * The paths and context are ignored here; the SDK reads its settings from these files.
     */
    public Core createCore(String configPath, String factoryConfigPath, Context context) { return new Core(); }
    public AuthInfo createAuthInfo(String username, String userId, String password, String ha1, String realm, String domain) {
        return new AuthInfo(username, password, domain);
    }
    /** Null when the text is not a SIP address, as in the SDK. */
    public Address createAddress(String text) {
        Matcher m = URI.matcher(text == null ? "" : text.trim());
        if (!m.matches()) return null;
        String name = m.group(1) == null || m.group(1).trim().isEmpty() ? null : m.group(1).trim();
        return new Address(name, m.group(2), m.group(3));
    }
}
