/*
 * Reads the seconds and milliseconds fields of a native time value reached through a long handle;
 * no setters are offered. The public constructor allocates an owned native instance, freed once by
 * delete or finalize. Instances made with cMemoryOwn false only have their handle cleared, and
 * getCPtr gives 0 for null.
 */
package org.welrivel.jni;

public class pj_time_val {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pj_time_val(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pj_time_val obj) {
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
                pjsuaJNI.delete_pj_time_val(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public int getSec() {
        return pjsuaJNI.pj_time_val_sec_get(this.swigCPtr, this);
    }

    public int getMsec() {
        return pjsuaJNI.pj_time_val_msec_get(this.swigCPtr, this);
    }

    public pj_time_val() {
        this(pjsuaJNI.new_pj_time_val(), true);
    }
}
