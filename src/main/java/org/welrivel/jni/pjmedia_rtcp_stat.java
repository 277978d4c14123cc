/*
 * Java view of a native statistics struct that nests further structs, opaque records, two plain
 * numbers and a string, all reached through pjsuaJNI calls keyed by the stored address. Struct
 * getters return non-owning pj_time_val or pjmedia_rtcp_stream_stat views, or null for a zero
 * address. The opaque getters wrap whatever address comes back, without a zero check. Only
 * instances from the public constructor own and free their memory.
 */
package org.welrivel.jni;

public class pjmedia_rtcp_stat {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjmedia_rtcp_stat(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjmedia_rtcp_stat obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * Clearing ownership before the native free and always zeroing the address make this
     * idempotent, so finalize after an explicit delete is harmless.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjmedia_rtcp_stat(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public void setStart(pj_time_val value) {
        // Passing the pj_time_val object as well as its address keeps it reachable during the
        // native call; a null value passes zero.
        pjsuaJNI.pjmedia_rtcp_stat_start_set(this.swigCPtr, this, pj_time_val.getCPtr(value), value);
    }

    public pj_time_val getStart() {
        // The view is built with ownership false, so deleting it never frees memory belonging to
        // this struct.
        long cPtr = pjsuaJNI.pjmedia_rtcp_stat_start_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_time_val(cPtr, false);
    }

    public void setTx(pjmedia_rtcp_stream_stat value) {
        pjsuaJNI.pjmedia_rtcp_stat_tx_set(this.swigCPtr, this, pjmedia_rtcp_stream_stat.getCPtr(value), value);
    }

    public pjmedia_rtcp_stream_stat getTx() {
        long cPtr = pjsuaJNI.pjmedia_rtcp_stat_tx_get(this.swigCPtr, this);
        // Both tx and rx return non-owning views; a zero address from the native side becomes
        // null.
        return cPtr == 0L ? null : new pjmedia_rtcp_stream_stat(cPtr, false);
    }

    public void setRx(pjmedia_rtcp_stream_stat value) {
        pjsuaJNI.pjmedia_rtcp_stat_rx_set(this.swigCPtr, this, pjmedia_rtcp_stream_stat.getCPtr(value), value);
    }

    public pjmedia_rtcp_stream_stat getRx() {
        long cPtr = pjsuaJNI.pjmedia_rtcp_stat_rx_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pjmedia_rtcp_stream_stat(cPtr, false);
    }

    public void setRtt(SWIGTYPE_p_pj_math_stat value) {
        // Only the address is passed here, not the holder object as the struct setters do; a null
        // holder passes zero.
        pjsuaJNI.pjmedia_rtcp_stat_rtt_set(this.swigCPtr, this, SWIGTYPE_p_pj_math_stat.getCPtr(value));
    }

    public SWIGTYPE_p_pj_math_stat getRtt() {
        // The address is wrapped without a zero check, so this never returns null, unlike
        // getStart, getTx and getRx.
        return new SWIGTYPE_p_pj_math_stat(pjsuaJNI.pjmedia_rtcp_stat_rtt_get(this.swigCPtr, this), true);
    }

    public void setRtp_tx_last_ts(long value) {
        pjsuaJNI.pjmedia_rtcp_stat_rtp_tx_last_ts_set(this.swigCPtr, this, value);
    }

    public long getRtp_tx_last_ts() {
        return pjsuaJNI.pjmedia_rtcp_stat_rtp_tx_last_ts_get(this.swigCPtr, this);
    }

    /**
     * This field travels as an int, whereas the timestamp and counters elsewhere use long.
     */
    public void setRtp_tx_last_seq(int value) {
        pjsuaJNI.pjmedia_rtcp_stat_rtp_tx_last_seq_set(this.swigCPtr, this, value);
    }

    public int getRtp_tx_last_seq() {
        return pjsuaJNI.pjmedia_rtcp_stat_rtp_tx_last_seq_get(this.swigCPtr, this);
    }

    public void setPeer_sdes(SWIGTYPE_p_pjmedia_rtcp_sdes value) {
        pjsuaJNI.pjmedia_rtcp_stat_peer_sdes_set(this.swigCPtr, this, SWIGTYPE_p_pjmedia_rtcp_sdes.getCPtr(value));
    }

    public SWIGTYPE_p_pjmedia_rtcp_sdes getPeer_sdes() {
        return new SWIGTYPE_p_pjmedia_rtcp_sdes(pjsuaJNI.pjmedia_rtcp_stat_peer_sdes_get(this.swigCPtr, this), true);
    }

    public void setPeer_sdes_buf_(String value) {
        // The Java String goes directly to the native setter, and any conversion happens on the
        // native side.
        pjsuaJNI.pjmedia_rtcp_stat_peer_sdes_buf__set(this.swigCPtr, this, value);
    }

    public String getPeer_sdes_buf_() {
        return pjsuaJNI.pjmedia_rtcp_stat_peer_sdes_buf__get(this.swigCPtr, this);
    }

    /**
     * Allocates a fresh owned struct that delete or finalization frees.
     */
    public pjmedia_rtcp_stat() {
        this(pjsuaJNI.new_pjmedia_rtcp_stat(), true);
    }
}
