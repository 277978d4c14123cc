/*
 * Holds the statistics of one media stream of a call. Setters fill it, getters read it, and it
 * crosses process boundaries as a Parcelable. A new instance starts with every value at zero.
 */
package org.welrivel.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Statistics of one media stream of a call: RTCP round trip (usec), jitter buffer delays (ms)
 * and bursts, and packet counts.
 */
public class AbtoPhoneMediaQuality implements Parcelable {

    /**
     * The three round trip values are ints and every later field is a long. The parcel layout
     * depends on this split.
     */
    private int minRtt;
    private int maxRtt;
    private int avgRtt;
    private long minBufferJitter;
    private long maxBufferJitter;
    private long avgBufferJitter;
    private long devBufferJitter;
    private long burstJitter;
    private long avgBurstJitter;
    /**
     * Packet counts are longs, so they do not wrap on long calls the way an int would.
     */
    private long rxPackets;
    private long txPackets;

    public AbtoPhoneMediaQuality() {
    }

    /**
     * Reads three ints and then eight longs in exactly the order writeToParcel writes them. A new
     * field must be added at the same position in both methods, or every value after it is read
     * shifted.
     */
    private AbtoPhoneMediaQuality(Parcel in) {
        minRtt = in.readInt();
        maxRtt = in.readInt();
        avgRtt = in.readInt();
        minBufferJitter = in.readLong();
        maxBufferJitter = in.readLong();
        avgBufferJitter = in.readLong();
        devBufferJitter = in.readLong();
        burstJitter = in.readLong();
        avgBurstJitter = in.readLong();
        rxPackets = in.readLong();
        txPackets = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minRtt);
        dest.writeInt(maxRtt);
        dest.writeInt(avgRtt);
        dest.writeLong(minBufferJitter);
        dest.writeLong(maxBufferJitter);
        dest.writeLong(avgBufferJitter);
        dest.writeLong(devBufferJitter);
        dest.writeLong(burstJitter);
        dest.writeLong(avgBurstJitter);
        dest.writeLong(rxPackets);
        dest.writeLong(txPackets);
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only primitive values and no file descriptors.
        return 0;
    }

    /**
     * The Parcelable framework uses this creator to rebuild instances from a parcel and to
     * allocate typed arrays of them.
     */
    public static final Parcelable.Creator<AbtoPhoneMediaQuality> CREATOR = new Parcelable.Creator<AbtoPhoneMediaQuality>() {
        @Override
        public AbtoPhoneMediaQuality createFromParcel(Parcel in) {
            return new AbtoPhoneMediaQuality(in);
        }

        @Override
        public AbtoPhoneMediaQuality[] newArray(int size) {
            return new AbtoPhoneMediaQuality[size];
        }
    };

    public int getMinRtt() {
        return minRtt;
    }

    public void setMinRtt(int minRtt) {
        this.minRtt = minRtt;
    }

    public int getMaxRtt() {
        return maxRtt;
    }

    public void setMaxRtt(int maxRtt) {
        this.maxRtt = maxRtt;
    }

    public int getAvgRtt() {
        return avgRtt;
    }

    public void setAvgRtt(int avgRtt) {
        this.avgRtt = avgRtt;
    }

    public long getMinBufferJitter() {
        return minBufferJitter;
    }

    public void setMinBufferJitter(long minBufferJitter) {
        this.minBufferJitter = minBufferJitter;
    }

    public long getMaxBufferJitter() {
        return maxBufferJitter;
    }

    public void setMaxBufferJitter(long maxBufferJitter) {
        this.maxBufferJitter = maxBufferJitter;
    }

    public long getAvgBufferJitter() {
        return avgBufferJitter;
    }

    public void setAvgBufferJitter(long avgBufferJitter) {
        this.avgBufferJitter = avgBufferJitter;
    }

    public long getDevBufferJitter() {
        return devBufferJitter;
    }

    public void setDevBufferJitter(long devBufferJitter) {
        this.devBufferJitter = devBufferJitter;
    }

    public long getBurstJitter() {
        return burstJitter;
    }

    public void setBurstJitter(long burstJitter) {
        this.burstJitter = burstJitter;
    }

    public long getAvgBurstJitter() {
        return avgBurstJitter;
    }

    public void setAvgBurstJitter(long avgBurstJitter) {
        this.avgBurstJitter = avgBurstJitter;
    }

    public long getRxPackets() {
        return rxPackets;
    }

    public void setRxPackets(long rxPackets) {
        this.rxPackets = rxPackets;
    }

    public long getTxPackets() {
        return txPackets;
    }

    public void setTxPackets(long txPackets) {
        this.txPackets = txPackets;
    }
}
