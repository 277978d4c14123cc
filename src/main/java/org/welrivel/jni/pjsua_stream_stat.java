/*
 * Read-only wrapper around stream statistics reached through swigCPtr. Its two getters return the
 * RTCP and jitter-buffer parts as wrappers built on pointers that pjsuaJNI returns. There are no
 * setters, and delete() releases the structure only when this object owns it.
 */
package org.welrivel.jni;

public class pjsua_stream_stat {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjsua_stream_stat(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_stream_stat obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            // Only an owning wrapper releases the structure, and the flag is cleared first so it
            // happens once.
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_stream_stat(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public pjmedia_rtcp_stat getRtcp() {
        long cPtr = pjsuaJNI.pjsua_stream_stat_rtcp_get(this.swigCPtr, this);
        // Pointer 0 becomes null. Otherwise the wrapper has ownership false, so deleting it never
        // releases anything.
        return cPtr == 0L ? null : new pjmedia_rtcp_stat(cPtr, false);
    }

    public pjmedia_jb_state getJbuf() {
        long cPtr = pjsuaJNI.pjsua_stream_stat_jbuf_get(this.swigCPtr, this);
        // Same rule as getRtcp: null for pointer 0, non-owning otherwise.
        return cPtr == 0L ? null : new pjmedia_jb_state(cPtr, false);
    }

    public pjsua_stream_stat() {
        this(pjsuaJNI.new_pjsua_stream_stat(), true);
    }
}
