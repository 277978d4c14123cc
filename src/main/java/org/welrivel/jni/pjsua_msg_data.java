/*
 * Holds a pointer to a message data structure with no Java-side fields. It exists only to be
 * created, passed on, and released by delete() when owned.
 */
package org.welrivel.jni;

public class pjsua_msg_data {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjsua_msg_data(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_msg_data obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        // Repeated delete calls are harmless once the pointer is zero.
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                // Ownership is cleared first, so the release runs at most once.
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_msg_data(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public pjsua_msg_data() {
        this(pjsuaJNI.new_pjsua_msg_data(), true);
    }
}
