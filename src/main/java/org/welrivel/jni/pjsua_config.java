/*
 * Gives Java access to a config structure through the pointer in swigCPtr: user agent, maximum
 * calls, STUN host and a STUN flag. Each accessor forwards the pointer and this object to a
 * pjsuaJNI method. String fields travel as pj_str_t wrappers.
 */
package org.welrivel.jni;

public class pjsua_config {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    /**
     * cMemoryOwn decides whether delete() releases the pointer. Pass false for a structure owned
     * elsewhere.
     */
    protected pjsua_config(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_config obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        // Zero marks an already deleted wrapper, which makes delete() idempotent.
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                // Cleared before the release call, so a second delete or the finalizer never
                // repeats it.
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_config(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public void setUser_agent(pj_str_t value) {
        // A null value is sent as pointer 0 through pj_str_t.getCPtr.
        pjsuaJNI.pjsua_config_user_agent_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getUser_agent() {
        long cPtr = pjsuaJNI.pjsua_config_user_agent_get(this.swigCPtr, this);
        // Pointer 0 gives null. Otherwise the wrapper is built with ownership false, so deleting
        // it never releases the string.
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setMax_calls(long value) {
        pjsuaJNI.pjsua_config_max_calls_set(this.swigCPtr, this, value);
    }

    public long getMax_calls() {
        return pjsuaJNI.pjsua_config_max_calls_get(this.swigCPtr, this);
    }

    public void setStun_host(pj_str_t value) {
        pjsuaJNI.pjsua_config_stun_host_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getStun_host() {
        long cPtr = pjsuaJNI.pjsua_config_stun_host_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setUse_stun(int value) {
        // The STUN flag is an int, not a boolean, and is passed through unchanged.
        pjsuaJNI.pjsua_config_use_stun_set(this.swigCPtr, this, value);
    }

    public int getUse_stun() {
        return pjsuaJNI.pjsua_config_use_stun_get(this.swigCPtr, this);
    }

    public pjsua_config() {
        this(pjsuaJNI.new_pjsua_config(), true);
    }
}
