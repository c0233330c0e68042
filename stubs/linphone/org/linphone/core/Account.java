// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: a SIP account whose registration state the simulated provider moves.
package org.linphone.core;

public class Account {
    final AccountParams params;
    RegistrationState state = RegistrationState.None;

    Account(AccountParams params) { this.params = params; }

    public RegistrationState getState() { return state; }
}
