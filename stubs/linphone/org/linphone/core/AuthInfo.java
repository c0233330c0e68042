// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: the credentials handed to the core; the simulated provider accepts any.
package org.linphone.core;

public class AuthInfo {
    final String username, password, domain;

    AuthInfo(String username, String password, String domain) { this.username = username; this.password = password; this.domain = domain; }
}
