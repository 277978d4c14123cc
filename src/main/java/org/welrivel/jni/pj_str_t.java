/*
 * Wraps a native string structure through a long handle: setPtr stores a Java string and its
 * length, while getPtr and getSlen read the fields back through pjsuaJNI. The public constructor
 * allocates a native instance it owns, which delete or finalize frees once. An instance built with
 * cMemoryOwn false only has its handle cleared. Callback passes these both as objects and as
 * handles.
 */
package org.welrivel.jni;

public class pj_str_t {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pj_str_t(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pj_str_t obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pj_str_t(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    /**
     * Also sets slen to the string's length.
     */
    public void setPtr(String value) {
        pjsuaJNI.pj_str_t_ptr_set(this.swigCPtr, this, value);
    }

    public String getPtr() {
        return pjsuaJNI.pj_str_t_ptr_get(this.swigCPtr, this);
    }

    public long getSlen() {
        return pjsuaJNI.pj_str_t_slen_get(this.swigCPtr, this);
    }

    public pj_str_t() {
        this(pjsuaJNI.new_pj_str_t(), true);
    }
}
