// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: why a call ended.
package org.linphone.core;

/**
 * Only four of the SDK's many reasons exist here.
 */
public enum Reason { None, Busy, Declined, NotAnswered }
