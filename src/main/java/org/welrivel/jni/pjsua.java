/*
 * Exposes the library's operations as static methods, each forwarding its arguments to the
 * pjsuaJNI method of the same name and returning its result, wrapped in pj_str_t where a handle
 * comes back. Wrapper arguments such as configs, info holders and pj_str_t values go over twice,
 * as the long handle from their getCPtr and as the object itself; a null wrapper becomes handle
 * zero. Enum arguments are sent as their swigValue ints. Methods with int[], long[] or float[]
 * parameters pass the caller's arrays by reference, so anything the callee writes there is visible
 * to the caller. Implementing pjsuaConstants makes those constants reachable unqualified here and
 * through pjsua.
 */
package org.welrivel.jni;

public class pjsua implements pjsuaConstants {
    /**
     * Wraps the returned handle in a new pj_str_t with true as the second argument, whereas the
     * field getters in the config and info classes pass false for the handles they read.
     */
    public static pj_str_t pj_str_copy(String s) {
        return new pj_str_t(pjsuaJNI.pj_str_copy(s), true);
    }

    /**
     * Wrapped like pj_str_copy's result; buf is a Java String, which is immutable, so any text
     * comes back only through the returned pj_str_t.
     */
    public static pj_str_t strerror(String buf, int status) {
        return new pj_str_t(pjsuaJNI.strerror(buf, status), true);
    }

    public static int create() {
        return pjsuaJNI.create();
    }

    public static int destroy() {
        return pjsuaJNI.destroy();
    }

    public static int start() {
        return pjsuaJNI.start();
    }

    /**
     * Each config is passed as handle plus object; passing the object keeps it reachable for the
     * whole call, so its finalizer cannot run delete and free the handle midway. A null config
     * goes as handle zero.
     */
    public static int init(pjsua_config cfg, pjsua_logging_config log_cfg, pjsua_media_config media_cfg) {
        return pjsuaJNI.init(pjsua_config.getCPtr(cfg), cfg, pjsua_logging_config.getCPtr(log_cfg), log_cfg, pjsua_media_config.getCPtr(media_cfg), media_cfg);
    }

    /**
     * This class has no fields and stores nothing, so once this call returns, keeping cb reachable
     * is up to the caller or the callee.
     */
    public static void setCallbackObject(Callback cb) {
        pjsuaJNI.setCallbackObject(Callback.getCPtr(cb), cb);
    }

    public static void set_custom_notify_handler(CustomNotifyHandlerCallback cb) {
        pjsuaJNI.set_custom_notify_handler(CustomNotifyHandlerCallback.getCPtr(cb), cb);
    }

    /**
     * p_id is the caller's own array, so any id the callee writes into it is read back from there;
     * type is a plain int, so a pjsip_transport_type_e constant has to be converted with swigValue
     * first.
     */
    public static int transport_create(int type, pjsua_transport_config cfg, int[] p_id) {
        return pjsuaJNI.transport_create(type, pjsua_transport_config.getCPtr(cfg), cfg, p_id);
    }

    public static int codec_set_priority(pj_str_t codec_id, short priority) {
        return pjsuaJNI.codec_set_priority(pj_str_t.getCPtr(codec_id), codec_id, priority);
    }

    public static int set_null_snd_dev() {
        return pjsuaJNI.set_null_snd_dev();
    }

    public static int set_snd_dev(int capture_dev, int playback_dev) {
        return pjsuaJNI.set_snd_dev(capture_dev, playback_dev);
    }

    /**
     * protect and unprotect cross as raw long values with no wrapper or null check.
     */
    public static void set_media_protection_callback(long protect, long unprotect) {
        pjsuaJNI.set_media_protection_callback(protect, unprotect);
    }

    /**
     * p_acc_id follows the same by-reference array pattern as transport_create's p_id.
     */
    public static int acc_add(pjsua_acc_config cfg, int is_default, int[] p_acc_id) {
        return pjsuaJNI.acc_add(pjsua_acc_config.getCPtr(cfg), cfg, is_default, p_acc_id);
    }

    public static int acc_modify(int acc_id, pjsua_acc_config cfg) {
        return pjsuaJNI.acc_modify(acc_id, pjsua_acc_config.getCPtr(cfg), cfg);
    }

    public static int acc_set_registration(int acc_id, int renew) {
        return pjsuaJNI.acc_set_registration(acc_id, renew);
    }

    public static int acc_del(int acc_id) {
        return pjsuaJNI.acc_del(acc_id);
    }

    public static int acc_is_valid(int acc_id) {
        return pjsuaJNI.acc_is_valid(acc_id);
    }

    public static int acc_get_count() {
        return pjsuaJNI.acc_get_count();
    }

    /**
     * Only info's handle identifies the storage, so any data written there sits in the struct info
     * wraps and is freed by info's delete if info owns it.
     */
    public static int acc_get_info(int acc_id, pjsua_acc_info info) {
        return pjsuaJNI.acc_get_info(acc_id, pjsua_acc_info.getCPtr(info), info);
    }

    public static int acc_set_online_status2(int acc_id, int is_online, pjrpid_element pr) {
        return pjsuaJNI.acc_set_online_status2(acc_id, is_online, pjrpid_element.getCPtr(pr), pr);
    }

    /**
     * opt and msg_data, if null, go as handle zero; user_data is forwarded as a bare long;
     * p_call_id is the caller's array passed by reference.
     */
    public static int call_make_call(int acc_id, pj_str_t dst_uri, pjsua_call_setting opt, long user_data, pjsua_msg_data msg_data, int[] p_call_id) {
        return pjsuaJNI.call_make_call(acc_id, pj_str_t.getCPtr(dst_uri), dst_uri, pjsua_call_setting.getCPtr(opt), opt, user_data, pjsua_msg_data.getCPtr(msg_data), msg_data, p_call_id);
    }

    public static int call_answer(int call_id, long code, pj_str_t reason, pjsua_msg_data msg_data) {
        return pjsuaJNI.call_answer(call_id, code, pj_str_t.getCPtr(reason), reason, pjsua_msg_data.getCPtr(msg_data), msg_data);
    }

    public static int call_answer_with_video(int call_id, long code, int vid_cnt) {
        return pjsuaJNI.call_answer_with_video(call_id, code, vid_cnt);
    }

    public static int call_hangup(int call_id, long code, pj_str_t reason, pjsua_msg_data msg_data) {
        return pjsuaJNI.call_hangup(call_id, code, pj_str_t.getCPtr(reason), reason, pjsua_msg_data.getCPtr(msg_data), msg_data);
    }

    /**
     * Declared void, so unlike the other call methods no status reaches the caller.
     */
    public static void call_hangup_all() {
        pjsuaJNI.call_hangup_all();
    }

    public static int call_set_hold(int call_id, pjsua_msg_data msg_data) {
        return pjsuaJNI.call_set_hold(call_id, pjsua_msg_data.getCPtr(msg_data), msg_data);
    }

    public static int call_reinvite(int call_id, long options, pjsua_msg_data msg_data) {
        return pjsuaJNI.call_reinvite(call_id, options, pjsua_msg_data.getCPtr(msg_data), msg_data);
    }

    public static int call_update(int call_id, long options, pjsua_msg_data msg_data) {
        return pjsuaJNI.call_update(call_id, options, pjsua_msg_data.getCPtr(msg_data), msg_data);
    }

    public static int call_set_vid_cnt(int call_id, int vid_cnt) {
        return pjsuaJNI.call_set_vid_cnt(call_id, vid_cnt);
    }

    public static int call_xfer(int call_id, pj_str_t dest, pjsua_msg_data msg_data) {
        return pjsuaJNI.call_xfer(call_id, pj_str_t.getCPtr(dest), dest, pjsua_msg_data.getCPtr(msg_data), msg_data);
    }

    public static int call_xfer_replaces(int call_id, int dest_call_id, long options, pjsua_msg_data msg_data) {
        return pjsuaJNI.call_xfer_replaces(call_id, dest_call_id, options, pjsua_msg_data.getCPtr(msg_data), msg_data);
    }

    public static int call_dial_dtmf(int call_id, pj_str_t digits) {
        return pjsuaJNI.call_dial_dtmf(call_id, pj_str_t.getCPtr(digits), digits);
    }

    public static int call_send_request(int call_id, pj_str_t method, pj_str_t content_type, pj_str_t body) {
        return pjsuaJNI.call_send_request(call_id, pj_str_t.getCPtr(method), method, pj_str_t.getCPtr(content_type), content_type, pj_str_t.getCPtr(body), body);
    }

    public static int call_is_active(int call_id) {
        return pjsuaJNI.call_is_active(call_id);
    }

    public static int call_get_count() {
        return pjsuaJNI.call_get_count();
    }

    public static int call_get_max_count() {
        return pjsuaJNI.call_get_max_count();
    }

    /**
     * ids and count are both passed by reference, so anything the callee writes to them is read
     * from the caller's own arrays after the call.
     */
    public static int enum_calls(int[] ids, long[] count) {
        return pjsuaJNI.enum_calls(ids, count);
    }

    public static int call_get_info(int call_id, pjsua_call_info info) {
        return pjsuaJNI.call_get_info(call_id, pjsua_call_info.getCPtr(info), info);
    }

    /**
     * type.swigValue() is evaluated here, so a null type raises NullPointerException before
     * pjsuaJNI is reached; ci, by contrast, may be null and goes as handle zero.
     */
    public static boolean call_media_is_accessible(pjsua_call_info ci, int med_idx, pjmedia_type type) {
        return pjsuaJNI.call_media_is_accessible(pjsua_call_info.getCPtr(ci), ci, med_idx, type.swigValue());
    }

    public static int call_get_stream_stat(int call_id, int med_idx, pjsua_stream_stat stat) {
        return pjsuaJNI.call_get_stream_stat(call_id, med_idx, pjsua_stream_stat.getCPtr(stat), stat);
    }

    /**
     * These four statistics accessors pass only stat's handle, not the object; a null stat goes as
     * zero.
     */
    public static int pj_math_stat_get_min(SWIGTYPE_p_pj_math_stat stat) {
        return pjsuaJNI.pj_math_stat_get_min(SWIGTYPE_p_pj_math_stat.getCPtr(stat));
    }

    public static int pj_math_stat_get_max(SWIGTYPE_p_pj_math_stat stat) {
        return pjsuaJNI.pj_math_stat_get_max(SWIGTYPE_p_pj_math_stat.getCPtr(stat));
    }

    public static int pj_math_stat_get_avg(SWIGTYPE_p_pj_math_stat stat) {
        return pjsuaJNI.pj_math_stat_get_avg(SWIGTYPE_p_pj_math_stat.getCPtr(stat));
    }

    public static int pj_math_stat_get_n(SWIGTYPE_p_pj_math_stat stat) {
        return pjsuaJNI.pj_math_stat_get_n(SWIGTYPE_p_pj_math_stat.getCPtr(stat));
    }

    public static int call_get_conf_port(int call_id) {
        return pjsuaJNI.call_get_conf_port(call_id);
    }

    public static int zrtp_sas_verified(int call_id, int verified) {
        return pjsuaJNI.zrtp_sas_verified(call_id, verified);
    }

    public static int call_get_zrtp_info(int call_id, pjsua_zrtp_info info) {
        return pjsuaJNI.call_get_zrtp_info(call_id, pjsua_zrtp_info.getCPtr(info), info);
    }

    /**
     * op is converted with swigValue, so it must not be null, while param is an untyped Object
     * handed over as is.
     */
    public static int call_set_vid_strm(int call_id, pjsua_call_vid_strm_op op, Object param) {
        return pjsuaJNI.call_set_vid_strm(call_id, op.swigValue(), param);
    }

    public static int stop_sending_audio(int call_id, int stop) {
        return pjsuaJNI.stop_sending_audio(call_id, stop);
    }

    public static int vid_set_video_rotation(int call_id, int is_remote, int degree) {
        return pjsuaJNI.vid_set_video_rotation(call_id, is_remote, degree);
    }

    public static int vid_set_capturer_rotation(int call_id, int degree) {
        return pjsuaJNI.vid_set_capturer_rotation(call_id, degree);
    }

    public static int vid_set_preview_rotation(int call_id, int degree) {
        return pjsuaJNI.vid_set_preview_rotation(call_id, degree);
    }

    public static int refresh_video_devices() {
        return pjsuaJNI.refresh_video_devices();
    }

    public static int call_get_vid_stream_local_wnd_id(int call_id) {
        return pjsuaJNI.call_get_vid_stream_local_wnd_id(call_id);
    }

    public static int call_get_vid_stream_remote_wnd_id(int call_id) {
        return pjsuaJNI.call_get_vid_stream_remote_wnd_id(call_id);
    }

    public static boolean switch_video_camera(int wnd_id, boolean front) {
        return pjsuaJNI.switch_video_camera(wnd_id, front);
    }

    /**
     * surface is typed Object, so no type check happens here; whatever the caller supplies reaches
     * pjsuaJNI unchanged, as in the surface methods below.
     */
    public static int vid_set_android_renderer(int call_id, Object surface) {
        return pjsuaJNI.vid_set_android_renderer(call_id, surface);
    }

    public static int vid_set_android_capturer(Object surface) {
        return pjsuaJNI.vid_set_android_capturer(surface);
    }

    public static int set_video_window(int wnd_id, Object surface) {
        return pjsuaJNI.set_video_window(wnd_id, surface);
    }

    public static int start_video_preview(int wnd_id, Object surface) {
        return pjsuaJNI.start_video_preview(wnd_id, surface);
    }

    /**
     * ptr is a raw long passed without any wrapper, so this class cannot check what it refers to.
     */
    public static int get_raw_video_frame(int call_id, long ptr) {
        return pjsuaJNI.get_raw_video_frame(call_id, ptr);
    }

    public static int call_set_vid_tx(int call_id, int enable) {
        return pjsuaJNI.call_set_vid_tx(call_id, enable);
    }

    public static int conf_connect(int source, int sink) {
        return pjsuaJNI.conf_connect(source, sink);
    }

    public static int conf_disconnect(int source, int sink) {
        return pjsuaJNI.conf_disconnect(source, sink);
    }

    public static int conf_adjust_tx_level(int slot, float level) {
        return pjsuaJNI.conf_adjust_tx_level(slot, level);
    }

    public static int conf_adjust_rx_level(int slot, float level) {
        return pjsuaJNI.conf_adjust_rx_level(slot, level);
    }

    /**
     * level is a float array passed by reference, so a value written into it reaches the caller,
     * while the int result is the callee's own.
     */
    public static int conf_get_adjust_tx_level(int slot, float[] level) {
        return pjsuaJNI.conf_get_adjust_tx_level(slot, level);
    }

    public static int conf_get_adjust_rx_level(int slot, float[] level) {
        return pjsuaJNI.conf_get_adjust_rx_level(slot, level);
    }

    /**
     * tx_level and rx_level are likewise long arrays shared with the caller.
     */
    public static int conf_get_signal_level(int slot, long[] tx_level, long[] rx_level) {
        return pjsuaJNI.conf_get_signal_level(slot, tx_level, rx_level);
    }

    public static int set_mic_mute(int mute) {
        return pjsuaJNI.set_mic_mute(mute);
    }

    /**
     * filename goes as handle plus object; p_id is the caller's array, as in transport_create.
     */
    public static int player_create(pj_str_t filename, long options, int[] p_id) {
        return pjsuaJNI.player_create(pj_str_t.getCPtr(filename), filename, options, p_id);
    }

    public static int player_get_conf_port(int id) {
        return pjsuaJNI.player_get_conf_port(id);
    }

    public static int player_destroy(int id) {
        return pjsuaJNI.player_destroy(id);
    }

    /**
     * enc_type, max_size and options are forwarded as plain longs with no range check in this
     * method.
     */
    public static int recorder_create(pj_str_t filename, long enc_type, long max_size, long options, int[] p_id) {
        return pjsuaJNI.recorder_create(pj_str_t.getCPtr(filename), filename, enc_type, max_size, options, p_id);
    }

    public static int recorder_get_conf_port(int id) {
        return pjsuaJNI.recorder_get_conf_port(id);
    }

    public static int recorder_destroy(int id) {
        return pjsuaJNI.recorder_destroy(id);
    }

    /**
     * Three strings and msg_data go as handle pairs, nulls as zero, and user_data as a bare long,
     * matching call_make_call.
     */
    public static int im_send(int acc_id, pj_str_t to, pj_str_t mime_type, pj_str_t content, pjsua_msg_data msg_data, long user_data) {
        return pjsuaJNI.im_send(acc_id, pj_str_t.getCPtr(to), to, pj_str_t.getCPtr(mime_type), mime_type, pj_str_t.getCPtr(content), content, pjsua_msg_data.getCPtr(msg_data), msg_data, user_data);
    }

    public static int buddy_add(pjsua_buddy_config cfg, int[] p_buddy_id) {
        return pjsuaJNI.buddy_add(pjsua_buddy_config.getCPtr(cfg), cfg, p_buddy_id);
    }

    public static int buddy_del(int buddy_id) {
        return pjsuaJNI.buddy_del(buddy_id);
    }

    /**
     * Unlike the add methods, the id comes back as the int return value rather than through an
     * array.
     */
    public static int buddy_find(pj_str_t uri) {
        return pjsuaJNI.buddy_find(pj_str_t.getCPtr(uri), uri);
    }

    public static int buddy_subscribe_pres(int buddy_id, int subscribe) {
        return pjsuaJNI.buddy_subscribe_pres(buddy_id, subscribe);
    }

    public static int buddy_get_info(int buddy_id, pjsua_buddy_info info) {
        return pjsuaJNI.buddy_get_info(buddy_id, pjsua_buddy_info.getCPtr(info), info);
    }

    /**
     * All four strings travel as handle-plus-object pairs, so a null one reaches pjsuaJNI as
     * handle zero alongside a null object.
     */
    public static int send_notify(int acc_id, pj_str_t to, pj_str_t event, pj_str_t content_type, pj_str_t body) {
        return pjsuaJNI.send_notify(acc_id, pj_str_t.getCPtr(to), to, pj_str_t.getCPtr(event), event, pj_str_t.getCPtr(content_type), content_type, pj_str_t.getCPtr(body), body);
    }
}
