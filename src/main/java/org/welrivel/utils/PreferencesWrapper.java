/*
 * Keeps the SDK's settings in the application's default SharedPreferences, with three static
 * tables of fallback values by key: one for settings stored as Strings (numbers included), one for
 * booleans and one for floats. Each one-argument getter looks up the key's fallback in the
 * matching table and passes it to the two-argument getter, which returns the stored value or that
 * fallback when the key is unset. Integer settings are read with getString and parsed, so they
 * must be written with setPreferenceStringValue. Each setter writes one key with apply(). A static
 * helper builds the path of the log file.
 */
package org.welrivel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the SDK settings in the application's default shared preferences.
 * Numbers are kept as Strings and parsed when read as numbers.
 */
public class PreferencesWrapper {

    private static final String THIS_FILE = "PreferencesWrapper";

    /**
     * Subfolder of the application's private files directory in which getLogsFile places log
     * files.
     */
    private static final String LOGS_FOLDER = "logs";

    /**
     * Fallbacks for settings stored as Strings, including the numeric ones that
     * getPreferenceIntegerValue parses; package-visible, so other classes in this package can read
     * them.
     */
    static final Map<String, String> STRING_PREFS = new HashMap<>();
    /**
     * Fallbacks for getPreferenceBooleanValue(key); a key missing here reads as false.
     */
    static final Map<String, Boolean> BOOLEAN_PREFS = new HashMap<>();
    /**
     * Fallbacks for getPreferenceFloatValue(key); a key missing here reads as 0.
     */
    static final Map<String, Float> FLOAT_PREFS = new HashMap<>();

    static {
        // Numbers are kept as Strings so that getPreferenceIntegerValue can parse its fallback
        // from here, e.g. "5060" becomes 5060 for the UDP port.
        STRING_PREFS.put("log_level", "1");
        STRING_PREFS.put("network_udp_transport_port", "5060");
        STRING_PREFS.put("network_tcp_transport_port", "0");
        STRING_PREFS.put("network_tls_transport_port", "0");
        STRING_PREFS.put("network_udp_keep_alive_interval", "30");
        STRING_PREFS.put("network_tcp_keep_alive_interval", "180");
        STRING_PREFS.put("network_tls_keep_alive_interval", "180");
        // An empty value means no server: SipService sets up STUN only when "stun_server" holds
        // text.
        STRING_PREFS.put("stun_server", "");
        STRING_PREFS.put("turn_server", "");
        // SipService.watchRegistration skips its watch for any timeout of 0 or below, so this
        // value leaves registration unwatched.
        STRING_PREFS.put("register_timeout", "0");
        // Milliseconds SipService waits after a hang-up before hanging the call up again; 0 or
        // below turns that check off.
        STRING_PREFS.put("hangup_timeout", "3000");
        STRING_PREFS.put("user_agent", "welrivel");
        STRING_PREFS.put("snd_clock_rate", "8000");
        STRING_PREFS.put("echo_cancellation_tail", "200");
        STRING_PREFS.put("rtp_port", "4000");
        STRING_PREFS.put("media_quality", "4");
        STRING_PREFS.put("in_call_mode", "3");
        STRING_PREFS.put("dscp_val", "24");
        STRING_PREFS.put("tls_method", "0");
        STRING_PREFS.put("headset_action", "0");
        STRING_PREFS.put("auto_close_time", "1");
        STRING_PREFS.put("ringtone", "content://settings/system/ringtone");

        BOOLEAN_PREFS.put("has_already_setup_service", false);
        BOOLEAN_PREFS.put("has_been_quit", false);
        BOOLEAN_PREFS.put("log_use_direct_file", false);
        BOOLEAN_PREFS.put("enable_tcp", false);
        BOOLEAN_PREFS.put("enable_udp", true);
        BOOLEAN_PREFS.put("enable_tls", false);
        BOOLEAN_PREFS.put("enable_stun", false);
        BOOLEAN_PREFS.put("enable_ice", false);
        BOOLEAN_PREFS.put("enable_turn", false);
        BOOLEAN_PREFS.put("enable_dns_srv", false);
        BOOLEAN_PREFS.put("use_ipv6", false);
        BOOLEAN_PREFS.put("use_video", false);
        BOOLEAN_PREFS.put("use_sip_info_dtmf", false);
        BOOLEAN_PREFS.put("use_inband_dtmf", false);
        BOOLEAN_PREFS.put("echo_cancellation", false);
        BOOLEAN_PREFS.put("use_routing_api", false);
        BOOLEAN_PREFS.put("use_mode_api", false);
        BOOLEAN_PREFS.put("set_audio_generate_tone", false);
        BOOLEAN_PREFS.put("support_multiple_calls", false);
        BOOLEAN_PREFS.put("use_partial_wake_lock", false);
        BOOLEAN_PREFS.put("lock_wifi", false);
        BOOLEAN_PREFS.put("lock_wifi_perfs", false);
        BOOLEAN_PREFS.put("use_soft_volume", false);
        BOOLEAN_PREFS.put("telephony_management", true);
        BOOLEAN_PREFS.put("hold_sip_when_gsm_call_started", true);

        FLOAT_PREFS.put("snd_speaker_level", 1.0f);
        FLOAT_PREFS.put("snd_mic_level", 1.0f);
        FLOAT_PREFS.put("snd_bt_speaker_level", 1.0f);
        FLOAT_PREFS.put("snd_bt_mic_level", 1.0f);
        FLOAT_PREFS.put("initial_volume_level", 0.8f);
    }

    protected final Context context;
    /**
     * The application-wide default preferences, so wrappers built from any Context of the same app
     * read and write the same values.
     */
    protected final SharedPreferences prefs;

    public PreferencesWrapper(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setPreferenceStringValue(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value; each setter opens its own editor.
        prefs.edit().putString(key, value).apply();
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setPreferenceFloatValue(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public String getPreferenceStringValue(String key) {
        // A key absent from STRING_PREFS passes null as the fallback, so an unset key with no
        // fallback returns null.
        return getPreferenceStringValue(key, STRING_PREFS.get(key));
    }

    public String getPreferenceStringValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean getPreferenceBooleanValue(String key) {
        Boolean defaultValue = BOOLEAN_PREFS.get(key);
        // A key absent from BOOLEAN_PREFS falls back to false instead of unboxing null.
        return getPreferenceBooleanValue(key, defaultValue != null && defaultValue);
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public float getPreferenceFloatValue(String key) {
        Float defaultValue = FLOAT_PREFS.get(key);
        // A key absent from FLOAT_PREFS falls back to 0 instead of unboxing null.
        return getPreferenceFloatValue(key, defaultValue != null ? defaultValue : 0f);
    }

    public float getPreferenceFloatValue(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    /**
     * The stored String parsed as int; the default value when unset or not a number.
     */
    public int getPreferenceIntegerValue(String key) {
        // The fallback String is parsed too, e.g. "3000" for hangup_timeout gives 3000; a key
        // absent from STRING_PREFS falls back to 0.
        String defaultValue = STRING_PREFS.get(key);
        return getPreferenceIntegerValue(key, defaultValue != null ? Integer.parseInt(defaultValue) : 0);
    }

    public int getPreferenceIntegerValue(String key, int defaultValue) {
        // A null default tells an unset key apart from a stored one, so only a stored value is
        // parsed.
        String value = prefs.getString(key, null);
        if (value != null) {
            try {
                // trim() lets " 5060 " parse as 5060; a value that still isn't a number, such as
                // "abc", is logged and the default is returned.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                Log.e(THIS_FILE, "Invalid integer " + value + " for " + key);
            }
        }
        return defaultValue;
    }

    /**
     * The log file in the logs folder of the application's files: logs.txt, or a new
     * time-stamped file when newFile is set; null without a context.
     */
    public static File getLogsFile(Context ctx, boolean newFile) {
        if (ctx == null) {
            return null;
        }
        // The folder is only named here, not created; whoever writes the file must make sure it
        // exists.
        File dir = new File(ctx.getFilesDir(), LOGS_FOLDER);
        // The current time in milliseconds gives files created in different milliseconds different
        // names.
        String name = newFile ? "logs_" + System.currentTimeMillis() + ".txt" : "logs.txt";
        return new File(dir, name);
    }
}
