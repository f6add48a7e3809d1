/*
 * Compile-time stand-in for Android's hidden telephony interface, declaring the two members that
 * IncomingCall calls. At run time the host's own interface is loaded in its place.
 */
package com.android.internal.telephony;

import android.os.IInterface;

public interface ITelephony extends IInterface {

	void silenceRinger();

	void answerRingingCall();
}
