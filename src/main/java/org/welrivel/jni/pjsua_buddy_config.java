/*
 * Wraps a pjsua_buddy_config struct with a get and set pair for uri and for subscribe;
 * pjsua.buddy_add takes it by handle. The public constructor allocates and owns the struct, freed
 * at most once by delete or finalize.
 */
package org.welrivel.jni;

public class pjsua_buddy_config {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjsua_buddy_config(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_buddy_config obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            // Only an owning wrapper frees the struct; the flag is cleared first, and the handle
            // is zeroed in either case, so later calls find nothing to free.
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_buddy_config(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public void setUri(pj_str_t value) {
        pjsuaJNI.pjsua_buddy_config_uri_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getUri() {
        long cPtr = pjsuaJNI.pjsua_buddy_config_uri_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setSubscribe(int value) {
        pjsuaJNI.pjsua_buddy_config_subscribe_set(this.swigCPtr, this, value);
    }

    public int getSubscribe() {
        return pjsuaJNI.pjsua_buddy_config_subscribe_get(this.swigCPtr, this);
    }

    public pjsua_buddy_config() {
        this(pjsuaJNI.new_pjsua_buddy_config(), true);
    }
}
