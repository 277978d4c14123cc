/*
 * Holds the SIP configuration as process-wide static fields, which parseSettings fills from a Gson
 * JSON tree and the VOIP manager and incoming-call service read.
 */
package com.ixdarex.android.apps.voip;

import android.text.TextUtils;

import com.google.gson.JsonObject;

@SuppressWarnings("unused")
public class Settings {
	
	public static String SIP_server = null;
	public static String SIP_proxy_server = null;
	public static int SIP_port = 5060;
	
	public static String SIP_Extension = null;
	public static String SIP_AUTH = null;
	public static String SIP_AUTH_password = null;
	public static String internal_dial_prefix = null;
	public static String external_dial_prefix = null;
	
    public static boolean parseSettings(
    		JsonObject settings
			){

    // The path must be config.integrations.voip.Abto. A missing level returns false, and a level
    // that is not a JSON object throws ClassCastException, which the outer catch turns into false.
    if (settings!= null)
		try {			
			JsonObject config = (JsonObject) settings.get("config");
			if (config == null)
				return false;
			
			JsonObject integrations = (JsonObject) config.get("integrations");
			if (integrations == null)
				return false;
			
			JsonObject voip = (JsonObject) integrations.get("voip"); 
			if (voip == null)
				return false;
		
			// For optional keys, an absent key makes get return null, the getter call throws, and
			// the field is set to null.
			try {
				internal_dial_prefix = voip.get("internal_dial_prefix").getAsString();
			} catch(Exception e) {
				internal_dial_prefix = null;
			}

			try {
			    external_dial_prefix = voip.get("external_dial_prefix").getAsString();
			} catch(Exception e) {
			    external_dial_prefix = null;
			}

			JsonObject Abto = (JsonObject) voip.get("Abto");
			if (Abto == null)
				return false;
						
			// SIP_server and SIP_port have no local catch, so if either key is absent the outer
			// catch returns false.
			SIP_server = Abto.get("SIP_server").getAsString();
			
			try {
				SIP_proxy_server = Abto.get("SIP_proxy_server").getAsString();
			} catch(Exception e) {
				SIP_proxy_server = null;
			}
			
			if (SIP_server == null)
				return false;					

			SIP_port = Abto.get("SIP_port").getAsInt();
			// A port of 0 falls back to the default, so 0 becomes 5060.
			if (SIP_port == 0)
				SIP_port = 5060;
			
			try {
				SIP_AUTH = Abto.get("SIP_AUTH").getAsString();
			} catch(Exception e) {
				SIP_AUTH = null;
			}

			try {
				SIP_AUTH_password = Abto.get("SIP_AUTH_password").getAsString();
			} catch(Exception e) {
				SIP_AUTH_password = null;
			}
			
			// An empty proxy or password is stored as null, so "" becomes null.
			if (TextUtils.isEmpty(SIP_proxy_server)){
				SIP_proxy_server=null;
			}

			if (TextUtils.isEmpty(SIP_AUTH_password)){
				SIP_AUTH_password=null;
			}

			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
    }

	
}
