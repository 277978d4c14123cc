/*
 * Java view of a native state struct whose fourteen numeric fields each have one setter and one
 * getter, and every accessor passes the stored address to pjsuaJNI. Nothing is cached in Java, so
 * each getter reads the native field afresh, and two reads can differ if native code changes the
 * struct in between. Instances from the public constructor own their struct, and those from the
 * protected constructor own it only when told to. Once delete has run, accessors pass address
 * zero.
 */
package org.welrivel.jni;

public class pjmedia_jb_state {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    /**
     * With cMemoryOwn false the wrapper only borrows the address, and delete then zeroes it
     * without freeing anything.
     */
    protected pjmedia_jb_state(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Other wrappers and pjsuaJNI calls use this to get the raw address; a null object maps to
     * zero instead of throwing.
     */
    protected static long getCPtr(pjmedia_jb_state obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * Clearing the flag first and zeroing the address afterwards make repeated calls harmless: a
     * second call, from code or from finalize, finds zero and returns at once.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjmedia_jb_state(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    /**
     * No range check is made in Java; the long goes straight to the native setter, and every
     * setter in this class works the same way.
     */
    public void setFrame_size(long value) {
        pjsuaJNI.pjmedia_jb_state_frame_size_set(this.swigCPtr, this, value);
    }

    public long getFrame_size() {
        // Each call reads the field from native memory instead of a Java copy, so the value
        // reflects the struct as it is at that moment.
        return pjsuaJNI.pjmedia_jb_state_frame_size_get(this.swigCPtr, this);
    }

    public void setMin_prefetch(long value) {
        pjsuaJNI.pjmedia_jb_state_min_prefetch_set(this.swigCPtr, this, value);
    }

    public long getMin_prefetch() {
        return pjsuaJNI.pjmedia_jb_state_min_prefetch_get(this.swigCPtr, this);
    }

    public void setMax_prefetch(long value) {
        pjsuaJNI.pjmedia_jb_state_max_prefetch_set(this.swigCPtr, this, value);
    }

    public long getMax_prefetch() {
        return pjsuaJNI.pjmedia_jb_state_max_prefetch_get(this.swigCPtr, this);
    }

    public void setBurst(long value) {
        pjsuaJNI.pjmedia_jb_state_burst_set(this.swigCPtr, this, value);
    }

    public long getBurst() {
        return pjsuaJNI.pjmedia_jb_state_burst_get(this.swigCPtr, this);
    }

    public void setPrefetch(long value) {
        pjsuaJNI.pjmedia_jb_state_prefetch_set(this.swigCPtr, this, value);
    }

    public long getPrefetch() {
        return pjsuaJNI.pjmedia_jb_state_prefetch_get(this.swigCPtr, this);
    }

    public void setSize(long value) {
        pjsuaJNI.pjmedia_jb_state_size_set(this.swigCPtr, this, value);
    }

    public long getSize() {
        return pjsuaJNI.pjmedia_jb_state_size_get(this.swigCPtr, this);
    }

    public void setAvg_delay(long value) {
        pjsuaJNI.pjmedia_jb_state_avg_delay_set(this.swigCPtr, this, value);
    }

    public long getAvg_delay() {
        return pjsuaJNI.pjmedia_jb_state_avg_delay_get(this.swigCPtr, this);
    }

    public void setMin_delay(long value) {
        pjsuaJNI.pjmedia_jb_state_min_delay_set(this.swigCPtr, this, value);
    }

    public long getMin_delay() {
        return pjsuaJNI.pjmedia_jb_state_min_delay_get(this.swigCPtr, this);
    }

    public void setMax_delay(long value) {
        pjsuaJNI.pjmedia_jb_state_max_delay_set(this.swigCPtr, this, value);
    }

    public long getMax_delay() {
        return pjsuaJNI.pjmedia_jb_state_max_delay_get(this.swigCPtr, this);
    }

    public void setDev_delay(long value) {
        pjsuaJNI.pjmedia_jb_state_dev_delay_set(this.swigCPtr, this, value);
    }

    public long getDev_delay() {
        return pjsuaJNI.pjmedia_jb_state_dev_delay_get(this.swigCPtr, this);
    }

    public void setAvg_burst(long value) {
        pjsuaJNI.pjmedia_jb_state_avg_burst_set(this.swigCPtr, this, value);
    }

    public long getAvg_burst() {
        return pjsuaJNI.pjmedia_jb_state_avg_burst_get(this.swigCPtr, this);
    }

    public void setLost(long value) {
        pjsuaJNI.pjmedia_jb_state_lost_set(this.swigCPtr, this, value);
    }

    public long getLost() {
        return pjsuaJNI.pjmedia_jb_state_lost_get(this.swigCPtr, this);
    }

    public void setDiscard(long value) {
        pjsuaJNI.pjmedia_jb_state_discard_set(this.swigCPtr, this, value);
    }

    public long getDiscard() {
        return pjsuaJNI.pjmedia_jb_state_discard_get(this.swigCPtr, this);
    }

    public void setEmpty(long value) {
        pjsuaJNI.pjmedia_jb_state_empty_set(this.swigCPtr, this, value);
    }

    public long getEmpty() {
        return pjsuaJNI.pjmedia_jb_state_empty_get(this.swigCPtr, this);
    }

    /**
     * Allocates a fresh native struct and takes ownership of it, so delete or finalization frees
     * it.
     */
    public pjmedia_jb_state() {
        this(pjsuaJNI.new_pjmedia_jb_state(), true);
    }
}
