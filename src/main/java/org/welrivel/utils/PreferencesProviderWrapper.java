/*
 * Typed readers and writers for the SIP settings kept in SharedPreferences, built on the prefs,
 * context and get/set helpers inherited from PreferencesWrapper. resetAllDefaultValues writes
 * every inherited default in one editor, together with the set-up flag that AbtoPhoneCfg checks
 * before seeding. The network checks ask ConnectivityManager for the active network on each call
 * rather than caching it. Codec priorities share one key scheme between codecKey, getCodecPriority
 * and setCodecPriority, so a priority written by one is found by the other.
 */
package org.welrivel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Service side view of the SDK settings: the typed readers behind ISipConfiguration.
 */
public class PreferencesProviderWrapper extends PreferencesWrapper {

    public PreferencesProviderWrapper(Context context) {
        super(context);
    }

    /**
     * Writes every default value and marks the service as set up.
     */
    public void resetAllDefaultValues() {
        // One editor covers all three maps, so the defaults and the flag are committed together.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> e : STRING_PREFS.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Boolean> e : BOOLEAN_PREFS.entrySet()) {
            editor.putBoolean(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Float> e : FLOAT_PREFS.entrySet()) {
            editor.putFloat(e.getKey(), e.getValue());
        }
        // Written along with the defaults, so a later AbtoPhoneCfg skips this reset and keeps
        // values set since.
        editor.putBoolean("has_already_setup_service", true);
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }

    // Network

    private boolean isConnected() {
        // Any connected active network counts; its type is not checked.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Outgoing and incoming share the same test, so both depend only on whether the active network
     * is connected.
     */
    public boolean isValidConnectionForOutgoing() {
        return isConnected();
    }

    public boolean isValidConnectionForIncoming() {
        return isConnected();
    }

    /**
     * Type names of the networks on which incoming calls can come now: the active one.
     */
    public List<String> getAllIncomingNetworks() {
        // Holds at most one name, the active network's type; the list is empty when nothing is
        // connected.
        List<String> networks = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            networks.add(ni.getTypeName());
        }
        return networks;
    }

    public boolean isTCPEnabled() {
        return getPreferenceBooleanValue("enable_tcp");
    }

    public boolean isUDPEnabled() {
        return getPreferenceBooleanValue("enable_udp");
    }

    public boolean isTLSEnabled() {
        return getPreferenceBooleanValue("enable_tls");
    }

    public boolean useIPv6() {
        return getPreferenceBooleanValue("use_ipv6");
    }

    public int getUDPTransportPort() {
        return getPreferenceIntegerValue("network_udp_transport_port");
    }

    public int getTCPTransportPort() {
        return getPreferenceIntegerValue("network_tcp_transport_port");
    }

    public int getTLSTransportPort() {
        return getPreferenceIntegerValue("network_tls_transport_port");
    }

    public int getUdpKeepAliveInterval() {
        return getPreferenceIntegerValue("network_udp_keep_alive_interval");
    }

    public int getTcpKeepAliveInterval() {
        return getPreferenceIntegerValue("network_tcp_keep_alive_interval");
    }

    public int getTlsKeepAliveInterval() {
        return getPreferenceIntegerValue("network_tls_keep_alive_interval");
    }

    public int getRTPPort() {
        return getPreferenceIntegerValue("rtp_port");
    }

    public boolean enableDNSSRV() {
        return getPreferenceBooleanValue("enable_dns_srv");
    }

    public int getDSCPVal() {
        return getPreferenceIntegerValue("dscp_val");
    }

    public int getTLSMethod() {
        return getPreferenceIntegerValue("tls_method");
    }

    /**
     * The ICE, TURN and STUN flags are returned as 1 or 0 rather than as booleans.
     */
    public int getIceEnabled() {
        return getPreferenceBooleanValue("enable_ice") ? 1 : 0;
    }

    public int getTurnEnabled() {
        return getPreferenceBooleanValue("enable_turn") ? 1 : 0;
    }

    public int getStunEnabled() {
        return getPreferenceBooleanValue("enable_stun") ? 1 : 0;
    }

    public String getTurnServer() {
        return getPreferenceStringValue("turn_server");
    }

    public String getUserAgent() {
        return getPreferenceStringValue("user_agent");
    }

    // Media

    public int getLogLevel() {
        return getPreferenceIntegerValue("log_level");
    }

    public int getInCallMode() {
        return getPreferenceIntegerValue("in_call_mode");
    }

    /**
     * The integer preference is widened to long; the echo cancellation tail and media quality
     * readers do the same.
     */
    public long getClockRate() {
        return getPreferenceIntegerValue("snd_clock_rate");
    }

    public boolean useRoutingApi() {
        return getPreferenceBooleanValue("use_routing_api");
    }

    public boolean useModeApi() {
        return getPreferenceBooleanValue("use_mode_api");
    }

    public boolean generateForSetCall() {
        return getPreferenceBooleanValue("set_audio_generate_tone");
    }

    public float getInitialVolumeLevel() {
        return getPreferenceFloatValue("initial_volume_level");
    }

    public String getRingtone() {
        return getPreferenceStringValue("ringtone");
    }

    public int getHeadsetAction() {
        return getPreferenceIntegerValue("headset_action");
    }

    public int getAutoCloseTime() {
        return getPreferenceIntegerValue("auto_close_time");
    }

    public boolean hasEchoCancellation() {
        return getPreferenceBooleanValue("echo_cancellation");
    }

    public long getEchoCancellationTail() {
        return getPreferenceIntegerValue("echo_cancellation_tail");
    }

    public long getMediaQuality() {
        return getPreferenceIntegerValue("media_quality");
    }

    public boolean useSipInfoDtmf() {
        return getPreferenceBooleanValue("use_sip_info_dtmf");
    }

    public boolean forceDtmfInBand() {
        return getPreferenceBooleanValue("use_inband_dtmf");
    }

    /**
     * RTP (RFC 2833) is the DTMF method when neither SIP INFO nor in-band is chosen.
     */
    public boolean forceDtmfRTP() {
        // True only when both the SIP INFO and the in-band flags are off; either flag on gives
        // false.
        return !useSipInfoDtmf() && !forceDtmfInBand();
    }

    public String getSystemProp(String prop) {
        return SystemProperties.get(prop);
    }

    /**
     * Records whether the library can do cap (key "lib_cap_&lt;cap&gt;").
     */
    public void setLibCapability(String cap, boolean canDo) {
        // A capability name X is stored under lib_cap_X, so each capability has its own boolean
        // key.
        setPreferenceBooleanValue("lib_cap_" + cap, canDo);
    }

    // Codecs

    /**
     * Records the audio codecs the stack offers, as "name|name|...".
     */
    public void setCodecList(List<String> codecs) {
        // Example: the list [A, B] is stored as A|B; an empty list gives an empty string.
        setPreferenceStringValue("codecs_list", TextUtils.join("|", codecs));
    }

    public void setVideoCodecList(List<String> codecs) {
        setPreferenceStringValue("video_codecs_list", TextUtils.join("|", codecs));
    }

    private static String codecKey(String codecName, String type) {
        // A name N and type T give codec_N_T; the getter and the setter both go through here, so
        // they address the same key.
        return "codec_" + codecName + "_" + type;
    }

    /**
     * Priority of the codec (0 disables it); defaultValue when unset.
     */
    public int getCodecPriority(String codecName, String type, String defaultValue) {
        // defaultValue must be a decimal integer string, or Integer.parseInt throws
        // NumberFormatException, even when a stored priority exists.
        return getPreferenceIntegerValue(codecKey(codecName, type), Integer.parseInt(defaultValue));
    }

    public void setCodecPriority(String codecName, String type, String newValue) {
        // The priority is written as a string under the same key that getCodecPriority reads.
        setPreferenceStringValue(codecKey(codecName, type), newValue);
    }
}
