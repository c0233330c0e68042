// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: account settings; only whether it registers matters to the simulated provider.
package org.linphone.core;

public class AccountParams {
    boolean register;

    // Identity, registrar, routes, expiry and push only shape the native REGISTER, which the
    // stand-in has none of; they are accepted as the real SDK accepts valid values.
    public int setIdentityAddress(Address identity) { return 0; }
    public int setServerAddress(Address server) { return 0; }
    public int setRoutesAddresses(Address[] routes) { return 0; }
    public void setRegisterEnabled(boolean enabled) { register = enabled; }
    public void setExpires(int seconds) {}
    public void setPushNotificationAllowed(boolean allowed) {}
    public void setRemotePushNotificationAllowed(boolean allowed) {}
}
