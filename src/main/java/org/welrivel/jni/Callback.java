/*
 * Java side of a native event-callback object: each instance holds a long handle and an ownership
 * flag, and every on_* method forwards its arguments to a pjsuaJNI entry point together with that
 * handle and the instance itself. The public constructor creates an owned native object and
 * connects this instance to it, so subclasses receive the events they override. delete, finalize
 * and the two ownership methods decide whether the native object is freed from Java. After delete
 * the handle is 0.
 */
package org.welrivel.jni;

/**
 * Director class through which the stack reports events; subclasses override what they handle.
 */
public class Callback {
    /**
     * Passed to every pjsuaJNI call; 0 once deleted. getCPtr also yields 0 for a null instance.
     */
    private transient long swigCPtr;
    /**
     * When true, delete frees the native object; when false, it only forgets the handle.
     */
    protected transient boolean swigCMemOwn;

    /**
     * Wraps an existing handle without creating anything, taking ownership only when told to.
     */
    protected Callback(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(Callback obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    /**
     * Runs delete at collection, so an owned native object not deleted earlier is freed here.
     */
    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * Synchronized, and the flag is cleared before the native free, so concurrent or repeated
     * calls free the object at most once. The handle is zeroed even when not owned, so later calls
     * do nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_Callback(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    /**
     * Ownership is dropped first, so the following delete only clears the handle and frees
     * nothing.
     */
    protected void swigDirectorDisconnect() {
        this.swigCMemOwn = false;
        this.delete();
    }

    /**
     * After this, delete and finalize no longer free the native object; the native side is told
     * the same through the same handle.
     */
    public void swigReleaseOwnership() {
        this.swigCMemOwn = false;
        pjsuaJNI.Callback_change_ownership(this, this.swigCPtr, false);
    }

    /**
     * Makes delete and finalize free the native object again and tells the native side so.
     */
    public void swigTakeOwnership() {
        this.swigCMemOwn = true;
        pjsuaJNI.Callback_change_ownership(this, this.swigCPtr, true);
    }

    /**
     * An instance of exactly Callback calls the plain entry point. A subclass instance that
     * reaches this base body, for example through super, calls the ...SwigExplicitCallback entry
     * point instead. Every on_* method below follows the same rule.
     */
    public void on_call_state(int call_id, pjsip_event e) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_call_state(this.swigCPtr, this, call_id, pjsip_event.getCPtr(e)); else pjsuaJNI.Callback_on_call_stateSwigExplicitCallback(this.swigCPtr, this, call_id, pjsip_event.getCPtr(e));
    }

    public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_incoming_call(this.swigCPtr, this, acc_id, call_id, SWIGTYPE_p_pjsip_rx_data.getCPtr(rdata)); else pjsuaJNI.Callback_on_incoming_callSwigExplicitCallback(this.swigCPtr, this, acc_id, call_id, SWIGTYPE_p_pjsip_rx_data.getCPtr(rdata));
    }

    public void on_call_media_state(int call_id) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_call_media_state(this.swigCPtr, this, call_id); else pjsuaJNI.Callback_on_call_media_stateSwigExplicitCallback(this.swigCPtr, this, call_id);
    }

    public void on_reg_state(int acc_id) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_reg_state(this.swigCPtr, this, acc_id); else pjsuaJNI.Callback_on_reg_stateSwigExplicitCallback(this.swigCPtr, this, acc_id);
    }

    /**
     * Each pj_str_t argument is passed twice, as its handle (0 for null) and as the object itself.
     */
    public void on_pager(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact, pj_str_t mime_type, pj_str_t body) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_pager(this.swigCPtr, this, call_id, pj_str_t.getCPtr(from), from, pj_str_t.getCPtr(to), to, pj_str_t.getCPtr(contact), contact, pj_str_t.getCPtr(mime_type), mime_type, pj_str_t.getCPtr(body), body); else pjsuaJNI.Callback_on_pagerSwigExplicitCallback(this.swigCPtr, this, call_id, pj_str_t.getCPtr(from), from, pj_str_t.getCPtr(to), to, pj_str_t.getCPtr(contact), contact, pj_str_t.getCPtr(mime_type), mime_type, pj_str_t.getCPtr(body), body);
    }

    public void on_pager_status(int call_id, pj_str_t to, pj_str_t body, long user_data, int status, pj_str_t reason) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_pager_status(this.swigCPtr, this, call_id, pj_str_t.getCPtr(to), to, pj_str_t.getCPtr(body), body, user_data, status, pj_str_t.getCPtr(reason), reason); else pjsuaJNI.Callback_on_pager_statusSwigExplicitCallback(this.swigCPtr, this, call_id, pj_str_t.getCPtr(to), to, pj_str_t.getCPtr(body), body, user_data, status, pj_str_t.getCPtr(reason), reason);
    }

    public void on_dtmf_digit(int call_id, int digit) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_dtmf_digit(this.swigCPtr, this, call_id, digit); else pjsuaJNI.Callback_on_dtmf_digitSwigExplicitCallback(this.swigCPtr, this, call_id, digit);
    }

    public void on_buddy_state(int buddy_id) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_buddy_state(this.swigCPtr, this, buddy_id); else pjsuaJNI.Callback_on_buddy_stateSwigExplicitCallback(this.swigCPtr, this, buddy_id);
    }

    public void on_mwi_info(int acc_id, pj_str_t mime_type, pj_str_t body) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_mwi_info(this.swigCPtr, this, acc_id, pj_str_t.getCPtr(mime_type), mime_type, pj_str_t.getCPtr(body), body); else pjsuaJNI.Callback_on_mwi_infoSwigExplicitCallback(this.swigCPtr, this, acc_id, pj_str_t.getCPtr(mime_type), mime_type, pj_str_t.getCPtr(body), body);
    }

    public void on_call_transfer_status(int call_id, int st_code, pj_str_t st_text, int is_final) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_call_transfer_status(this.swigCPtr, this, call_id, st_code, pj_str_t.getCPtr(st_text), st_text, is_final); else pjsuaJNI.Callback_on_call_transfer_statusSwigExplicitCallback(this.swigCPtr, this, call_id, st_code, pj_str_t.getCPtr(st_text), st_text, is_final);
    }

    public void on_call_transfer_request(int call_id, pj_str_t dst, int[] code) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_call_transfer_request(this.swigCPtr, this, call_id, pj_str_t.getCPtr(dst), dst, code); else pjsuaJNI.Callback_on_call_transfer_requestSwigExplicitCallback(this.swigCPtr, this, call_id, pj_str_t.getCPtr(dst), dst, code);
    }

    public void on_player_eof(int player_id) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_player_eof(this.swigCPtr, this, player_id); else pjsuaJNI.Callback_on_player_eofSwigExplicitCallback(this.swigCPtr, this, player_id);
    }

    public void on_zrtp_show_sas(int call_id, pj_str_t sas, int verified) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_zrtp_show_sas(this.swigCPtr, this, call_id, pj_str_t.getCPtr(sas), sas, verified); else pjsuaJNI.Callback_on_zrtp_show_sasSwigExplicitCallback(this.swigCPtr, this, call_id, pj_str_t.getCPtr(sas), sas, verified);
    }

    public void on_zrtp_secure_on(int call_id, pj_str_t cipher) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_zrtp_secure_on(this.swigCPtr, this, call_id, pj_str_t.getCPtr(cipher), cipher); else pjsuaJNI.Callback_on_zrtp_secure_onSwigExplicitCallback(this.swigCPtr, this, call_id, pj_str_t.getCPtr(cipher), cipher);
    }

    public void on_zrtp_secure_off(int call_id) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_zrtp_secure_off(this.swigCPtr, this, call_id); else pjsuaJNI.Callback_on_zrtp_secure_offSwigExplicitCallback(this.swigCPtr, this, call_id);
    }

    public void on_zrtp_error(int call_id, int code, int subcode) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_zrtp_error(this.swigCPtr, this, call_id, code, subcode); else pjsuaJNI.Callback_on_zrtp_errorSwigExplicitCallback(this.swigCPtr, this, call_id, code, subcode);
    }

    public void on_video_fmt_changed(int call_id, pjmedia_rect_size size) {
        if (getClass() == Callback.class) pjsuaJNI.Callback_on_video_fmt_changed(this.swigCPtr, this, call_id, pjmedia_rect_size.getCPtr(size), size); else pjsuaJNI.Callback_on_video_fmt_changedSwigExplicitCallback(this.swigCPtr, this, call_id, pjmedia_rect_size.getCPtr(size), size);
    }

    /**
     * this(...) must run first so that the handle and the ownership flag are set before they are
     * handed to Callback_director_connect.
     */
    public Callback() {
        this(pjsuaJNI.new_Callback(), true);
        pjsuaJNI.Callback_director_connect(this, this.swigCPtr, this.swigCMemOwn, false);
    }
}
