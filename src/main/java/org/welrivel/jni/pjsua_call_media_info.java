/*
 * Java view of a native per-media record holding an index and three enum fields, all read and
 * written through pjsuaJNI with the stored address. Each enum is sent as its swigValue int and
 * rebuilt with the matching swigToEnum on read, so nothing is cached in Java. The public
 * constructor owns a fresh struct, and delete frees owned memory once before zeroing the address.
 */
package org.welrivel.jni;

public class pjsua_call_media_info {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjsua_call_media_info(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_call_media_info obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * Clearing the flag before freeing and then zeroing the address make a second call, such as
     * from finalize, a no-op.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_call_media_info(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    /**
     * The index is written as a long with no bounds check in Java.
     */
    public void setIndex(long value) {
        pjsuaJNI.pjsua_call_media_info_index_set(this.swigCPtr, this, value);
    }

    public long getIndex() {
        return pjsuaJNI.pjsua_call_media_info_index_get(this.swigCPtr, this);
    }

    public void setType(pjmedia_type value) {
        // A null argument throws NullPointerException from swigValue before the native setter
        // runs; the dir and status setters behave the same way.
        pjsuaJNI.pjsua_call_media_info_type_set(this.swigCPtr, this, value.swigValue());
    }

    public pjmedia_type getType() {
        // The native int is mapped back to a pjmedia_type constant by swigToEnum on every call.
        return pjmedia_type.swigToEnum(pjsuaJNI.pjsua_call_media_info_type_get(this.swigCPtr, this));
    }

    public void setDir(pjmedia_dir value) {
        pjsuaJNI.pjsua_call_media_info_dir_set(this.swigCPtr, this, value.swigValue());
    }

    public pjmedia_dir getDir() {
        return pjmedia_dir.swigToEnum(pjsuaJNI.pjsua_call_media_info_dir_get(this.swigCPtr, this));
    }

    public void setStatus(pjsua_call_media_status value) {
        pjsuaJNI.pjsua_call_media_info_status_set(this.swigCPtr, this, value.swigValue());
    }

    public pjsua_call_media_status getStatus() {
        return pjsua_call_media_status.swigToEnum(pjsuaJNI.pjsua_call_media_info_status_get(this.swigCPtr, this));
    }

    /**
     * Allocates a fresh native record owned by this wrapper.
     */
    public pjsua_call_media_info() {
        this(pjsuaJNI.new_pjsua_call_media_info(), true);
    }
}
