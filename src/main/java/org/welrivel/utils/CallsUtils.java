package org.welrivel.utils;

import android.content.Context;

import org.welrivel.api.SipCallSession;

public class CallsUtils {
	
	/**
	 * Maps the session's call state code to a display label. An unrecognised code gives an empty
	 * string, never null.
	 */
	public static final String getStringCallState(SipCallSession pjSession, Context ctx) {
		int callState = pjSession.getCallState();
		switch (callState) {
		case 1:
			return "Calling…";
			
		case 5:
			return "Talking";
			
		case 4:
			return "Connecting…";
			
		case 6:
			return "Hung up";
			
		case 3:
			return "Ringing…";
			
		case 2:
			return "Incoming call…";
			
		case 0:
			return "ERROR";

		default:
			return "";
		}
	}
}
