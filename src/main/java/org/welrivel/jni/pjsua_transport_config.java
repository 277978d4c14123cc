/*
 * Wraps a transport config structure through the pointer in swigCPtr, covering port, bound address
 * and public address. Each accessor forwards the pointer and this object to a pjsuaJNI method.
 * Address strings go in and out as pj_str_t wrappers, and getters return wrappers that do not own
 * their memory.
 */
package org.welrivel.jni;

public class pjsua_transport_config {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    /**
     * cMemoryOwn false makes delete() clear the pointer without releasing the structure.
     */
    protected pjsua_transport_config(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_transport_config obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        // Pointer 0 means already deleted, so repeat calls do nothing.
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                // Ownership is dropped before the release call to keep it to one.
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_transport_config(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public void setPort(long value) {
        // The port is passed as a long, without range checks on this side.
        pjsuaJNI.pjsua_transport_config_port_set(this.swigCPtr, this, value);
    }

    public long getPort() {
        return pjsuaJNI.pjsua_transport_config_port_get(this.swigCPtr, this);
    }

    public void setBound_addr(pj_str_t value) {
        // A null value is sent as pointer 0 via getCPtr.
        pjsuaJNI.pjsua_transport_config_bound_addr_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getBound_addr() {
        long cPtr = pjsuaJNI.pjsua_transport_config_bound_addr_get(this.swigCPtr, this);
        // Pointer 0 yields null. Otherwise a non-owning wrapper is returned.
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setPublic_addr(pj_str_t value) {
        pjsuaJNI.pjsua_transport_config_public_addr_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getPublic_addr() {
        long cPtr = pjsuaJNI.pjsua_transport_config_public_addr_get(this.swigCPtr, this);
        // Same as getBound_addr: null for 0, non-owning wrapper otherwise.
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public pjsua_transport_config() {
        this(pjsuaJNI.new_pjsua_transport_config(), true);
    }
}
