/*
 * Java view of a native per-direction statistics struct holding a pj_time_val, seven numeric
 * counters and two opaque records, each reached through pjsuaJNI with the stored address. Getters
 * read native memory on every call, so successive reads follow whatever native code writes. A
 * struct-valued getter returns a non-owning view or null for zero, while an opaque getter wraps
 * the raw address without that check. delete frees owned memory once and then zeroes the address.
 */
package org.welrivel.jni;

public class pjmedia_rtcp_stream_stat {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjmedia_rtcp_stream_stat(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjmedia_rtcp_stream_stat obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * Clearing the flag before freeing and zeroing the address afterwards mean a second delete,
     * explicit or from finalize, does nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjmedia_rtcp_stream_stat(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public void setUpdate(pj_time_val value) {
        // The pj_time_val object is passed along with its address, so it stays reachable for the
        // duration of the native call.
        pjsuaJNI.pjmedia_rtcp_stream_stat_update_set(this.swigCPtr, this, pj_time_val.getCPtr(value), value);
    }

    public pj_time_val getUpdate() {
        long cPtr = pjsuaJNI.pjmedia_rtcp_stream_stat_update_get(this.swigCPtr, this);
        // A non-owning view is returned, so deleting it leaves the field intact; zero becomes
        // null.
        return cPtr == 0L ? null : new pj_time_val(cPtr, false);
    }

    /**
     * Counters such as this one are plain longs with no Java-side checks; each setter writes
     * directly to the native field.
     */
    public void setUpdate_cnt(long value) {
        pjsuaJNI.pjmedia_rtcp_stream_stat_update_cnt_set(this.swigCPtr, this, value);
    }

    public long getUpdate_cnt() {
        return pjsuaJNI.pjmedia_rtcp_stream_stat_update_cnt_get(this.swigCPtr, this);
    }

    public void setPkt(long value) {
        pjsuaJNI.pjmedia_rtcp_stream_stat_pkt_set(this.swigCPtr, this, value);
    }

    public long getPkt() {
        return pjsuaJNI.pjmedia_rtcp_stream_stat_pkt_get(this.swigCPtr, this);
    }

    public void setBytes(long value) {
        pjsuaJNI.pjmedia_rtcp_stream_stat_bytes_set(this.swigCPtr, this, value);
    }

    public long getBytes() {
        return pjsuaJNI.pjmedia_rtcp_stream_stat_bytes_get(this.swigCPtr, this);
    }

    public void setDiscard(long value) {
        pjsuaJNI.pjmedia_rtcp_stream_stat_discard_set(this.swigCPtr, this, value);
    }

    public long getDiscard() {
        return pjsuaJNI.pjmedia_rtcp_stream_stat_discard_get(this.swigCPtr, this);
    }

    public void setLoss(long value) {
        pjsuaJNI.pjmedia_rtcp_stream_stat_loss_set(this.swigCPtr, this, value);
    }

    public long getLoss() {
        return pjsuaJNI.pjmedia_rtcp_stream_stat_loss_get(this.swigCPtr, this);
    }

    public void setReorder(long value) {
        pjsuaJNI.pjmedia_rtcp_stream_stat_reorder_set(this.swigCPtr, this, value);
    }

    public long getReorder() {
        return pjsuaJNI.pjmedia_rtcp_stream_stat_reorder_get(this.swigCPtr, this);
    }

    public void setDup(long value) {
        pjsuaJNI.pjmedia_rtcp_stream_stat_dup_set(this.swigCPtr, this, value);
    }

    public long getDup() {
        return pjsuaJNI.pjmedia_rtcp_stream_stat_dup_get(this.swigCPtr, this);
    }

    public void setLoss_period(SWIGTYPE_p_pj_math_stat value) {
        // Only the holder's address crosses to native code; a null holder passes zero.
        pjsuaJNI.pjmedia_rtcp_stream_stat_loss_period_set(this.swigCPtr, this, SWIGTYPE_p_pj_math_stat.getCPtr(value));
    }

    public SWIGTYPE_p_pj_math_stat getLoss_period() {
        // The returned holder is created even for a zero address, so callers never see null here;
        // getJitter behaves the same way.
        return new SWIGTYPE_p_pj_math_stat(pjsuaJNI.pjmedia_rtcp_stream_stat_loss_period_get(this.swigCPtr, this), true);
    }

    public void setJitter(SWIGTYPE_p_pj_math_stat value) {
        pjsuaJNI.pjmedia_rtcp_stream_stat_jitter_set(this.swigCPtr, this, SWIGTYPE_p_pj_math_stat.getCPtr(value));
    }

    public SWIGTYPE_p_pj_math_stat getJitter() {
        return new SWIGTYPE_p_pj_math_stat(pjsuaJNI.pjmedia_rtcp_stream_stat_jitter_get(this.swigCPtr, this), true);
    }

    /**
     * Allocates a new native struct that this wrapper owns and frees on delete or finalization.
     */
    public pjmedia_rtcp_stream_stat() {
        this(pjsuaJNI.new_pjmedia_rtcp_stream_stat(), true);
    }
}
