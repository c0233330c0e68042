// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: media encryption choice; the simulated media is not encrypted.
package org.linphone.core;

/**
 * Only SRTP here; the SDK also has None, ZRTP and DTLS.
 */
public enum MediaEncryption { SRTP }
