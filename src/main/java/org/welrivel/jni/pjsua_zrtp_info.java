/*
 * Read-only view of ZRTP state reached through swigCPtr: secure flag, SAS string, SAS-verified
 * flag and cipher name. Getters forward the pointer to pjsuaJNI. Strings come back as non-owning
 * pj_str_t wrappers, or null for pointer 0.
 */
package org.welrivel.jni;

public class pjsua_zrtp_info {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjsua_zrtp_info(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_zrtp_info obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        // Zero pointer means already deleted, so the finalizer can call this safely afterwards.
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                // Cleared first, so the release happens at most once.
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_zrtp_info(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public int getSecure() {
        // An int flag, not a boolean.
        return pjsuaJNI.pjsua_zrtp_info_secure_get(this.swigCPtr, this);
    }

    public pj_str_t getSas() {
        long cPtr = pjsuaJNI.pjsua_zrtp_info_sas_get(this.swigCPtr, this);
        // Pointer 0 gives null. Otherwise the wrapper does not own the string.
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public int getSas_verified() {
        // Also an int flag, passed through unchanged.
        return pjsuaJNI.pjsua_zrtp_info_sas_verified_get(this.swigCPtr, this);
    }

    public pj_str_t getCipher() {
        long cPtr = pjsuaJNI.pjsua_zrtp_info_cipher_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public pjsua_zrtp_info() {
        this(pjsuaJNI.new_pjsua_zrtp_info(), true);
    }
}
