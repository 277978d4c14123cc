/*
 * Shared keys: the local broadcast action string and the incoming-call action code.
 */
package com.ixdarex.android.apps.voip;

@SuppressWarnings({"unused"})
public class Constants {
	public final static String BROADCASTING_VOIP_TO_APP = "BROADCASTING_VOIP_TO_APP";
	public static int BroadcastVOIP_OnIncomingCall  = 101;
}
