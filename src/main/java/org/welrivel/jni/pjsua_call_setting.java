/*
 * Wraps a structure reached through a pointer held in swigCPtr, with audio and video counts. Each
 * accessor passes that pointer to a pjsuaJNI method. delete() hands the pointer to
 * delete_pjsua_call_setting only when this object owns it.
 */
package org.welrivel.jni;

public class pjsua_call_setting {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjsua_call_setting(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_call_setting obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        // A zero pointer means already deleted, so repeat calls and the later finalizer do
        // nothing.
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                // Ownership is cleared before the native delete, so the same pointer is never
                // passed to it twice.
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_call_setting(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public void setAud_cnt(long value) {
        pjsuaJNI.pjsua_call_setting_aud_cnt_set(this.swigCPtr, this, value);
    }

    public long getAud_cnt() {
        return pjsuaJNI.pjsua_call_setting_aud_cnt_get(this.swigCPtr, this);
    }

    public void setVid_cnt(long value) {
        pjsuaJNI.pjsua_call_setting_vid_cnt_set(this.swigCPtr, this, value);
    }

    public long getVid_cnt() {
        return pjsuaJNI.pjsua_call_setting_vid_cnt_get(this.swigCPtr, this);
    }

    public pjsua_call_setting() {
        // Objects built here own their structure. Those made through the protected constructor
        // with false are never released by delete().
        this(pjsuaJNI.new_pjsua_call_setting(), true);
    }
}
