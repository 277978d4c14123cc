/*
 * Wraps a logging config structure held through the pointer in swigCPtr, exposing the log level
 * and console level. Getters and setters forward the pointer to pjsuaJNI. delete() releases the
 * structure once, and only when this object owns it.
 */
package org.welrivel.jni;

public class pjsua_logging_config {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjsua_logging_config(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_logging_config obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        // A pointer of 0 means nothing to release.
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                // Ownership is dropped first, so the delete call happens at most once.
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_logging_config(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public void setLevel(long value) {
        // The level is a long and passes through unchanged.
        pjsuaJNI.pjsua_logging_config_level_set(this.swigCPtr, this, value);
    }

    public long getLevel() {
        return pjsuaJNI.pjsua_logging_config_level_get(this.swigCPtr, this);
    }

    public void setConsole_level(long value) {
        pjsuaJNI.pjsua_logging_config_console_level_set(this.swigCPtr, this, value);
    }

    public long getConsole_level() {
        return pjsuaJNI.pjsua_logging_config_console_level_get(this.swigCPtr, this);
    }

    public pjsua_logging_config() {
        // The new structure is owned by this wrapper, so delete() or finalize releases it.
        this(pjsuaJNI.new_pjsua_logging_config(), true);
    }
}
