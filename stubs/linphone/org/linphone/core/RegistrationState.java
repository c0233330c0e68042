// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: registration states of an account as the simulated SIP provider reports them.
package org.linphone.core;

public enum RegistrationState { None, Progress, Ok, Cleared, Failed }
