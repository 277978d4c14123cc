/*
 * Wraps a pjsua_acc_config struct behind a long handle and reads or writes its fields through
 * pjsuaJNI getter and setter pairs. The public constructor allocates the struct and owns it;
 * delete, called directly or from finalize, frees an owned struct at most once and zeroes the
 * handle. pjsua.acc_add and acc_modify take it by handle.
 */
package org.welrivel.jni;

public class pjsua_acc_config {
    /**
     * The struct's handle; zero means none, either from construction with zero or after delete.
     * transient keeps it out of Java serialization.
     */
    private transient long swigCPtr;
    /**
     * When true, delete frees the struct through delete_pjsua_acc_config; false leaves freeing to
     * whoever owns it.
     */
    protected transient boolean swigCMemOwn;

    /**
     * Adopts cPtr as given; with cMemoryOwn false, delete only forgets the handle.
     */
    protected pjsua_acc_config(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Returns zero for null, which lets pjsua methods pass an absent config as handle zero.
     */
    protected static long getCPtr(pjsua_acc_config obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * synchronized, so two threads calling delete, or delete racing finalize, cannot both pass the
     * checks and free the struct twice.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                // Cleared before freeing, so if delete_pjsua_acc_config throws, a later delete
                // will not try to free again.
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_acc_config(this.swigCPtr);
            }
            // Zeroed whether or not this wrapper owned the struct, so a non-owning wrapper also
            // stops pointing at it.
            this.swigCPtr = 0L;
        }
    }

    public void setId(pj_str_t value) {
        // value is sent as its handle plus itself; a null value sends handle zero.
        pjsuaJNI.pjsua_acc_config_id_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getId() {
        // A zero handle maps to null; otherwise each call builds a fresh pj_str_t with false, in
        // contrast to the true the public constructor passes for itself.
        long cPtr = pjsuaJNI.pjsua_acc_config_id_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setReg_uri(pj_str_t value) {
        pjsuaJNI.pjsua_acc_config_reg_uri_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getReg_uri() {
        long cPtr = pjsuaJNI.pjsua_acc_config_reg_uri_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setProxy(pj_str_t value) {
        pjsuaJNI.pjsua_acc_config_proxy_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getProxy() {
        long cPtr = pjsuaJNI.pjsua_acc_config_proxy_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setReg_timeout(long value) {
        pjsuaJNI.pjsua_acc_config_reg_timeout_set(this.swigCPtr, this, value);
    }

    public long getReg_timeout() {
        return pjsuaJNI.pjsua_acc_config_reg_timeout_get(this.swigCPtr, this);
    }

    public void setRegister_on_acc_add(int value) {
        pjsuaJNI.pjsua_acc_config_register_on_acc_add_set(this.swigCPtr, this, value);
    }

    public int getRegister_on_acc_add() {
        return pjsuaJNI.pjsua_acc_config_register_on_acc_add_get(this.swigCPtr, this);
    }

    public void setCred_username(pj_str_t value) {
        pjsuaJNI.pjsua_acc_config_cred_username_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getCred_username() {
        long cPtr = pjsuaJNI.pjsua_acc_config_cred_username_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setCred_password(pj_str_t value) {
        pjsuaJNI.pjsua_acc_config_cred_password_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getCred_password() {
        long cPtr = pjsuaJNI.pjsua_acc_config_cred_password_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setCred_realm(pj_str_t value) {
        pjsuaJNI.pjsua_acc_config_cred_realm_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getCred_realm() {
        long cPtr = pjsuaJNI.pjsua_acc_config_cred_realm_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setTransport_id(int value) {
        pjsuaJNI.pjsua_acc_config_transport_id_set(this.swigCPtr, this, value);
    }

    public int getTransport_id() {
        return pjsuaJNI.pjsua_acc_config_transport_id_get(this.swigCPtr, this);
    }

    public void setPublish_enabled(int value) {
        pjsuaJNI.pjsua_acc_config_publish_enabled_set(this.swigCPtr, this, value);
    }

    public int getPublish_enabled() {
        return pjsuaJNI.pjsua_acc_config_publish_enabled_get(this.swigCPtr, this);
    }

    public void setMwi_enabled(int value) {
        pjsuaJNI.pjsua_acc_config_mwi_enabled_set(this.swigCPtr, this, value);
    }

    public int getMwi_enabled() {
        return pjsuaJNI.pjsua_acc_config_mwi_enabled_get(this.swigCPtr, this);
    }

    /**
     * Allocates a new struct through new_pjsua_acc_config and claims ownership, so this object
     * frees it via delete or finalize.
     */
    public pjsua_acc_config() {
        this(pjsuaJNI.new_pjsua_acc_config(), true);
    }
}
