package com.android.internal.telephony;

/**
 * Stand-in for the platform's hidden telephony interface, which the public SDK does not hold:
 * only the member the call receivers use. At run time the platform's own interface is loaded.
 */
public interface ITelephony {

	boolean endCall();
}
