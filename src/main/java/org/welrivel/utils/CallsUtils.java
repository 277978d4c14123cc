/*
 * Turns a call session's current invite state into a fixed English status label for display.
 */
package org.welrivel.utils;

import android.content.Context;

import org.welrivel.api.SipCallSession;

public class CallsUtils {
	
	/**
	 * Only the state code is read. The NULL state yields "ERROR", and a code outside the listed
	 * states yields an empty string.
	 */
	public static final String getStringCallState(SipCallSession pjSession, Context ctx) {
		int callState = pjSession.getCallState();
		switch (callState) {
		case SipCallSession.InvState.CALLING:
			return "Calling…";
			
		case SipCallSession.InvState.CONFIRMED:
			return "Talking";
			
		case SipCallSession.InvState.CONNECTING:
			return "Connecting…";
			
		case SipCallSession.InvState.DISCONNECTED:
			return "Hung up";
			
		case SipCallSession.InvState.EARLY:
			return "Ringing…";
			
		case SipCallSession.InvState.INCOMING:
			return "Incoming call…";
			
		case SipCallSession.InvState.NULL:
			return "ERROR";

		default:
			return "";
		}
	}
}
