/*
 * Java view of a native struct with two numeric fields, w and h, each read and written through
 * pjsuaJNI using the stored address. The public constructor makes an owned struct, and delete
 * frees owned memory once before zeroing the address.
 */
package org.welrivel.jni;

public class pjmedia_rect_size {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjmedia_rect_size(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjmedia_rect_size obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * The flag is cleared and the address zeroed, so a repeat call, including the one from
     * finalize, does nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjmedia_rect_size(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public void setW(long value) {
        pjsuaJNI.pjmedia_rect_size_w_set(this.swigCPtr, this, value);
    }

    public long getW() {
        return pjsuaJNI.pjmedia_rect_size_w_get(this.swigCPtr, this);
    }

    public void setH(long value) {
        pjsuaJNI.pjmedia_rect_size_h_set(this.swigCPtr, this, value);
    }

    public long getH() {
        return pjsuaJNI.pjmedia_rect_size_h_get(this.swigCPtr, this);
    }

    /**
     * Takes ownership of a newly allocated struct, so this wrapper is responsible for freeing it.
     */
    public pjmedia_rect_size() {
        this(pjsuaJNI.new_pjmedia_rect_size(), true);
    }
}
