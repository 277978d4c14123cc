/*
 * Getter-only view of a pjsua_acc_info struct behind a long handle, which pjsua.acc_get_info takes
 * by handle. The public constructor allocates and owns the struct, and delete frees it at most
 * once.
 */
package org.welrivel.jni;

public class pjsua_acc_info {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjsua_acc_info(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_acc_info obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * Frees the struct only if owned, then zeroes the handle; synchronized so concurrent calls
     * cannot free twice.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_acc_info(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public int getId() {
        return pjsuaJNI.pjsua_acc_info_id_get(this.swigCPtr, this);
    }

    public pj_str_t getAcc_uri() {
        // Null for a zero handle, else a fresh pj_str_t each call, built with false.
        long cPtr = pjsuaJNI.pjsua_acc_info_acc_uri_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public int getHas_registration() {
        return pjsuaJNI.pjsua_acc_info_has_registration_get(this.swigCPtr, this);
    }

    public int getExpires() {
        return pjsuaJNI.pjsua_acc_info_expires_get(this.swigCPtr, this);
    }

    public pjsip_status_code getStatus() {
        // The raw int is decoded by pjsip_status_code.swigToEnum, so what happens for an unmatched
        // value depends on that method.
        return pjsip_status_code.swigToEnum(pjsuaJNI.pjsua_acc_info_status_get(this.swigCPtr, this));
    }

    public pj_str_t getStatus_text() {
        long cPtr = pjsuaJNI.pjsua_acc_info_status_text_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public int getOnline_status() {
        return pjsuaJNI.pjsua_acc_info_online_status_get(this.swigCPtr, this);
    }

    public pj_str_t getOnline_status_text() {
        long cPtr = pjsuaJNI.pjsua_acc_info_online_status_text_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    /**
     * Allocates and owns a fresh struct, freed by delete or finalize.
     */
    public pjsua_acc_info() {
        this(pjsuaJNI.new_pjsua_acc_info(), true);
    }
}
