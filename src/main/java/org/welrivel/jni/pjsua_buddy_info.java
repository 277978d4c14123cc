/*
 * Getter-only view of a pjsua_buddy_info struct that pjsua.buddy_get_info takes by handle; the
 * public constructor allocates and owns it, and delete frees it at most once.
 */
package org.welrivel.jni;

public class pjsua_buddy_info {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjsua_buddy_info(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_buddy_info obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * synchronized, with the ownership flag cleared before freeing, so racing calls to delete or
     * finalize free the struct at most once.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_buddy_info(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public pj_str_t getUri() {
        long cPtr = pjsuaJNI.pjsua_buddy_info_uri_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public int getStatus() {
        return pjsuaJNI.pjsua_buddy_info_status_get(this.swigCPtr, this);
    }

    public pj_str_t getStatus_text() {
        long cPtr = pjsuaJNI.pjsua_buddy_info_status_text_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public pjrpid_element getRpid() {
        // The nested value comes back as a pjrpid_element built with false, or null for a zero
        // handle; each call creates a new wrapper.
        long cPtr = pjsuaJNI.pjsua_buddy_info_rpid_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pjrpid_element(cPtr, false);
    }

    public pjsua_buddy_info() {
        this(pjsuaJNI.new_pjsua_buddy_info(), true);
    }
}
