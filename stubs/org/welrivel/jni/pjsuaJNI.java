/*
 * Implements in Java the static entry points that the pjsua bindings call. A struct pointer is a
 * Heap handle whose fields are stored by name. SIP operations go through the current SipEngine,
 * and when no engine exists most of them return PJ_EINVALIDOP. Conference, player and recorder
 * calls go to AudioBridge and WavFiles. Unlike the native pjsua library, most video, sound-device
 * and ZRTP calls here only record the values given, and optional arguments such as message data
 * are ignored.
 */
package org.welrivel.jni;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the native SIP/media library (the JNI side of the pjsua module), which can't be had.
 * Plain Java: struct memory is the Heap handle table, SIP signalling is SipEngine over JAIN-SIP, and the
 * conference bridge, calls' RTP audio and WAV files are AudioBridge, RtpStream and WavFiles. Sound
 * devices, cameras, video rendering and ZRTP are stand-ins that keep the state set on them.
 */
public class pjsuaJNI {
    private static final Map<Long, Object> directors = new ConcurrentHashMap<>();
    private static final Set<Integer> players = new HashSet<>();
    private static final Set<Integer> recorders = new HashSet<>();
    static final Map<Integer, Object> windows = new ConcurrentHashMap<>();
    static final Map<Integer, Object> previews = new ConcurrentHashMap<>();
    private static volatile Object capturer;
    private static volatile boolean nullSndDev;
    private static volatile long protectCallback, unprotectCallback;

    private static SipEngine ua() {
        return SipEngine.get();
    }

    private static SipEngine.Call call(int id) {
        SipEngine e = ua();
        return e == null ? null : e.call(id);
    }

    private static String str(long p) {
        return Heap.getStr(p);
    }

    private static int ival(long p, String f) {
        return p == 0L ? 0 : (int) Heap.getL(p, f);
    }

    // ---- strings

    public static long new_pj_str_t() { return Heap.alloc(); }
    public static void delete_pj_str_t(long p) { Heap.free(p); }
    public static void pj_str_t_ptr_set(long p, pj_str_t self, String v) { Heap.setStr(p, v); }
    public static String pj_str_t_ptr_get(long p, pj_str_t self) { return Heap.getStr(p); }
    public static long pj_str_t_slen_get(long p, pj_str_t self) { return Heap.getL(p, "slen"); }

    public static long pj_str_copy(String s) {
        return Heap.newStr(s);
    }

    /**
     * The buf argument is ignored and a new Heap string is returned instead. Only the six listed
     * status codes get a message, and every other code reads "Unknown error" plus its number,
     * whereas the native library writes into the caller's buffer and describes far more codes.
     */
    public static long strerror(String buf, int status) {
        String text;
        switch (status) {
            case SipEngine.PJ_SUCCESS: text = "Success"; break;
            case SipEngine.PJ_EINVAL: text = "Invalid argument"; break;
            case SipEngine.PJ_ENOTFOUND: text = "Not found"; break;
            case SipEngine.PJ_ETOOMANY: text = "Too many objects of the specified type"; break;
            case SipEngine.PJ_ENOTSUP: text = "Option/operation is not supported"; break;
            case SipEngine.PJ_EINVALIDOP: text = "Invalid operation"; break;
            default: text = "Unknown error " + status;
        }
        return Heap.newStr(text);
    }

    // ---- structs
    public static long new_dynamic_factory() { return Heap.alloc(); }
    public static void delete_dynamic_factory(long p) { Heap.free(p); }
    /**
     * A setter for a nested struct or string field copies the value's fields into the parent's
     * sub-handle rather than storing the pointer. The getter returns that sub-handle, so a change
     * made through it shows up in the parent.
     */
    public static void dynamic_factory_shared_lib_path_set(long p, dynamic_factory self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "shared_lib_path")); }
    public static long dynamic_factory_shared_lib_path_get(long p, dynamic_factory self) { return Heap.sub(p, "shared_lib_path"); }
    public static void dynamic_factory_init_factory_name_set(long p, dynamic_factory self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "init_factory_name")); }
    public static long dynamic_factory_init_factory_name_get(long p, dynamic_factory self) { return Heap.sub(p, "init_factory_name"); }
    public static long new_pjmedia_jb_state() { return Heap.alloc(); }
    public static void delete_pjmedia_jb_state(long p) { Heap.free(p); }
    public static void pjmedia_jb_state_frame_size_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "frame_size", v); }
    public static long pjmedia_jb_state_frame_size_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "frame_size"); }
    public static void pjmedia_jb_state_min_prefetch_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "min_prefetch", v); }
    public static long pjmedia_jb_state_min_prefetch_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "min_prefetch"); }
    public static void pjmedia_jb_state_max_prefetch_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "max_prefetch", v); }
    public static long pjmedia_jb_state_max_prefetch_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "max_prefetch"); }
    public static void pjmedia_jb_state_burst_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "burst", v); }
    public static long pjmedia_jb_state_burst_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "burst"); }
    public static void pjmedia_jb_state_prefetch_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "prefetch", v); }
    public static long pjmedia_jb_state_prefetch_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "prefetch"); }
    public static void pjmedia_jb_state_size_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "size", v); }
    public static long pjmedia_jb_state_size_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "size"); }
    public static void pjmedia_jb_state_avg_delay_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "avg_delay", v); }
    public static long pjmedia_jb_state_avg_delay_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "avg_delay"); }
    public static void pjmedia_jb_state_min_delay_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "min_delay", v); }
    public static long pjmedia_jb_state_min_delay_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "min_delay"); }
    public static void pjmedia_jb_state_max_delay_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "max_delay", v); }
    public static long pjmedia_jb_state_max_delay_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "max_delay"); }
    public static void pjmedia_jb_state_dev_delay_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "dev_delay", v); }
    public static long pjmedia_jb_state_dev_delay_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "dev_delay"); }
    public static void pjmedia_jb_state_avg_burst_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "avg_burst", v); }
    public static long pjmedia_jb_state_avg_burst_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "avg_burst"); }
    public static void pjmedia_jb_state_lost_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "lost", v); }
    public static long pjmedia_jb_state_lost_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "lost"); }
    public static void pjmedia_jb_state_discard_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "discard", v); }
    public static long pjmedia_jb_state_discard_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "discard"); }
    public static void pjmedia_jb_state_empty_set(long p, pjmedia_jb_state self, long v) { Heap.set(p, "empty", v); }
    public static long pjmedia_jb_state_empty_get(long p, pjmedia_jb_state self) { return Heap.getL(p, "empty"); }
    public static long new_pjmedia_rect_size() { return Heap.alloc(); }
    public static void delete_pjmedia_rect_size(long p) { Heap.free(p); }
    public static void pjmedia_rect_size_w_set(long p, pjmedia_rect_size self, long v) { Heap.set(p, "w", v); }
    public static long pjmedia_rect_size_w_get(long p, pjmedia_rect_size self) { return Heap.getL(p, "w"); }
    public static void pjmedia_rect_size_h_set(long p, pjmedia_rect_size self, long v) { Heap.set(p, "h", v); }
    public static long pjmedia_rect_size_h_get(long p, pjmedia_rect_size self) { return Heap.getL(p, "h"); }
    public static long new_pjmedia_rtcp_stat() { return Heap.alloc(); }
    public static void delete_pjmedia_rtcp_stat(long p) { Heap.free(p); }
    public static void pjmedia_rtcp_stat_start_set(long p, pjmedia_rtcp_stat self, long v, pj_time_val value) { Heap.copy(v, Heap.sub(p, "start")); }
    public static long pjmedia_rtcp_stat_start_get(long p, pjmedia_rtcp_stat self) { return Heap.sub(p, "start"); }
    public static void pjmedia_rtcp_stat_tx_set(long p, pjmedia_rtcp_stat self, long v, pjmedia_rtcp_stream_stat value) { Heap.copy(v, Heap.sub(p, "tx")); }
    public static long pjmedia_rtcp_stat_tx_get(long p, pjmedia_rtcp_stat self) { return Heap.sub(p, "tx"); }
    public static void pjmedia_rtcp_stat_rx_set(long p, pjmedia_rtcp_stat self, long v, pjmedia_rtcp_stream_stat value) { Heap.copy(v, Heap.sub(p, "rx")); }
    public static long pjmedia_rtcp_stat_rx_get(long p, pjmedia_rtcp_stat self) { return Heap.sub(p, "rx"); }
    public static void pjmedia_rtcp_stat_rtt_set(long p, pjmedia_rtcp_stat self, long v) { Heap.copy(v, Heap.sub(p, "rtt")); }
    public static long pjmedia_rtcp_stat_rtt_get(long p, pjmedia_rtcp_stat self) { return Heap.sub(p, "rtt"); }
    public static void pjmedia_rtcp_stat_rtp_tx_last_ts_set(long p, pjmedia_rtcp_stat self, long v) { Heap.set(p, "rtp_tx_last_ts", v); }
    public static long pjmedia_rtcp_stat_rtp_tx_last_ts_get(long p, pjmedia_rtcp_stat self) { return Heap.getL(p, "rtp_tx_last_ts"); }
    public static void pjmedia_rtcp_stat_rtp_tx_last_seq_set(long p, pjmedia_rtcp_stat self, int v) { Heap.set(p, "rtp_tx_last_seq", (long) v); }
    public static int pjmedia_rtcp_stat_rtp_tx_last_seq_get(long p, pjmedia_rtcp_stat self) { return (int) Heap.getL(p, "rtp_tx_last_seq"); }
    public static void pjmedia_rtcp_stat_peer_sdes_set(long p, pjmedia_rtcp_stat self, long v) { Heap.copy(v, Heap.sub(p, "peer_sdes")); }
    public static long pjmedia_rtcp_stat_peer_sdes_get(long p, pjmedia_rtcp_stat self) { return Heap.sub(p, "peer_sdes"); }
    public static void pjmedia_rtcp_stat_peer_sdes_buf__set(long p, pjmedia_rtcp_stat self, String v) { Heap.set(p, "peer_sdes_buf_", v); }
    public static String pjmedia_rtcp_stat_peer_sdes_buf__get(long p, pjmedia_rtcp_stat self) { return Heap.getS(p, "peer_sdes_buf_"); }
    public static long new_pjmedia_rtcp_stream_stat() { return Heap.alloc(); }
    public static void delete_pjmedia_rtcp_stream_stat(long p) { Heap.free(p); }
    public static void pjmedia_rtcp_stream_stat_update_set(long p, pjmedia_rtcp_stream_stat self, long v, pj_time_val value) { Heap.copy(v, Heap.sub(p, "update")); }
    public static long pjmedia_rtcp_stream_stat_update_get(long p, pjmedia_rtcp_stream_stat self) { return Heap.sub(p, "update"); }
    public static void pjmedia_rtcp_stream_stat_update_cnt_set(long p, pjmedia_rtcp_stream_stat self, long v) { Heap.set(p, "update_cnt", v); }
    public static long pjmedia_rtcp_stream_stat_update_cnt_get(long p, pjmedia_rtcp_stream_stat self) { return Heap.getL(p, "update_cnt"); }
    public static void pjmedia_rtcp_stream_stat_pkt_set(long p, pjmedia_rtcp_stream_stat self, long v) { Heap.set(p, "pkt", v); }
    public static long pjmedia_rtcp_stream_stat_pkt_get(long p, pjmedia_rtcp_stream_stat self) { return Heap.getL(p, "pkt"); }
    public static void pjmedia_rtcp_stream_stat_bytes_set(long p, pjmedia_rtcp_stream_stat self, long v) { Heap.set(p, "bytes", v); }
    public static long pjmedia_rtcp_stream_stat_bytes_get(long p, pjmedia_rtcp_stream_stat self) { return Heap.getL(p, "bytes"); }
    public static void pjmedia_rtcp_stream_stat_discard_set(long p, pjmedia_rtcp_stream_stat self, long v) { Heap.set(p, "discard", v); }
    public static long pjmedia_rtcp_stream_stat_discard_get(long p, pjmedia_rtcp_stream_stat self) { return Heap.getL(p, "discard"); }
    public static void pjmedia_rtcp_stream_stat_loss_set(long p, pjmedia_rtcp_stream_stat self, long v) { Heap.set(p, "loss", v); }
    public static long pjmedia_rtcp_stream_stat_loss_get(long p, pjmedia_rtcp_stream_stat self) { return Heap.getL(p, "loss"); }
    public static void pjmedia_rtcp_stream_stat_reorder_set(long p, pjmedia_rtcp_stream_stat self, long v) { Heap.set(p, "reorder", v); }
    public static long pjmedia_rtcp_stream_stat_reorder_get(long p, pjmedia_rtcp_stream_stat self) { return Heap.getL(p, "reorder"); }
    public static void pjmedia_rtcp_stream_stat_dup_set(long p, pjmedia_rtcp_stream_stat self, long v) { Heap.set(p, "dup", v); }
    public static long pjmedia_rtcp_stream_stat_dup_get(long p, pjmedia_rtcp_stream_stat self) { return Heap.getL(p, "dup"); }
    public static void pjmedia_rtcp_stream_stat_loss_period_set(long p, pjmedia_rtcp_stream_stat self, long v) { Heap.copy(v, Heap.sub(p, "loss_period")); }
    public static long pjmedia_rtcp_stream_stat_loss_period_get(long p, pjmedia_rtcp_stream_stat self) { return Heap.sub(p, "loss_period"); }
    public static void pjmedia_rtcp_stream_stat_jitter_set(long p, pjmedia_rtcp_stream_stat self, long v) { Heap.copy(v, Heap.sub(p, "jitter")); }
    public static long pjmedia_rtcp_stream_stat_jitter_get(long p, pjmedia_rtcp_stream_stat self) { return Heap.sub(p, "jitter"); }
    public static long new_pjrpid_element() { return Heap.alloc(); }
    public static void delete_pjrpid_element(long p) { Heap.free(p); }
    public static void pjrpid_element_type_set(long p, pjrpid_element self, long v) { Heap.copy(v, Heap.sub(p, "type")); }
    public static long pjrpid_element_type_get(long p, pjrpid_element self) { return Heap.sub(p, "type"); }
    public static void pjrpid_element_id_set(long p, pjrpid_element self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "id")); }
    public static long pjrpid_element_id_get(long p, pjrpid_element self) { return Heap.sub(p, "id"); }
    public static void pjrpid_element_activity_set(long p, pjrpid_element self, int v) { Heap.set(p, "activity", (long) v); }
    public static int pjrpid_element_activity_get(long p, pjrpid_element self) { return (int) Heap.getL(p, "activity"); }
    public static void pjrpid_element_note_set(long p, pjrpid_element self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "note")); }
    public static long pjrpid_element_note_get(long p, pjrpid_element self) { return Heap.sub(p, "note"); }
    public static long new_pjsua_call_media_info() { return Heap.alloc(); }
    public static void delete_pjsua_call_media_info(long p) { Heap.free(p); }
    public static void pjsua_call_media_info_index_set(long p, pjsua_call_media_info self, long v) { Heap.set(p, "index", v); }
    public static long pjsua_call_media_info_index_get(long p, pjsua_call_media_info self) { return Heap.getL(p, "index"); }
    public static void pjsua_call_media_info_type_set(long p, pjsua_call_media_info self, int v) { Heap.set(p, "type", (long) v); }
    public static int pjsua_call_media_info_type_get(long p, pjsua_call_media_info self) { return (int) Heap.getL(p, "type"); }
    public static void pjsua_call_media_info_dir_set(long p, pjsua_call_media_info self, int v) { Heap.set(p, "dir", (long) v); }
    public static int pjsua_call_media_info_dir_get(long p, pjsua_call_media_info self) { return (int) Heap.getL(p, "dir"); }
    public static void pjsua_call_media_info_status_set(long p, pjsua_call_media_info self, int v) { Heap.set(p, "status", (long) v); }
    public static int pjsua_call_media_info_status_get(long p, pjsua_call_media_info self) { return (int) Heap.getL(p, "status"); }
    public static long new_pj_time_val() { return Heap.alloc(); }
    public static void delete_pj_time_val(long p) { Heap.free(p); }
    public static void pj_time_val_sec_set(long p, pj_time_val self, int v) { Heap.set(p, "sec", (long) v); }
    public static int pj_time_val_sec_get(long p, pj_time_val self) { return (int) Heap.getL(p, "sec"); }
    public static void pj_time_val_msec_set(long p, pj_time_val self, int v) { Heap.set(p, "msec", (long) v); }
    public static int pj_time_val_msec_get(long p, pj_time_val self) { return (int) Heap.getL(p, "msec"); }
    public static long new_pjsua_config() { return Heap.alloc(); }
    public static void delete_pjsua_config(long p) { Heap.free(p); }
    public static void pjsua_config_user_agent_set(long p, pjsua_config self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "user_agent")); }
    public static long pjsua_config_user_agent_get(long p, pjsua_config self) { return Heap.sub(p, "user_agent"); }
    public static void pjsua_config_max_calls_set(long p, pjsua_config self, long v) { Heap.set(p, "max_calls", v); }
    public static long pjsua_config_max_calls_get(long p, pjsua_config self) { return Heap.getL(p, "max_calls"); }
    public static void pjsua_config_stun_host_set(long p, pjsua_config self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "stun_host")); }
    public static long pjsua_config_stun_host_get(long p, pjsua_config self) { return Heap.sub(p, "stun_host"); }
    public static void pjsua_config_use_stun_set(long p, pjsua_config self, int v) { Heap.set(p, "use_stun", (long) v); }
    public static int pjsua_config_use_stun_get(long p, pjsua_config self) { return (int) Heap.getL(p, "use_stun"); }
    public static long new_pjsua_logging_config() { return Heap.alloc(); }
    public static void delete_pjsua_logging_config(long p) { Heap.free(p); }
    public static void pjsua_logging_config_level_set(long p, pjsua_logging_config self, long v) { Heap.set(p, "level", v); }
    public static long pjsua_logging_config_level_get(long p, pjsua_logging_config self) { return Heap.getL(p, "level"); }
    public static void pjsua_logging_config_console_level_set(long p, pjsua_logging_config self, long v) { Heap.set(p, "console_level", v); }
    public static long pjsua_logging_config_console_level_get(long p, pjsua_logging_config self) { return Heap.getL(p, "console_level"); }
    public static long new_pjsua_media_config() { return Heap.alloc(); }
    public static void delete_pjsua_media_config(long p) { Heap.free(p); }
    public static void pjsua_media_config_clock_rate_set(long p, pjsua_media_config self, long v) { Heap.set(p, "clock_rate", v); }
    public static long pjsua_media_config_clock_rate_get(long p, pjsua_media_config self) { return Heap.getL(p, "clock_rate"); }
    public static void pjsua_media_config_ec_tail_len_set(long p, pjsua_media_config self, long v) { Heap.set(p, "ec_tail_len", v); }
    public static long pjsua_media_config_ec_tail_len_get(long p, pjsua_media_config self) { return Heap.getL(p, "ec_tail_len"); }
    public static void pjsua_media_config_no_vad_set(long p, pjsua_media_config self, int v) { Heap.set(p, "no_vad", (long) v); }
    public static int pjsua_media_config_no_vad_get(long p, pjsua_media_config self) { return (int) Heap.getL(p, "no_vad"); }
    public static long new_pjsua_transport_config() { return Heap.alloc(); }
    public static void delete_pjsua_transport_config(long p) { Heap.free(p); }
    public static void pjsua_transport_config_port_set(long p, pjsua_transport_config self, long v) { Heap.set(p, "port", v); }
    public static long pjsua_transport_config_port_get(long p, pjsua_transport_config self) { return Heap.getL(p, "port"); }
    public static void pjsua_transport_config_bound_addr_set(long p, pjsua_transport_config self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "bound_addr")); }
    public static long pjsua_transport_config_bound_addr_get(long p, pjsua_transport_config self) { return Heap.sub(p, "bound_addr"); }
    public static void pjsua_transport_config_public_addr_set(long p, pjsua_transport_config self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "public_addr")); }
    public static long pjsua_transport_config_public_addr_get(long p, pjsua_transport_config self) { return Heap.sub(p, "public_addr"); }
    public static long new_pjsua_acc_config() { return Heap.alloc(); }
    public static void delete_pjsua_acc_config(long p) { Heap.free(p); }
    public static void pjsua_acc_config_id_set(long p, pjsua_acc_config self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "id")); }
    public static long pjsua_acc_config_id_get(long p, pjsua_acc_config self) { return Heap.sub(p, "id"); }
    public static void pjsua_acc_config_reg_uri_set(long p, pjsua_acc_config self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "reg_uri")); }
    public static long pjsua_acc_config_reg_uri_get(long p, pjsua_acc_config self) { return Heap.sub(p, "reg_uri"); }
    public static void pjsua_acc_config_proxy_set(long p, pjsua_acc_config self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "proxy")); }
    public static long pjsua_acc_config_proxy_get(long p, pjsua_acc_config self) { return Heap.sub(p, "proxy"); }
    public static void pjsua_acc_config_reg_timeout_set(long p, pjsua_acc_config self, long v) { Heap.set(p, "reg_timeout", v); }
    public static long pjsua_acc_config_reg_timeout_get(long p, pjsua_acc_config self) { return Heap.getL(p, "reg_timeout"); }
    public static void pjsua_acc_config_register_on_acc_add_set(long p, pjsua_acc_config self, int v) { Heap.set(p, "register_on_acc_add", (long) v); }
    public static int pjsua_acc_config_register_on_acc_add_get(long p, pjsua_acc_config self) { return (int) Heap.getL(p, "register_on_acc_add"); }
    public static void pjsua_acc_config_cred_username_set(long p, pjsua_acc_config self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "cred_username")); }
    public static long pjsua_acc_config_cred_username_get(long p, pjsua_acc_config self) { return Heap.sub(p, "cred_username"); }
    public static void pjsua_acc_config_cred_password_set(long p, pjsua_acc_config self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "cred_password")); }
    public static long pjsua_acc_config_cred_password_get(long p, pjsua_acc_config self) { return Heap.sub(p, "cred_password"); }
    public static void pjsua_acc_config_cred_realm_set(long p, pjsua_acc_config self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "cred_realm")); }
    public static long pjsua_acc_config_cred_realm_get(long p, pjsua_acc_config self) { return Heap.sub(p, "cred_realm"); }
    public static void pjsua_acc_config_transport_id_set(long p, pjsua_acc_config self, int v) { Heap.set(p, "transport_id", (long) v); }
    public static int pjsua_acc_config_transport_id_get(long p, pjsua_acc_config self) { return (int) Heap.getL(p, "transport_id"); }
    public static void pjsua_acc_config_publish_enabled_set(long p, pjsua_acc_config self, int v) { Heap.set(p, "publish_enabled", (long) v); }
    public static int pjsua_acc_config_publish_enabled_get(long p, pjsua_acc_config self) { return (int) Heap.getL(p, "publish_enabled"); }
    public static void pjsua_acc_config_mwi_enabled_set(long p, pjsua_acc_config self, int v) { Heap.set(p, "mwi_enabled", (long) v); }
    public static int pjsua_acc_config_mwi_enabled_get(long p, pjsua_acc_config self) { return (int) Heap.getL(p, "mwi_enabled"); }
    public static long new_pjsua_acc_info() { return Heap.alloc(); }
    public static void delete_pjsua_acc_info(long p) { Heap.free(p); }
    public static void pjsua_acc_info_id_set(long p, pjsua_acc_info self, int v) { Heap.set(p, "id", (long) v); }
    public static int pjsua_acc_info_id_get(long p, pjsua_acc_info self) { return (int) Heap.getL(p, "id"); }
    public static void pjsua_acc_info_acc_uri_set(long p, pjsua_acc_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "acc_uri")); }
    public static long pjsua_acc_info_acc_uri_get(long p, pjsua_acc_info self) { return Heap.sub(p, "acc_uri"); }
    public static void pjsua_acc_info_has_registration_set(long p, pjsua_acc_info self, int v) { Heap.set(p, "has_registration", (long) v); }
    public static int pjsua_acc_info_has_registration_get(long p, pjsua_acc_info self) { return (int) Heap.getL(p, "has_registration"); }
    public static void pjsua_acc_info_expires_set(long p, pjsua_acc_info self, int v) { Heap.set(p, "expires", (long) v); }
    public static int pjsua_acc_info_expires_get(long p, pjsua_acc_info self) { return (int) Heap.getL(p, "expires"); }
    public static void pjsua_acc_info_status_set(long p, pjsua_acc_info self, int v) { Heap.set(p, "status", (long) v); }
    public static int pjsua_acc_info_status_get(long p, pjsua_acc_info self) { return (int) Heap.getL(p, "status"); }
    public static void pjsua_acc_info_status_text_set(long p, pjsua_acc_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "status_text")); }
    public static long pjsua_acc_info_status_text_get(long p, pjsua_acc_info self) { return Heap.sub(p, "status_text"); }
    public static void pjsua_acc_info_online_status_set(long p, pjsua_acc_info self, int v) { Heap.set(p, "online_status", (long) v); }
    public static int pjsua_acc_info_online_status_get(long p, pjsua_acc_info self) { return (int) Heap.getL(p, "online_status"); }
    public static void pjsua_acc_info_online_status_text_set(long p, pjsua_acc_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "online_status_text")); }
    public static long pjsua_acc_info_online_status_text_get(long p, pjsua_acc_info self) { return Heap.sub(p, "online_status_text"); }
    public static long new_pjsua_call_setting() { return Heap.alloc(); }
    public static void delete_pjsua_call_setting(long p) { Heap.free(p); }
    public static void pjsua_call_setting_aud_cnt_set(long p, pjsua_call_setting self, long v) { Heap.set(p, "aud_cnt", v); }
    public static long pjsua_call_setting_aud_cnt_get(long p, pjsua_call_setting self) { return Heap.getL(p, "aud_cnt"); }
    public static void pjsua_call_setting_vid_cnt_set(long p, pjsua_call_setting self, long v) { Heap.set(p, "vid_cnt", v); }
    public static long pjsua_call_setting_vid_cnt_get(long p, pjsua_call_setting self) { return Heap.getL(p, "vid_cnt"); }
    public static long new_pjsua_msg_data() { return Heap.alloc(); }
    public static void delete_pjsua_msg_data(long p) { Heap.free(p); }
    public static long new_pjsua_call_info() { return Heap.alloc(); }
    public static void delete_pjsua_call_info(long p) { Heap.free(p); }
    public static void pjsua_call_info_id_set(long p, pjsua_call_info self, int v) { Heap.set(p, "id", (long) v); }
    public static int pjsua_call_info_id_get(long p, pjsua_call_info self) { return (int) Heap.getL(p, "id"); }
    public static void pjsua_call_info_role_set(long p, pjsua_call_info self, int v) { Heap.set(p, "role", (long) v); }
    public static int pjsua_call_info_role_get(long p, pjsua_call_info self) { return (int) Heap.getL(p, "role"); }
    public static void pjsua_call_info_acc_id_set(long p, pjsua_call_info self, int v) { Heap.set(p, "acc_id", (long) v); }
    public static int pjsua_call_info_acc_id_get(long p, pjsua_call_info self) { return (int) Heap.getL(p, "acc_id"); }
    public static void pjsua_call_info_local_info_set(long p, pjsua_call_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "local_info")); }
    public static long pjsua_call_info_local_info_get(long p, pjsua_call_info self) { return Heap.sub(p, "local_info"); }
    public static void pjsua_call_info_local_contact_set(long p, pjsua_call_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "local_contact")); }
    public static long pjsua_call_info_local_contact_get(long p, pjsua_call_info self) { return Heap.sub(p, "local_contact"); }
    public static void pjsua_call_info_remote_info_set(long p, pjsua_call_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "remote_info")); }
    public static long pjsua_call_info_remote_info_get(long p, pjsua_call_info self) { return Heap.sub(p, "remote_info"); }
    public static void pjsua_call_info_remote_contact_set(long p, pjsua_call_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "remote_contact")); }
    public static long pjsua_call_info_remote_contact_get(long p, pjsua_call_info self) { return Heap.sub(p, "remote_contact"); }
    public static void pjsua_call_info_call_id_set(long p, pjsua_call_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "call_id")); }
    public static long pjsua_call_info_call_id_get(long p, pjsua_call_info self) { return Heap.sub(p, "call_id"); }
    public static void pjsua_call_info_state_set(long p, pjsua_call_info self, int v) { Heap.set(p, "state", (long) v); }
    public static int pjsua_call_info_state_get(long p, pjsua_call_info self) { return (int) Heap.getL(p, "state"); }
    public static void pjsua_call_info_state_text_set(long p, pjsua_call_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "state_text")); }
    public static long pjsua_call_info_state_text_get(long p, pjsua_call_info self) { return Heap.sub(p, "state_text"); }
    public static void pjsua_call_info_last_status_set(long p, pjsua_call_info self, int v) { Heap.set(p, "last_status", (long) v); }
    public static int pjsua_call_info_last_status_get(long p, pjsua_call_info self) { return (int) Heap.getL(p, "last_status"); }
    public static void pjsua_call_info_last_status_text_set(long p, pjsua_call_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "last_status_text")); }
    public static long pjsua_call_info_last_status_text_get(long p, pjsua_call_info self) { return Heap.sub(p, "last_status_text"); }
    public static void pjsua_call_info_media_status_set(long p, pjsua_call_info self, int v) { Heap.set(p, "media_status", (long) v); }
    public static int pjsua_call_info_media_status_get(long p, pjsua_call_info self) { return (int) Heap.getL(p, "media_status"); }
    public static void pjsua_call_info_media_dir_set(long p, pjsua_call_info self, int v) { Heap.set(p, "media_dir", (long) v); }
    public static int pjsua_call_info_media_dir_get(long p, pjsua_call_info self) { return (int) Heap.getL(p, "media_dir"); }
    public static void pjsua_call_info_conf_slot_set(long p, pjsua_call_info self, int v) { Heap.set(p, "conf_slot", (long) v); }
    public static int pjsua_call_info_conf_slot_get(long p, pjsua_call_info self) { return (int) Heap.getL(p, "conf_slot"); }
    public static void pjsua_call_info_connect_duration_set(long p, pjsua_call_info self, long v, pj_time_val value) { Heap.copy(v, Heap.sub(p, "connect_duration")); }
    public static long pjsua_call_info_connect_duration_get(long p, pjsua_call_info self) { return Heap.sub(p, "connect_duration"); }
    public static void pjsua_call_info_total_duration_set(long p, pjsua_call_info self, long v, pj_time_val value) { Heap.copy(v, Heap.sub(p, "total_duration")); }
    public static long pjsua_call_info_total_duration_get(long p, pjsua_call_info self) { return Heap.sub(p, "total_duration"); }
    public static void pjsua_call_info_media_cnt_set(long p, pjsua_call_info self, long v) { Heap.set(p, "media_cnt", v); }
    public static long pjsua_call_info_media_cnt_get(long p, pjsua_call_info self) { return Heap.getL(p, "media_cnt"); }
    public static void pjsua_call_info_media_set(long p, pjsua_call_info self, long v, pjsua_call_media_info value) { Heap.copy(v, Heap.sub(p, "media")); }
    public static long pjsua_call_info_media_get(long p, pjsua_call_info self) { return Heap.sub(p, "media"); }
    public static void pjsua_call_info_rem_vid_cnt_set(long p, pjsua_call_info self, long v) { Heap.set(p, "rem_vid_cnt", v); }
    public static long pjsua_call_info_rem_vid_cnt_get(long p, pjsua_call_info self) { return Heap.getL(p, "rem_vid_cnt"); }
    public static void pjsua_call_info_vid_cnt_set(long p, pjsua_call_info self, long v) { Heap.set(p, "vid_cnt", v); }
    public static long pjsua_call_info_vid_cnt_get(long p, pjsua_call_info self) { return Heap.getL(p, "vid_cnt"); }
    public static void pjsua_call_info_last_rx_packet_set(long p, pjsua_call_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "last_rx_packet")); }
    public static long pjsua_call_info_last_rx_packet_get(long p, pjsua_call_info self) { return Heap.sub(p, "last_rx_packet"); }
    public static long new_pjsua_stream_stat() { return Heap.alloc(); }
    public static void delete_pjsua_stream_stat(long p) { Heap.free(p); }
    public static void pjsua_stream_stat_rtcp_set(long p, pjsua_stream_stat self, long v, pjmedia_rtcp_stat value) { Heap.copy(v, Heap.sub(p, "rtcp")); }
    public static long pjsua_stream_stat_rtcp_get(long p, pjsua_stream_stat self) { return Heap.sub(p, "rtcp"); }
    public static void pjsua_stream_stat_jbuf_set(long p, pjsua_stream_stat self, long v, pjmedia_jb_state value) { Heap.copy(v, Heap.sub(p, "jbuf")); }
    public static long pjsua_stream_stat_jbuf_get(long p, pjsua_stream_stat self) { return Heap.sub(p, "jbuf"); }
    public static long new_pjsua_buddy_config() { return Heap.alloc(); }
    public static void delete_pjsua_buddy_config(long p) { Heap.free(p); }
    public static void pjsua_buddy_config_uri_set(long p, pjsua_buddy_config self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "uri")); }
    public static long pjsua_buddy_config_uri_get(long p, pjsua_buddy_config self) { return Heap.sub(p, "uri"); }
    public static void pjsua_buddy_config_subscribe_set(long p, pjsua_buddy_config self, int v) { Heap.set(p, "subscribe", (long) v); }
    public static int pjsua_buddy_config_subscribe_get(long p, pjsua_buddy_config self) { return (int) Heap.getL(p, "subscribe"); }
    public static long new_pjsua_buddy_info() { return Heap.alloc(); }
    public static void delete_pjsua_buddy_info(long p) { Heap.free(p); }
    public static void pjsua_buddy_info_uri_set(long p, pjsua_buddy_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "uri")); }
    public static long pjsua_buddy_info_uri_get(long p, pjsua_buddy_info self) { return Heap.sub(p, "uri"); }
    public static void pjsua_buddy_info_status_set(long p, pjsua_buddy_info self, int v) { Heap.set(p, "status", (long) v); }
    public static int pjsua_buddy_info_status_get(long p, pjsua_buddy_info self) { return (int) Heap.getL(p, "status"); }
    public static void pjsua_buddy_info_status_text_set(long p, pjsua_buddy_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "status_text")); }
    public static long pjsua_buddy_info_status_text_get(long p, pjsua_buddy_info self) { return Heap.sub(p, "status_text"); }
    public static void pjsua_buddy_info_rpid_set(long p, pjsua_buddy_info self, long v, pjrpid_element value) { Heap.copy(v, Heap.sub(p, "rpid")); }
    public static long pjsua_buddy_info_rpid_get(long p, pjsua_buddy_info self) { return Heap.sub(p, "rpid"); }
    public static long new_pjsua_zrtp_info() { return Heap.alloc(); }
    public static void delete_pjsua_zrtp_info(long p) { Heap.free(p); }
    public static void pjsua_zrtp_info_secure_set(long p, pjsua_zrtp_info self, int v) { Heap.set(p, "secure", (long) v); }
    public static int pjsua_zrtp_info_secure_get(long p, pjsua_zrtp_info self) { return (int) Heap.getL(p, "secure"); }
    public static void pjsua_zrtp_info_sas_set(long p, pjsua_zrtp_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "sas")); }
    public static long pjsua_zrtp_info_sas_get(long p, pjsua_zrtp_info self) { return Heap.sub(p, "sas"); }
    public static void pjsua_zrtp_info_sas_verified_set(long p, pjsua_zrtp_info self, int v) { Heap.set(p, "sas_verified", (long) v); }
    public static int pjsua_zrtp_info_sas_verified_get(long p, pjsua_zrtp_info self) { return (int) Heap.getL(p, "sas_verified"); }
    public static void pjsua_zrtp_info_cipher_set(long p, pjsua_zrtp_info self, long v, pj_str_t value) { Heap.copy(v, Heap.sub(p, "cipher")); }
    public static long pjsua_zrtp_info_cipher_get(long p, pjsua_zrtp_info self) { return Heap.sub(p, "cipher"); }

    // ---- director classes: the stand-in calls the Java objects directly; the base methods do nothing

    public static long new_CustomNotifyHandlerCallback() { return Heap.alloc(); }
    /**
     * Deleting drops the director mapping as well as the handle, so setCallbackObject can no
     * longer resolve this pointer.
     */
    public static void delete_CustomNotifyHandlerCallback(long p) { directors.remove(p); Heap.free(p); }
    public static void CustomNotifyHandlerCallback_director_connect(CustomNotifyHandlerCallback self, long p, boolean memOwn, boolean weakGlobal) { directors.put(p, self); }
    public static void CustomNotifyHandlerCallback_change_ownership(CustomNotifyHandlerCallback self, long p, boolean takeOwnership) { }
    public static void CustomNotifyHandlerCallback_on_notify_received(long p, CustomNotifyHandlerCallback self, int acc_id, long contactPtr, pj_str_t contact, long eventPtr, pj_str_t event, long bodyPtr, pj_str_t body) { }
    public static void CustomNotifyHandlerCallback_on_notify_receivedSwigExplicitCustomNotifyHandlerCallback(long p, CustomNotifyHandlerCallback self, int acc_id, long contactPtr, pj_str_t contact, long eventPtr, pj_str_t event, long bodyPtr, pj_str_t body) { }
    public static long new_Callback() { return Heap.alloc(); }
    public static void delete_Callback(long p) { directors.remove(p); Heap.free(p); }
    public static void Callback_director_connect(Callback self, long p, boolean memOwn, boolean weakGlobal) { directors.put(p, self); }
    public static void Callback_change_ownership(Callback self, long p, boolean takeOwnership) { }
    public static void Callback_on_call_state(long self, Callback jself, int call_id, long e) { }
    public static void Callback_on_call_stateSwigExplicitCallback(long self, Callback jself, int call_id, long e) { }
    public static void Callback_on_incoming_call(long self, Callback jself, int acc_id, int call_id, long rdata) { }
    public static void Callback_on_incoming_callSwigExplicitCallback(long self, Callback jself, int acc_id, int call_id, long rdata) { }
    public static void Callback_on_call_media_state(long self, Callback jself, int call_id) { }
    public static void Callback_on_call_media_stateSwigExplicitCallback(long self, Callback jself, int call_id) { }
    public static void Callback_on_reg_state(long self, Callback jself, int acc_id) { }
    public static void Callback_on_reg_stateSwigExplicitCallback(long self, Callback jself, int acc_id) { }
    public static void Callback_on_pager(long self, Callback jself, int call_id, long fromPtr, pj_str_t from, long toPtr, pj_str_t to, long contactPtr, pj_str_t contact, long mime_typePtr, pj_str_t mime_type, long bodyPtr, pj_str_t body) { }
    public static void Callback_on_pagerSwigExplicitCallback(long self, Callback jself, int call_id, long fromPtr, pj_str_t from, long toPtr, pj_str_t to, long contactPtr, pj_str_t contact, long mime_typePtr, pj_str_t mime_type, long bodyPtr, pj_str_t body) { }
    public static void Callback_on_pager_status(long self, Callback jself, int call_id, long toPtr, pj_str_t to, long bodyPtr, pj_str_t body, long user_data, int status, long reasonPtr, pj_str_t reason) { }
    public static void Callback_on_pager_statusSwigExplicitCallback(long self, Callback jself, int call_id, long toPtr, pj_str_t to, long bodyPtr, pj_str_t body, long user_data, int status, long reasonPtr, pj_str_t reason) { }
    public static void Callback_on_dtmf_digit(long self, Callback jself, int call_id, int digit) { }
    public static void Callback_on_dtmf_digitSwigExplicitCallback(long self, Callback jself, int call_id, int digit) { }
    public static void Callback_on_buddy_state(long self, Callback jself, int buddy_id) { }
    public static void Callback_on_buddy_stateSwigExplicitCallback(long self, Callback jself, int buddy_id) { }
    public static void Callback_on_mwi_info(long self, Callback jself, int acc_id, long mime_typePtr, pj_str_t mime_type, long bodyPtr, pj_str_t body) { }
    public static void Callback_on_mwi_infoSwigExplicitCallback(long self, Callback jself, int acc_id, long mime_typePtr, pj_str_t mime_type, long bodyPtr, pj_str_t body) { }
    public static void Callback_on_call_transfer_status(long self, Callback jself, int call_id, int st_code, long st_textPtr, pj_str_t st_text, int is_final) { }
    public static void Callback_on_call_transfer_statusSwigExplicitCallback(long self, Callback jself, int call_id, int st_code, long st_textPtr, pj_str_t st_text, int is_final) { }
    public static void Callback_on_call_transfer_request(long self, Callback jself, int call_id, long dstPtr, pj_str_t dst, int[] code) { }
    public static void Callback_on_call_transfer_requestSwigExplicitCallback(long self, Callback jself, int call_id, long dstPtr, pj_str_t dst, int[] code) { }
    public static void Callback_on_player_eof(long self, Callback jself, int player_id) { }
    public static void Callback_on_player_eofSwigExplicitCallback(long self, Callback jself, int player_id) { }
    public static void Callback_on_zrtp_show_sas(long self, Callback jself, int call_id, long sasPtr, pj_str_t sas, int verified) { }
    public static void Callback_on_zrtp_show_sasSwigExplicitCallback(long self, Callback jself, int call_id, long sasPtr, pj_str_t sas, int verified) { }
    public static void Callback_on_zrtp_secure_on(long self, Callback jself, int call_id, long cipherPtr, pj_str_t cipher) { }
    public static void Callback_on_zrtp_secure_onSwigExplicitCallback(long self, Callback jself, int call_id, long cipherPtr, pj_str_t cipher) { }
    public static void Callback_on_zrtp_secure_off(long self, Callback jself, int call_id) { }
    public static void Callback_on_zrtp_secure_offSwigExplicitCallback(long self, Callback jself, int call_id) { }
    public static void Callback_on_zrtp_error(long self, Callback jself, int call_id, int code, int subcode) { }
    public static void Callback_on_zrtp_errorSwigExplicitCallback(long self, Callback jself, int call_id, int code, int subcode) { }
    public static void Callback_on_video_fmt_changed(long self, Callback jself, int call_id, long sizePtr, pjmedia_rect_size size) { }
    public static void Callback_on_video_fmt_changedSwigExplicitCallback(long self, Callback jself, int call_id, long sizePtr, pjmedia_rect_size size) { }

    /**
     * A director registered under p through director_connect takes precedence over cb. A zero
     * pointer clears the engine's callback, so no further events are delivered.
     */
    public static void setCallbackObject(long p, Callback cb) {
        SipEngine.callback = p == 0L ? null : (Callback) directors.getOrDefault(p, cb);
    }

    public static void set_custom_notify_handler(long p, CustomNotifyHandlerCallback cb) {
        SipEngine.notifyHandler = p == 0L ? null : (CustomNotifyHandlerCallback) directors.getOrDefault(p, cb);
    }

    // ---- lifecycle

    public static int create() {
        return SipEngine.create();
    }

    /**
     * Only user_agent, max_calls and the two log levels reach SipEngine, and a missing logging
     * config gives console level 4. The media config is logged but not applied: the bridge stays
     * at 8 kHz whatever clock rate, echo tail or VAD flag is set, unlike pjsua, which configures
     * its media from these values.
     */
    public static int init(long cfg, pjsua_config c, long log, pjsua_logging_config l, long media, pjsua_media_config m) {
        SipEngine e = ua();
        if (e == null) {
            return SipEngine.PJ_EINVALIDOP;
        }
        int st = e.init(cfg == 0L ? "" : str(Heap.sub(cfg, "user_agent")), ival(cfg, "max_calls"), ival(log, "level"),
                log == 0L ? 4 : ival(log, "console_level"));
        if (media != 0L) {
            SipEngine.log(4, "media: clock rate " + Heap.getL(media, "clock_rate") + ", echo tail " + Heap.getL(media, "ec_tail_len")
                    + " ms, vad " + (ival(media, "no_vad") == 0 ? "on" : "off") + " (the stand-in bridge runs at 8 kHz)");
        }
        return st;
    }

    public static int start() {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.start();
    }

    /**
     * The engine is destroyed first, then every player and recorder still listed is closed. This
     * means unfinished recordings get their WAV sizes written. Window and preview surfaces and the
     * capturer are dropped last.
     */
    public static int destroy() {
        int r = SipEngine.destroy();
        synchronized (players) {
            for (int id : players) {
                WavFiles.destroyPlayer(id);
            }
            players.clear();
            for (int id : recorders) {
                WavFiles.destroyRecorder(id);
            }
            recorders.clear();
        }
        windows.clear();
        previews.clear();
        capturer = null;
        return r;
    }

    public static int transport_create(int type, long cfg, pjsua_transport_config c, int[] p_id) {
        SipEngine e = ua();
        if (e == null) {
            return SipEngine.PJ_EINVALIDOP;
        }
        return e.transportCreate(type, ival(cfg, "port"), cfg == 0L ? null : Heap.getStr(cfg, "bound_addr"),
                cfg == 0L ? null : Heap.getStr(cfg, "public_addr"), p_id);
    }

    public static int codec_set_priority(long p, pj_str_t codec, short priority) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.codecSetPriority(str(p), priority);
    }

    /** The stand-in has one sound device: id 0, or -1/-2 for the default capture/playback device. */
    public static int set_snd_dev(int capture_dev, int playback_dev) {
        if (capture_dev < -2 || capture_dev > 0 || playback_dev < -2 || playback_dev > 0) {
            return SipEngine.PJ_EINVAL;
        }
        nullSndDev = false;
        return SipEngine.PJ_SUCCESS;
    }

    /**
     * This only sets a flag, which nothing in this class reads. No device is opened or closed,
     * whereas pjsua moves the bridge onto a null sound device.
     */
    public static int set_null_snd_dev() {
        nullSndDev = true;
        return SipEngine.PJ_SUCCESS;
    }

    /**
     * Both pointers are only stored, and this class never calls them.
     */
    public static void set_media_protection_callback(long protect, long unprotect) {
        protectCallback = protect;
        unprotectCallback = unprotect;
    }

    // ---- accounts

    private static SipEngine.Account account(long p) {
        // Copies the account fields out of the config handle by name. Flags become booleans, where
        // any non-zero value counts as true.
        SipEngine.Account a = new SipEngine.Account();
        a.idUri = Heap.getStr(p, "id");
        a.regUri = Heap.getStr(p, "reg_uri");
        a.proxy = Heap.getStr(p, "proxy");
        a.regTimeout = ival(p, "reg_timeout");
        a.registerOnAdd = ival(p, "register_on_acc_add") != 0;
        a.credUser = Heap.getStr(p, "cred_username");
        a.credPass = Heap.getStr(p, "cred_password");
        a.realm = Heap.getStr(p, "cred_realm");
        a.transportId = ival(p, "transport_id");
        a.publish = ival(p, "publish_enabled") != 0;
        a.mwi = ival(p, "mwi_enabled") != 0;
        return a;
    }

    public static int acc_add(long cfg, pjsua_acc_config c, int is_default, int[] p_acc_id) {
        SipEngine e = ua();
        if (e == null || cfg == 0L) {
            return SipEngine.PJ_EINVALIDOP;
        }
        return e.accAdd(account(cfg), is_default != 0, p_acc_id);
    }

    public static int acc_modify(int acc_id, long cfg, pjsua_acc_config c) {
        SipEngine e = ua();
        return e == null || cfg == 0L ? SipEngine.PJ_EINVALIDOP : e.accModify(acc_id, account(cfg));
    }

    public static int acc_set_registration(int acc_id, int renew) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.accSetRegistration(acc_id, renew != 0);
    }

    public static int acc_del(int acc_id) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.accDel(acc_id);
    }

    public static int acc_is_valid(int acc_id) {
        SipEngine e = ua();
        return e != null && e.account(acc_id) != null ? 1 : 0;
    }

    public static int acc_get_count() {
        SipEngine e = ua();
        return e == null ? 0 : e.accCount();
    }

    public static int acc_get_info(int acc_id, long p, pjsua_acc_info info) {
        SipEngine e = ua();
        if (e == null) {
            return SipEngine.PJ_EINVALIDOP;
        }
        synchronized (e) {
            SipEngine.Account a = e.account(acc_id);
            if (a == null) {
                return SipEngine.PJ_EINVAL;
            }
            Heap.set(p, "id", (long) a.id);
            Heap.setStr(p, "acc_uri", a.idUri);
            Heap.set(p, "has_registration", SipEngine.hasReg(a) ? 1L : 0L);
            // expires is -1 when the account has no expiry. Otherwise it is the whole seconds left
            // until regExpiresAt, floored at 0; for example, 90500 ms left gives 90.
            long left = a.expires > 0 ? Math.max(0L, (a.regExpiresAt - System.currentTimeMillis()) / 1000L) : -1L;
            Heap.set(p, "expires", left);
            Heap.set(p, "status", (long) a.status);
            Heap.setStr(p, "status_text", a.statusText);
            Heap.set(p, "online_status", a.online ? 1L : 0L);
            // The status text is the presence note if one is set, and otherwise "Online" or
            // "Offline".
            Heap.setStr(p, "online_status_text", !a.note.isEmpty() ? a.note : a.online ? "Online" : "Offline");
            return SipEngine.PJ_SUCCESS;
        }
    }

    public static int acc_set_online_status2(int acc_id, int is_online, long pr, pjrpid_element e) {
        SipEngine ua = ua();
        if (ua == null) {
            return SipEngine.PJ_EINVALIDOP;
        }
        // A null presence element means activity 0 and an empty note.
        return ua.accSetOnlineStatus(acc_id, is_online != 0, pr == 0L ? 0 : ival(pr, "activity"), pr == 0L ? "" : Heap.getStr(pr, "note"));
    }

    // ---- calls

    public static int call_make_call(int acc_id, long dst, pj_str_t d, long opt, pjsua_call_setting o, long user_data, long msg, pjsua_msg_data m, int[] p_call_id) {
        // Only the destination and the call setting's video count are used. The user_data, the
        // message data and the audio count are ignored, unlike pjsua, which also adds the headers
        // and body from the message data.
        SipEngine e = ua();
        if (e == null || dst == 0L) {
            return SipEngine.PJ_EINVALIDOP;
        }
        return e.makeCall(acc_id, str(dst), opt == 0L ? 0 : ival(opt, "vid_cnt"), p_call_id);
    }

    public static int call_answer(int call_id, long code, long reason, pj_str_t r, long msg, pjsua_msg_data m) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.answer(call_id, (int) code, str(reason), -1);
    }

    public static int call_answer_with_video(int call_id, long code, int vid_cnt) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.answer(call_id, (int) code, null, vid_cnt);
    }

    public static int call_hangup(int call_id, long code, long reason, pj_str_t r, long msg, pjsua_msg_data m) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.hangup(call_id, (int) code, str(reason));
    }

    public static void call_hangup_all() {
        SipEngine e = ua();
        if (e != null) {
            e.hangupAll();
        }
    }

    public static int call_set_hold(int call_id, long msg, pjsua_msg_data m) {
        SipEngine e = ua();
        // Sends a re-INVITE with the hold flag. reinvite and update pass FALSE (unhold) only when
        // option bit 1 is set, and pass null otherwise, leaving the hold choice to reoffer.
        return e == null ? SipEngine.PJ_EINVALIDOP : e.reoffer(call_id, "INVITE", Boolean.TRUE);
    }

    /** options bit 1 is PJSUA_CALL_UNHOLD. */
    public static int call_reinvite(int call_id, long options, long msg, pjsua_msg_data m) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.reoffer(call_id, "INVITE", (options & 1) != 0 ? Boolean.FALSE : null);
    }

    public static int call_update(int call_id, long options, long msg, pjsua_msg_data m) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.reoffer(call_id, "UPDATE", (options & 1) != 0 ? Boolean.FALSE : null);
    }

    public static int call_set_vid_cnt(int call_id, int vid_cnt) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.setVidCnt(call_id, vid_cnt);
    }

    public static int call_xfer(int call_id, long dest, pj_str_t d, long msg, pjsua_msg_data m) {
        SipEngine e = ua();
        return e == null || dest == 0L ? SipEngine.PJ_EINVALIDOP : e.xfer(call_id, str(dest));
    }

    public static int call_xfer_replaces(int call_id, int dest_call_id, long options, long msg, pjsua_msg_data m) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.xferReplaces(call_id, dest_call_id);
    }

    public static int call_dial_dtmf(int call_id, long digits, pj_str_t d) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.dialDtmf(call_id, str(digits));
    }

    public static int call_send_request(int call_id, long method, pj_str_t m, long type, pj_str_t t, long body, pj_str_t b) {
        SipEngine e = ua();
        return e == null || method == 0L ? SipEngine.PJ_EINVALIDOP : e.sendRequest(call_id, str(method), str(type), str(body));
    }

    public static int call_is_active(int call_id) {
        SipEngine.Call c = call(call_id);
        return c != null && c.state != SipEngine.DISCONNECTED ? 1 : 0;
    }

    public static int call_get_count() {
        SipEngine e = ua();
        return e == null ? 0 : e.callCount();
    }

    public static int call_get_max_count() {
        SipEngine e = ua();
        return e == null ? 0 : e.maxCalls;
    }

    public static int enum_calls(int[] ids, long[] count) {
        SipEngine e = ua();
        // With no engine the count is set to 0 and success is returned, so callers see an empty
        // list rather than an error.
        if (e == null) {
            count[0] = 0;
            return SipEngine.PJ_SUCCESS;
        }
        return e.enumCalls(ids, count);
    }

    private static void duration(long p, long ms) {
        Heap.set(p, "sec", ms / 1000L);
        Heap.set(p, "msec", ms % 1000L);
    }

    public static int call_get_info(int call_id, long p, pjsua_call_info ci) {
        SipEngine e = ua();
        if (e == null) {
            return SipEngine.PJ_EINVALIDOP;
        }
        synchronized (e) {
            SipEngine.Call c = e.call(call_id);
            if (c == null) {
                return SipEngine.PJ_EINVAL;
            }
            // inside a callback, the state is the one of the event reported
            int[] snap = SipEngine.snapshot.get();
            // The snapshot replaces the live state only for the call whose event is being
            // reported. For example, with snapshot {3, ...} an info request for call 5 still gets
            // call 5's live state.
            boolean now = snap == null || snap[0] != c.id;
            int state = now ? c.state : snap[1];
            int mediaStatus = now ? c.mediaStatus : snap[3];
            int mediaDir = now ? c.mediaDir : snap[4];
            Heap.set(p, "id", (long) c.id);
            Heap.set(p, "role", (long) c.role);
            Heap.set(p, "acc_id", (long) c.accId);
            Heap.setStr(p, "local_info", c.localInfo);
            Heap.setStr(p, "local_contact", c.localContact);
            Heap.setStr(p, "remote_info", c.remoteInfo);
            Heap.setStr(p, "remote_contact", c.remoteContact);
            Heap.setStr(p, "call_id", c.callId);
            Heap.set(p, "state", (long) state);
            Heap.setStr(p, "state_text", SipEngine.STATE_TEXT[state]);
            Heap.set(p, "last_status", (long) (now ? c.lastStatus : snap[2]));
            Heap.setStr(p, "last_status_text", now ? c.lastStatusText : SipEngine.snapshotText.get());
            Heap.set(p, "media_status", (long) mediaStatus);
            Heap.set(p, "media_dir", (long) mediaDir);
            // conf_slot is -1 while the call has no RTP stream or its live media status is none.
            // This test uses the live status, not the snapshot, and matches call_get_conf_port.
            Heap.set(p, "conf_slot", (long) (c.rtp != null && c.mediaStatus != SipEngine.MEDIA_NONE ? c.rtp.getConfSlot() : -1));
            // Durations of an ended call stop at endMs, and connect_duration stays 0 until
            // connectMs is set. For example, start 1000, connect 3000 and end 65500 ms give a
            // connect time of 62 s 500 ms and a total of 64 s 500 ms.
            long end = c.endMs > 0 ? c.endMs : System.currentTimeMillis();
            duration(Heap.sub(p, "connect_duration"), c.connectMs > 0 ? end - c.connectMs : 0L);
            duration(Heap.sub(p, "total_duration"), end - c.startMs);
            boolean video = c.vidCnt > 0 || c.remVidCnt > 0;
            // media_cnt is 2 when either side has video. media_list is a hidden field holding one
            // {type, status} pair per media line, audio first. The video status is active only
            // while the call has video and is not disconnected.
            Heap.set(p, "media_cnt", video ? 2L : 1L);
            long m = Heap.sub(p, "media");
            Heap.set(m, "index", 0L);
            Heap.set(m, "type", 1L);
            Heap.set(m, "dir", (long) mediaDir);
            Heap.set(m, "status", (long) mediaStatus);
            int vStatus = c.hasVideo && c.state != SipEngine.DISCONNECTED ? SipEngine.MEDIA_ACTIVE : SipEngine.MEDIA_NONE;
            Heap.set(p, "media_list", video ? new int[][] {{1, mediaStatus}, {2, vStatus}} : new int[][] {{1, mediaStatus}});
            Heap.set(p, "rem_vid_cnt", (long) c.remVidCnt);
            Heap.set(p, "vid_cnt", (long) c.vidCnt);
            Heap.setStr(p, "last_rx_packet", c.lastRx);
            return SipEngine.PJ_SUCCESS;
        }
    }

    /** Whether media med_idx of the call info is of the type and has a running stream. */
    public static boolean call_media_is_accessible(long p, pjsua_call_info ci, int med_idx, int type) {
        // This works only on an info struct filled by call_get_info, since only that method writes
        // media_list. Any other struct, an out-of-range index, or a line whose status is none or
        // error gives false.
        Object v = p == 0L ? null : Heap.get(p, "media_list");
        if (!(v instanceof int[][]) || med_idx < 0 || med_idx >= ((int[][]) v).length) {
            return false;
        }
        int[] m = ((int[][]) v)[med_idx];
        return m[0] == type && m[1] != SipEngine.MEDIA_NONE && m[1] != SipEngine.MEDIA_ERROR;
    }

    private static void mathStat(long p, long min, long max, long mean, long n) {
        Heap.set(p, "min", min);
        Heap.set(p, "max", max);
        Heap.set(p, "mean", mean);
        Heap.set(p, "n", n);
    }

    public static int call_get_stream_stat(int call_id, int med_idx, long p, pjsua_stream_stat stat) {
        SipEngine.Call c = call(call_id);
        // Only media index 0, the call's RTP stream, has stats; any other index gives PJ_EINVAL.
        // The numbers are copied from RtpStream's stats at the time of the call.
        if (c == null || c.rtp == null || med_idx != 0) {
            return SipEngine.PJ_EINVAL;
        }
        RtpStream.Stats s = c.rtp.getStats();
        long rtcp = Heap.sub(p, "rtcp");
        duration(Heap.sub(rtcp, "start"), s.startMs);
        long tx = Heap.sub(rtcp, "tx");
        Heap.set(tx, "pkt", s.txPkt);
        Heap.set(tx, "bytes", s.txBytes);
        long rx = Heap.sub(rtcp, "rx");
        Heap.set(rx, "pkt", s.rxPkt);
        Heap.set(rx, "bytes", s.rxBytes);
        Heap.set(rx, "loss", s.rxLoss);
        Heap.set(rx, "discard", s.rxDiscard);
        Heap.set(rx, "reorder", s.rxReorder);
        Heap.set(rx, "dup", s.rxDup);
        // The jitter block's n is the received packet count, while rtt's n is the number of RTT
        // samples.
        mathStat(Heap.sub(rx, "jitter"), s.jitterMin, s.jitterMax, s.jitterAvg, s.rxPkt);
        mathStat(Heap.sub(rtcp, "rtt"), s.rttMin, s.rttMax, s.rttAvg, s.rttCount);
        long jb = Heap.sub(p, "jbuf");
        // The values and field names are paired by position, so both arrays must keep the same
        // order and length.
        long[] v = {s.jbFrameSize, s.jbMinPrefetch, s.jbMaxPrefetch, s.jbBurst, s.jbPrefetch, s.jbSize, s.jbAvgDelay, s.jbMinDelay,
                s.jbMaxDelay, s.jbDevDelay, s.jbAvgBurst, s.jbLost, s.jbDiscard, s.jbEmpty};
        String[] f = {"frame_size", "min_prefetch", "max_prefetch", "burst", "prefetch", "size", "avg_delay", "min_delay",
                "max_delay", "dev_delay", "avg_burst", "lost", "discard", "empty"};
        for (int i = 0; i < f.length; i++) {
            Heap.set(jb, f[i], v[i]);
        }
        return SipEngine.PJ_SUCCESS;
    }

    /**
     * A null pointer reads as 0. The avg getter reads the "mean" field written by mathStat.
     */
    public static int pj_math_stat_get_min(long p) { return p == 0L ? 0 : (int) Heap.getL(p, "min"); }
    public static int pj_math_stat_get_max(long p) { return p == 0L ? 0 : (int) Heap.getL(p, "max"); }
    public static int pj_math_stat_get_avg(long p) { return p == 0L ? 0 : (int) Heap.getL(p, "mean"); }
    public static int pj_math_stat_get_n(long p) { return p == 0L ? 0 : (int) Heap.getL(p, "n"); }

    public static int call_get_conf_port(int call_id) {
        SipEngine.Call c = call(call_id);
        return c == null || c.rtp == null || c.mediaStatus == SipEngine.MEDIA_NONE ? -1 : c.rtp.getConfSlot();
    }

    // ---- ZRTP stand-in: the session counts as secure once the call's media runs

    public static int zrtp_sas_verified(int call_id, int verified) {
        // Verification is only recorded on the call; no ZRTP handshake runs here.
        SipEngine.Call c = call(call_id);
        if (c == null) {
            return SipEngine.PJ_EINVAL;
        }
        c.sasVerified = verified != 0;
        return SipEngine.PJ_SUCCESS;
    }

    public static int call_get_zrtp_info(int call_id, long p, pjsua_zrtp_info info) {
        SipEngine.Call c = call(call_id);
        if (c == null) {
            return SipEngine.PJ_EINVAL;
        }
        // secure comes from the call's flag and the SAS from SipEngine.sas. While the call is
        // secure, the cipher always reads AES-CM-128, whereas a ZRTP session negotiates both the
        // SAS and the cipher.
        Heap.set(p, "secure", c.secure ? 1L : 0L);
        Heap.setStr(p, "sas", c.secure ? SipEngine.sas(c) : "");
        Heap.set(p, "sas_verified", c.sasVerified ? 1L : 0L);
        Heap.setStr(p, "cipher", c.secure ? "AES-CM-128" : "");
        return SipEngine.PJ_SUCCESS;
    }

    // ---- video stand-in: state kept per call and per window

    public static int call_set_vid_strm(int call_id, int op, Object param) {
        SipEngine e = ua();
        SipEngine.Call c = call(call_id);
        if (c == null) {
            return SipEngine.PJ_EINVAL;
        }
        // Ops 1 and 2 set the video count to 1 or 0 and then send a re-INVITE. Op 0 succeeds on
        // any existing call. Every other op needs a call with video, and only ops 5 and 6 change
        // anything, by setting vidTx, so the rest succeed with no effect.
        if (op == 1 || op == 2) {
            e.setVidCnt(call_id, op == 1 ? 1 : 0);
            return e.reoffer(call_id, "INVITE", null);
        }
        if (op != 0 && !c.hasVideo) {
            return SipEngine.PJ_ENOTFOUND;
        }
        if (op == 5 || op == 6) {
            c.vidTx = op == 5;
        }
        return SipEngine.PJ_SUCCESS;
    }

    public static int call_set_vid_tx(int call_id, int enable) {
        return call_set_vid_strm(call_id, enable != 0 ? 5 : 6, null);
    }

    public static int stop_sending_audio(int call_id, int stop) {
        SipEngine.Call c = call(call_id);
        if (c == null) {
            return SipEngine.PJ_EINVAL;
        }
        // The flag is kept on the call even when there is no RTP stream yet. A stream created
        // later may pick it up from there.
        c.stopAudio = stop != 0;
        if (c.rtp != null) {
            c.rtp.setSendingStopped(c.stopAudio);
        }
        return SipEngine.PJ_SUCCESS;
    }

    public static int vid_set_video_rotation(int call_id, int is_remote, int degree) {
        SipEngine.Call c = call(call_id);
        if (c == null) {
            return SipEngine.PJ_EINVAL;
        }
        // Rotations are only stored on the call; no video frames are rotated here.
        if (is_remote != 0) {
            c.remoteRot = degree;
        } else {
            c.localRot = degree;
        }
        return SipEngine.PJ_SUCCESS;
    }

    public static int vid_set_capturer_rotation(int call_id, int degree) {
        SipEngine.Call c = call(call_id);
        if (c == null) {
            return SipEngine.PJ_EINVAL;
        }
        c.capturerRot = degree;
        return SipEngine.PJ_SUCCESS;
    }

    public static int vid_set_preview_rotation(int call_id, int degree) {
        SipEngine.Call c = call(call_id);
        if (c == null) {
            return SipEngine.PJ_EINVAL;
        }
        c.previewRot = degree;
        return SipEngine.PJ_SUCCESS;
    }

    /** The stand-in's device list (one front and one back camera) never changes. */
    public static int refresh_video_devices() {
        return SipEngine.PJ_SUCCESS;
    }

    public static int call_get_vid_stream_local_wnd_id(int call_id) {
        SipEngine.Call c = call(call_id);
        return c == null ? -1 : c.localWnd;
    }

    public static int call_get_vid_stream_remote_wnd_id(int call_id) {
        SipEngine.Call c = call(call_id);
        return c == null ? -1 : c.remoteWnd;
    }

    public static boolean switch_video_camera(int wnd_id, boolean front) {
        SipEngine e = ua();
        if (e == null || wnd_id < 0) {
            return false;
        }
        // A window id maps to a call id by halving, and the match is accepted only if that call's
        // localWnd equals wnd_id. For example, window 6 looks up call 3. Only the frontCam flag
        // changes.
        SipEngine.Call c = e.call(wnd_id / 2);
        if (c == null || c.localWnd != wnd_id) {
            return false;
        }
        c.frontCam = front;
        return true;
    }

    public static int vid_set_android_renderer(int call_id, Object surface) {
        SipEngine.Call c = call(call_id);
        if (c == null) {
            return SipEngine.PJ_EINVAL;
        }
        // The surface is only kept on the call, and nothing is rendered into it here.
        c.renderer = surface;
        return SipEngine.PJ_SUCCESS;
    }

    public static int vid_set_android_capturer(Object surface) {
        capturer = surface;
        return SipEngine.PJ_SUCCESS;
    }

    public static int set_video_window(int wnd_id, Object surface) {
        // A null surface removes the window's entry. These maps are only filled and cleared in
        // this class, and destroy empties them.
        if (surface == null) {
            windows.remove(wnd_id);
        } else {
            windows.put(wnd_id, surface);
        }
        return SipEngine.PJ_SUCCESS;
    }

    public static int start_video_preview(int wnd_id, Object surface) {
        if (surface == null) {
            previews.remove(wnd_id);
        } else {
            previews.put(wnd_id, surface);
        }
        return SipEngine.PJ_SUCCESS;
    }

    /** The stand-in renderer draws no frames. */
    public static int get_raw_video_frame(int call_id, long ptr) {
        SipEngine.Call c = call(call_id);
        return c == null || !c.hasVideo ? SipEngine.PJ_ENOTFOUND : SipEngine.PJ_ENOTSUP;
    }

    // ---- conference bridge, sound device, files

    public static int conf_connect(int source, int sink) { return AudioBridge.connect(source, sink); }
    public static int conf_disconnect(int source, int sink) { return AudioBridge.disconnect(source, sink); }

    public static int conf_adjust_tx_level(int slot, float level) {
        // Success is returned here without checking the slot, whereas pjsua returns an error for a
        // slot out of range.
        AudioBridge.setTxLevel(slot, level);
        return SipEngine.PJ_SUCCESS;
    }

    public static int conf_adjust_rx_level(int slot, float level) {
        AudioBridge.setRxLevel(slot, level);
        return SipEngine.PJ_SUCCESS;
    }

    public static int conf_get_adjust_tx_level(int slot, float[] level) {
        level[0] = AudioBridge.getTxLevel(slot);
        return SipEngine.PJ_SUCCESS;
    }

    public static int conf_get_adjust_rx_level(int slot, float[] level) {
        level[0] = AudioBridge.getRxLevel(slot);
        return SipEngine.PJ_SUCCESS;
    }

    public static int conf_get_signal_level(int slot, long[] tx_level, long[] rx_level) {
        long[] l = AudioBridge.getSignalLevel(slot);
        tx_level[0] = l[0];
        rx_level[0] = l[1];
        return SipEngine.PJ_SUCCESS;
    }

    public static int set_mic_mute(int mute) {
        AudioBridge.setMicMute(mute != 0);
        return SipEngine.PJ_SUCCESS;
    }

    public static int player_create(long filename, pj_str_t f, long options, int[] p_id) {
        // The options argument is ignored and the file plays once. Any failure, whether the file
        // is missing, unreadable or not PCM WAV, returns PJ_ENOTFOUND. End of file is passed
        // through SipEngine.report to the callback's on_player_eof from a thread started by
        // WavFiles.
        int id = WavFiles.createPlayer(str(filename), pid -> SipEngine.report(cb -> cb.on_player_eof(pid)));
        if (id < 0) {
            return SipEngine.PJ_ENOTFOUND;
        }
        synchronized (players) {
            players.add(id);
        }
        p_id[0] = id;
        return SipEngine.PJ_SUCCESS;
    }

    public static int player_get_conf_port(int id) {
        return WavFiles.playerSlot(id);
    }

    public static int player_destroy(int id) {
        // The id is removed from the set under its lock before WavFiles is called, so a second
        // destroy of the same id returns PJ_EINVAL.
        synchronized (players) {
            if (!players.remove(id)) {
                return SipEngine.PJ_EINVAL;
            }
        }
        WavFiles.destroyPlayer(id);
        return SipEngine.PJ_SUCCESS;
    }

    public static int recorder_create(long filename, pj_str_t f, long enc_type, long max_size, long options, int[] p_id) {
        // enc_type, max_size and options are ignored, and the file is always written as 8 kHz
        // 16-bit mono PCM WAV whatever its name. pjsua instead picks the writer from the file
        // extension.
        int id = WavFiles.createRecorder(str(filename));
        if (id < 0) {
            return SipEngine.PJ_EINVAL;
        }
        // The recorders set is guarded by the players monitor, as in destroy and recorder_destroy,
        // so both sets share one lock.
        synchronized (players) {
            recorders.add(id);
        }
        p_id[0] = id;
        return SipEngine.PJ_SUCCESS;
    }

    public static int recorder_get_conf_port(int id) {
        return WavFiles.recorderSlot(id);
    }

    public static int recorder_destroy(int id) {
        synchronized (players) {
            if (!recorders.remove(id)) {
                return SipEngine.PJ_EINVAL;
            }
        }
        WavFiles.destroyRecorder(id);
        return SipEngine.PJ_SUCCESS;
    }

    // ---- messages, presence, NOTIFY

    public static int im_send(int acc_id, long to, pj_str_t t, long mime, pj_str_t m, long content, pj_str_t c, long msg, pjsua_msg_data md, long user_data) {
        SipEngine e = ua();
        // user_data is passed on to the engine, which can hand it back with the delivery status.
        // The message data is ignored.
        return e == null || to == 0L ? SipEngine.PJ_EINVALIDOP : e.imSend(acc_id, str(to), str(mime), str(content), user_data);
    }

    public static int buddy_add(long cfg, pjsua_buddy_config c, int[] p_buddy_id) {
        SipEngine e = ua();
        if (e == null || cfg == 0L) {
            return SipEngine.PJ_EINVALIDOP;
        }
        return e.buddyAdd(Heap.getStr(cfg, "uri"), ival(cfg, "subscribe") != 0, p_buddy_id);
    }

    public static int buddy_del(int buddy_id) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.buddyDel(buddy_id);
    }

    public static int buddy_find(long uri, pj_str_t u) {
        SipEngine e = ua();
        return e == null || uri == 0L ? -1 : e.buddyFind(str(uri));
    }

    public static int buddy_subscribe_pres(int buddy_id, int subscribe) {
        SipEngine e = ua();
        return e == null ? SipEngine.PJ_EINVALIDOP : e.buddySubscribe(buddy_id, subscribe != 0);
    }

    public static int buddy_get_info(int buddy_id, long p, pjsua_buddy_info info) {
        SipEngine e = ua();
        if (e == null) {
            return SipEngine.PJ_EINVALIDOP;
        }
        // Only the URI, the status, its text and the RPID activity and note are written; this
        // method writes no other fields of the info.
        synchronized (e) {
            SipEngine.Buddy b = e.buddy(buddy_id);
            if (b == null) {
                return SipEngine.PJ_EINVAL;
            }
            Heap.setStr(p, "uri", b.uri);
            Heap.set(p, "status", (long) b.status);
            Heap.setStr(p, "status_text", b.statusText);
            long rpid = Heap.sub(p, "rpid");
            Heap.set(rpid, "activity", (long) b.activity);
            Heap.setStr(rpid, "note", b.note);
            return SipEngine.PJ_SUCCESS;
        }
    }

    public static int send_notify(int acc_id, long to, pj_str_t t, long event, pj_str_t ev, long type, pj_str_t ty, long body, pj_str_t b) {
        SipEngine e = ua();
        return e == null || to == 0L ? SipEngine.PJ_EINVALIDOP : e.sendNotify(acc_id, str(to), str(event), str(type), str(body));
    }
}
