/*
 * Wraps a media config structure through the pointer in swigCPtr, covering clock rate,
 * echo-canceller tail length and the no_vad flag. Every accessor forwards the pointer and this
 * object to a pjsuaJNI method. delete() releases the structure only when this wrapper owns it and
 * clears the pointer either way.
 */
package org.welrivel.jni;

public class pjsua_media_config {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    /**
     * Owning wrappers come from the public constructor. Pass false here to wrap a structure whose
     * release happens elsewhere.
     */
    protected pjsua_media_config(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjsua_media_config obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        // Zero means already deleted, so a later finalize does nothing.
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                // Cleared before the release so the structure is never released twice.
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjsua_media_config(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public void setClock_rate(long value) {
        pjsuaJNI.pjsua_media_config_clock_rate_set(this.swigCPtr, this, value);
    }

    public long getClock_rate() {
        return pjsuaJNI.pjsua_media_config_clock_rate_get(this.swigCPtr, this);
    }

    public void setEc_tail_len(long value) {
        pjsuaJNI.pjsua_media_config_ec_tail_len_set(this.swigCPtr, this, value);
    }

    public long getEc_tail_len() {
        return pjsuaJNI.pjsua_media_config_ec_tail_len_get(this.swigCPtr, this);
    }

    public void setNo_vad(int value) {
        // The flag is an int rather than a boolean, passed through as given.
        pjsuaJNI.pjsua_media_config_no_vad_set(this.swigCPtr, this, value);
    }

    public int getNo_vad() {
        return pjsuaJNI.pjsua_media_config_no_vad_get(this.swigCPtr, this);
    }

    public pjsua_media_config() {
        // Allocates a fresh structure that this wrapper owns.
        this(pjsuaJNI.new_pjsua_media_config(), true);
    }
}
