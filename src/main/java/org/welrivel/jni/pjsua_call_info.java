/*
 * Getter-only view of a pjsua_call_info struct held behind a long handle; pjsua.call_get_info and
 * call_media_is_accessible take it by handle. Scalar fields return as int or long, strings and
 * durations as fresh wrappers built with false or as null, and four enum fields are decoded from
 * ints through swigToEnum. The public constructor allocates and owns the struct, which delete
 * frees at most once.
 */
package org.welrivel.jni;

public class pjsua_call_info {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjsua_call_info(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_call_info obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * Same release order as the other wrappers: ownership is dropped before
     * delete_pjsua_call_info, then the handle is zeroed, and synchronized stops two threads
     * freeing it together.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_call_info(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public int getId() {
        return pjsuaJNI.pjsua_call_info_id_get(this.swigCPtr, this);
    }

    public int getRole() {
        return pjsuaJNI.pjsua_call_info_role_get(this.swigCPtr, this);
    }

    public int getAcc_id() {
        return pjsuaJNI.pjsua_call_info_acc_id_get(this.swigCPtr, this);
    }

    public pj_str_t getLocal_info() {
        long cPtr = pjsuaJNI.pjsua_call_info_local_info_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public pj_str_t getLocal_contact() {
        long cPtr = pjsuaJNI.pjsua_call_info_local_contact_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public pj_str_t getRemote_info() {
        long cPtr = pjsuaJNI.pjsua_call_info_remote_info_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public pj_str_t getRemote_contact() {
        long cPtr = pjsuaJNI.pjsua_call_info_remote_contact_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public pj_str_t getCall_id() {
        long cPtr = pjsuaJNI.pjsua_call_info_call_id_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public pjsip_inv_state getState() {
        // pjsip_inv_state.swigToEnum throws IllegalArgumentException for any int outside 0 to 6,
        // so a state value without a constant makes getState throw.
        return pjsip_inv_state.swigToEnum(pjsuaJNI.pjsua_call_info_state_get(this.swigCPtr, this));
    }

    public pj_str_t getState_text() {
        long cPtr = pjsuaJNI.pjsua_call_info_state_text_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public pjsip_status_code getLast_status() {
        // Decoded by pjsip_status_code.swigToEnum; this class offers no getter for the raw int.
        return pjsip_status_code.swigToEnum(pjsuaJNI.pjsua_call_info_last_status_get(this.swigCPtr, this));
    }

    public pj_str_t getLast_status_text() {
        long cPtr = pjsuaJNI.pjsua_call_info_last_status_text_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public pjsua_call_media_status getMedia_status() {
        return pjsua_call_media_status.swigToEnum(pjsuaJNI.pjsua_call_info_media_status_get(this.swigCPtr, this));
    }

    public pjmedia_dir getMedia_dir() {
        // pjmedia_dir accepts only 0 to 3; any other stored value makes this getter throw
        // IllegalArgumentException.
        return pjmedia_dir.swigToEnum(pjsuaJNI.pjsua_call_info_media_dir_get(this.swigCPtr, this));
    }

    public int getConf_slot() {
        return pjsuaJNI.pjsua_call_info_conf_slot_get(this.swigCPtr, this);
    }

    public pj_time_val getConnect_duration() {
        long cPtr = pjsuaJNI.pjsua_call_info_connect_duration_get(this.swigCPtr, this);
        // Null for a zero handle, otherwise a new pj_time_val built with false on every call;
        // getTotal_duration works the same way.
        return cPtr == 0L ? null : new pj_time_val(cPtr, false);
    }

    public pj_time_val getTotal_duration() {
        long cPtr = pjsuaJNI.pjsua_call_info_total_duration_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_time_val(cPtr, false);
    }

    public long getMedia_cnt() {
        return pjsuaJNI.pjsua_call_info_media_cnt_get(this.swigCPtr, this);
    }

    public pjsua_call_media_info getMedia() {
        // Wraps the returned handle in one pjsua_call_media_info built with false, or returns null
        // for zero.
        long cPtr = pjsuaJNI.pjsua_call_info_media_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pjsua_call_media_info(cPtr, false);
    }

    public long getRem_vid_cnt() {
        return pjsuaJNI.pjsua_call_info_rem_vid_cnt_get(this.swigCPtr, this);
    }

    public long getVid_cnt() {
        return pjsuaJNI.pjsua_call_info_vid_cnt_get(this.swigCPtr, this);
    }

    public pj_str_t getLast_rx_packet() {
        long cPtr = pjsuaJNI.pjsua_call_info_last_rx_packet_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    /**
     * Allocates a fresh struct and owns it, so passing a new pjsua_call_info to
     * pjsua.call_get_info hands over storage this object will free.
     */
    public pjsua_call_info() {
        this(pjsuaJNI.new_pjsua_call_info(), true);
    }
}
