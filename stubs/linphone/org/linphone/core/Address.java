// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: a SIP address parsed from its text.
package org.linphone.core;

public class Address {
    private final String username, domain;
    private String displayName;

    Address(String displayName, String username, String domain) { this.displayName = displayName; this.username = username; this.domain = domain; }

    public String getUsername() { return username; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    // The transport only matters to native signalling, which the stand-in has none of.
    public void setTransport(TransportType transport) {}
    @Override public String toString() { return "sip:" + (username == null ? "" : username + "@") + domain; }
}
