// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: SIP transport choice; the simulated signalling has no wire.
package org.linphone.core;

/**
 * Only Tls here; the SDK also has Udp, Tcp and Dtls.
 */
public enum TransportType { Tls }
