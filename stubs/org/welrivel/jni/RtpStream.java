/*
 * Carries one call's audio as a pjmedia stream would, but more narrowly. The bridge clock drives
 * sending through putFrame and playout through getFrame, while two daemon threads feed received
 * RTP and RTCP into the same locked state. Only payload types 0 and 8, plus the negotiated
 * telephone-event type, are accepted; anything else is counted as discarded. Every packet carries
 * exactly one bridge frame of SPF samples, with no packet-time negotiation. Packets go out as
 * plain RTP with no SRTP layer, unlike pjmedia, which can run its streams over SRTP.
 */
package org.welrivel.jni;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.function.IntConsumer;

/**
 * Part of the stand-in for the native SIP/media library: one call's audio stream. Real RTP over UDP
 * (20 ms G.711 PCMU/PCMA frames, RFC 4733 telephone-events), a simple jitter buffer, and RTCP
 * SR/RR on port + 1 for loss, jitter and round-trip time.
 */
public class RtpStream implements AudioBridge.Port {

    /** Snapshot of the stream's statistics (jitter and rtt in usec; jitter buffer in msec / frames). */
    public static class Stats implements Cloneable {
        public long txPkt, txBytes, rxPkt, rxBytes, rxLoss, rxDiscard, rxReorder, rxDup;
        public long jitterMin, jitterMax, jitterAvg;
        public long rttMin, rttMax, rttAvg, rttCount;
        public long jbFrameSize, jbPrefetch, jbMinPrefetch, jbMaxPrefetch, jbSize, jbAvgDelay, jbMinDelay, jbMaxDelay,
                jbDevDelay, jbBurst, jbAvgBurst, jbLost, jbDiscard, jbEmpty;
        public long startMs;

        Stats copy() {
            try {
                return (Stats) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final int SPF = AudioBridge.SPF;
    private static final int DTMF_SAMPLES = 800; // 100 ms per event
    private static final int RTCP_TICKS = 250; // 5 s
    private static final int JB_MAX = 15;
    private static final long NTP_BASE_MS = System.currentTimeMillis();
    private static final long NANO_BASE = System.nanoTime();
    private static final SecureRandom RND = new SecureRandom();
    private static final String DIGITS = "0123456789*#ABCD";
    private static int nextPort = 4000;

    private final DatagramSocket rtp;
    private final DatagramSocket rtcp;
    private final Stats st = new Stats();
    private final int ssrc = RND.nextInt();
    private final ArrayDeque<Integer> dtmfQueue = new ArrayDeque<>();
    private volatile int slot = -1;
    private volatile IntConsumer dtmfListener;
    private InetSocketAddress remote;
    private InetSocketAddress remoteRtcp;
    private int pt;
    private int dtmfPt = -1;
    private boolean send = true;
    private boolean recv = true;
    private boolean stopped;
    private boolean closed;
    // sender
    private int seq = RND.nextInt(0x10000);
    private int ts = RND.nextInt();
    private boolean marker = true;
    private int txEvent = -1;
    private int txEventTs;
    private int txEventDur;
    private int txEventEnds;
    private int ticks = RTCP_TICKS / 2; // first report after 2.5 s
    private long txPktAtReport;
    // receiver
    private boolean rxStarted;
    private int peerSsrc;
    private long baseSeq;
    private long extMax;
    private final boolean[] seen = new boolean[1024];
    private long extTs;
    private boolean haveTransit;
    private int lastTransit;
    private int lastAudioTs;
    private double jitter;
    private long jitterSum;
    private long jitterN;
    private boolean haveRxEvent;
    private int lastRxEventTs;
    private long expectedPrior;
    private long lossPrior;
    private long lastSrMid;
    private long lastSrNanos;
    private long rttSum;
    // jitter buffer, keyed by frame index (timestamp / 160)
    private final TreeMap<Long, short[]> jb = new TreeMap<>();
    private boolean jbPlaying;
    private long playIdx;
    private int puts;
    private int calm;
    private long burstSum;
    private long burstN;
    private long delayN;
    private double delayMean;
    private double delayM2;

    public RtpStream() {
        DatagramSocket[] pair = bindPair();
        rtp = pair[0];
        rtcp = pair[1];
        st.jbFrameSize = 20;
        st.jbMinPrefetch = 1;
        st.jbMaxPrefetch = JB_MAX;
        st.jbPrefetch = 2;
    }

    /** RTP on a free even port and RTCP on the next one, both on 0.0.0.0. */
    private static DatagramSocket[] bindPair() {
        for (int tries = 0; tries < 500; tries++) {
            int p;
            synchronized (RtpStream.class) {
                p = nextPort;
                nextPort = nextPort >= 65000 ? 4000 : nextPort + 2;
            }
            DatagramSocket a = null;
            try {
                a = new DatagramSocket(new InetSocketAddress("0.0.0.0", p));
                return new DatagramSocket[] {a, new DatagramSocket(new InetSocketAddress("0.0.0.0", p + 1))};
            } catch (SocketException e) {
                if (a != null) {
                    a.close();
                }
            }
        }
        throw new UncheckedIOException(new IOException("no free RTP port"));
    }

    public int getLocalPort() {
        return rtp.getLocalPort();
    }

    public int getConfSlot() {
        return slot;
    }

    public void start(String remoteHost, int remotePort, int payloadType, int dtmfPayloadType) {
        InetAddress a;
        try {
            a = InetAddress.getByName(remoteHost);
        } catch (UnknownHostException e) {
            a = null;
        }
        synchronized (this) {
            if (closed) {
                return;
            }
            boolean none = a == null || a.isAnyLocalAddress() || remotePort <= 0;
            remote = none ? null : new InetSocketAddress(a, remotePort);
            remoteRtcp = none ? null : new InetSocketAddress(a, remotePort + 1);
            pt = payloadType;
            dtmfPt = dtmfPayloadType;
            if (slot >= 0) {
                return;
            }
            st.startMs = System.currentTimeMillis();
        }
        int s = AudioBridge.addPort(this);
        AudioBridge.connect(0, s);
        AudioBridge.connect(s, 0);
        slot = s;
        daemon("rtp-rx-" + getLocalPort(), this::rtpLoop);
        daemon("rtcp-rx-" + getLocalPort(), this::rtcpLoop);
    }

    public synchronized void setDirection(boolean send, boolean recv) {
        this.send = send;
        this.recv = recv;
    }

    public synchronized void setSendingStopped(boolean stop) {
        stopped = stop;
    }

    public synchronized void sendDtmf(char digit) {
        int code = DIGITS.indexOf(Character.toUpperCase(digit));
        if (code >= 0 && dtmfPt >= 0) {
            dtmfQueue.add(code);
        }
    }

    public void setDtmfListener(IntConsumer onDigit) {
        dtmfListener = onDigit;
    }

    public synchronized Stats getStats() {
        Stats s = st.copy();
        s.jitterAvg = jitterN == 0 ? 0 : jitterSum / jitterN;
        s.rttAvg = st.rttCount == 0 ? 0 : rttSum / st.rttCount;
        s.jbSize = jb.size();
        s.jbAvgDelay = Math.round(delayMean);
        s.jbDevDelay = delayN < 2 ? 0 : Math.round(Math.sqrt(delayM2 / (delayN - 1)));
        s.jbAvgBurst = burstN == 0 ? 0 : Math.round((double) burstSum / burstN);
        return s;
    }

    public void close() {
        int s;
        synchronized (this) {
            closed = true;
            s = slot;
            slot = -1;
        }
        if (s >= 0) {
            AudioBridge.removePort(s);
        }
        rtp.close();
        rtcp.close();
    }

    // ---- bridge side (called by the clock every 20 ms) ----

    @Override
    public synchronized short[] getFrame() {
        if (puts > 0) {
            st.jbBurst = puts;
            burstSum += puts;
            burstN++;
            puts = 0;
        }
        if (!jbPlaying) {
            if (jb.isEmpty() || jb.size() < st.jbPrefetch) {
                return null;
            }
            jbPlaying = true;
            playIdx = jb.firstKey();
        }
        if (jb.isEmpty()) {
            jbPlaying = false;
            st.jbEmpty++;
            st.jbPrefetch = Math.min(st.jbPrefetch + 1, JB_MAX);
            calm = 0;
            return null;
        }
        if (++calm >= 500) {
            calm = 0;
            st.jbPrefetch = Math.max(st.jbPrefetch - 1, 1);
        }
        if (jb.firstKey() - playIdx > JB_MAX) {
            playIdx = jb.firstKey(); // the sender's clock jumped
        }
        long delay = jb.size() * 20L;
        short[] f = jb.remove(playIdx++);
        // A gap at the play position gives null for that frame and is only counted in jbLost,
        // whereas pjmedia fills such a gap with packet loss concealment.
        if (f == null) {
            st.jbLost++;
            return null;
        }
        if (delayN == 0 || delay < st.jbMinDelay) {
            st.jbMinDelay = delay;
        }
        st.jbMaxDelay = Math.max(st.jbMaxDelay, delay);
        delayN++;
        double d = delay - delayMean;
        delayMean += d / delayN;
        delayM2 += d * (delay - delayMean);
        return f;
    }

    @Override
    public void putFrame(short[] frame) {
        DatagramPacket out = null;
        DatagramPacket report = null;
        synchronized (this) {
            if (closed) {
                return;
            }
            if (remote != null && send) {
                if (txEvent < 0 && !dtmfQueue.isEmpty()) {
                    txEvent = dtmfQueue.poll();
                    txEventTs = ts;
                    txEventDur = 0;
                    txEventEnds = 0;
                }
                if (txEvent >= 0) {
                    out = dtmfPacket();
                } else if (!stopped) {
                    byte[] p = header(pt, ts, marker, SPF);
                    for (int k = 0; k < SPF; k++) {
                        p[12 + k] = (byte) (pt == 8 ? linear2alaw(frame[k]) : linear2ulaw(frame[k]));
                    }
                    marker = false;
                    out = count(p, SPF, remote);
                } else {
                    marker = true;
                }
            } else {
                marker = true;
            }
            ts += SPF;
            if (++ticks >= RTCP_TICKS) {
                ticks = RND.nextInt(RTCP_TICKS / 5); // next report in 4..5 s
                report = remoteRtcp == null ? null : rtcpReport();
            }
        }
        sendQuietly(rtp, out);
        sendQuietly(rtcp, report);
    }

    private DatagramPacket dtmfPacket() {
        boolean first = txEventDur == 0;
        if (txEventDur < DTMF_SAMPLES) {
            txEventDur += SPF;
        }
        boolean end = txEventDur >= DTMF_SAMPLES;
        byte[] p = header(dtmfPt, txEventTs, first, 4);
        p[12] = (byte) txEvent;
        p[13] = (byte) ((end ? 0x80 : 0) | 10);
        p[14] = (byte) (txEventDur >> 8);
        p[15] = (byte) txEventDur;
        if (end && ++txEventEnds == 3) {
            txEvent = -1;
            marker = true;
        }
        return count(p, 4, remote);
    }

    private byte[] header(int payloadType, int timestamp, boolean mark, int payloadLen) {
        byte[] p = new byte[12 + payloadLen];
        ByteBuffer.wrap(p).put((byte) 0x80).put((byte) ((mark ? 0x80 : 0) | payloadType))
                .putShort((short) seq).putInt(timestamp).putInt(ssrc);
        seq = (seq + 1) & 0xffff;
        return p;
    }

    private DatagramPacket count(byte[] p, int payloadLen, InetSocketAddress to) {
        st.txPkt++;
        st.txBytes += payloadLen;
        return new DatagramPacket(p, p.length, to);
    }

    private static void sendQuietly(DatagramSocket s, DatagramPacket p) {
        if (p != null) {
            try {
                s.send(p);
            } catch (IOException e) {
                // unreachable peer or closed socket: the packet is lost, as on a real network
            }
        }
    }

    // ---- receive side ----

    private void rtpLoop() {
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!rtp.isClosed()) {
            p.setLength(buf.length);
            try {
                rtp.receive(p);
            } catch (IOException e) {
                return;
            }
            int digit = onRtp(buf, p.getLength());
            IntConsumer l = dtmfListener;
            if (digit >= 0 && l != null) {
                l.accept(digit);
            }
        }
    }

    /** Returns the digit of a newly started telephone-event, else -1. */
    private synchronized int onRtp(byte[] b, int len) {
        if (closed || len < 12 || (b[0] & 0xC0) != 0x80) {
            st.rxDiscard++;
            return -1;
        }
        ByteBuffer bb = ByteBuffer.wrap(b, 0, len);
        int payloadType = b[1] & 0x7f;
        int sq = bb.getShort(2) & 0xffff;
        int tsIn = bb.getInt(4);
        int ss = bb.getInt(8);
        int off = 12 + 4 * (b[0] & 0x0f);
        if ((b[0] & 0x10) != 0 && off + 4 <= len) {
            off += 4 + 4 * (bb.getShort(off + 2) & 0xffff);
        }
        int end = (b[0] & 0x20) != 0 ? len - (b[len - 1] & 0xff) : len;
        boolean event = dtmfPt >= 0 && payloadType == dtmfPt;
        if (end < off || (!event && payloadType != 0 && payloadType != 8)) {
            st.rxDiscard++;
            return -1;
        }
        // sequence accounting (RFC 3550 A.1, simplified)
        long ext = extMax + (short) (sq - (int) extMax);
        if (!rxStarted || ss != peerSsrc || Math.abs(ext - extMax) > 3000) {
            rxStarted = true;
            peerSsrc = ss;
            baseSeq = sq;
            extMax = sq;
            ext = sq;
            extTs = tsIn & 0xffffffffL;
            expectedPrior = 0;
            lossPrior = st.rxLoss;
            Arrays.fill(seen, false);
            haveTransit = false;
            jb.clear();
            jbPlaying = false;
        } else if (ext > extMax) {
            st.rxLoss += ext - extMax - 1;
            for (long s = extMax + 1; s < ext; s++) {
                seen[(int) (s & 1023)] = false;
            }
            extMax = ext;
        } else if (ext <= extMax - seen.length) {
            st.rxDiscard++;
            return -1;
        } else if (seen[(int) (ext & 1023)]) {
            st.rxDup++;
            st.rxPkt++;
            st.rxBytes += end - off;
            return -1;
        } else {
            st.rxLoss--;
            st.rxReorder++;
        }
        seen[(int) (ext & 1023)] = true;
        st.rxPkt++;
        st.rxBytes += end - off;
        if (event) {
            if (end - off < 4 || (haveRxEvent && tsIn == lastRxEventTs)) {
                return -1;
            }
            haveRxEvent = true;
            lastRxEventTs = tsIn;
            int code = b[off] & 0xff;
            return recv && code < DIGITS.length() ? DIGITS.charAt(code) : -1;
        }
        // interarrival jitter (RFC 3550 6.4.1), in 8 kHz timestamp units
        int transit = (int) (System.nanoTime() / 125_000L) - tsIn;
        if (haveTransit && tsIn != lastAudioTs) {
            jitter += (Math.abs(transit - lastTransit) - jitter) / 16.0;
            long us = Math.round(jitter * 125);
            if (jitterN == 0 || us < st.jitterMin) {
                st.jitterMin = us;
            }
            st.jitterMax = Math.max(st.jitterMax, us);
            jitterSum += us;
            jitterN++;
        }
        haveTransit = true;
        lastTransit = transit;
        lastAudioTs = tsIn;
        if (!recv) {
            return -1;
        }
        long tsExt = extTs + (tsIn - (int) extTs);
        extTs = Math.max(extTs, tsExt);
        long idx = Math.floorDiv(tsExt, SPF);
        if ((jbPlaying && idx < playIdx) || jb.containsKey(idx)) {
            st.jbDiscard++;
            return -1;
        }
        short[] f = new short[end - off];
        for (int k = 0; k < f.length; k++) {
            f[k] = (short) (payloadType == 8 ? alaw2linear(b[off + k]) : ulaw2linear(b[off + k]));
        }
        jb.put(idx, f);
        puts++;
        if (jb.size() > JB_MAX) {
            jb.pollFirstEntry();
            st.jbDiscard++;
            if (jbPlaying) {
                playIdx = jb.firstKey();
            }
        }
        return -1;
    }

    // ---- RTCP ----

    private void rtcpLoop() {
        byte[] buf = new byte[1500];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!rtcp.isClosed()) {
            p.setLength(buf.length);
            try {
                rtcp.receive(p);
            } catch (IOException e) {
                return;
            }
            onRtcp(ByteBuffer.wrap(buf, 0, p.getLength()), p.getLength());
        }
    }

    private DatagramPacket rtcpReport() {
        boolean sr = st.txPkt > txPktAtReport;
        txPktAtReport = st.txPkt;
        int rc = rxStarted ? 1 : 0;
        byte[] cname = ("welrivel-" + Integer.toHexString(ssrc)).getBytes(StandardCharsets.US_ASCII);
        int sdesWords = (4 + 2 + cname.length + 4) / 4; // chunk: SSRC, CNAME item, 1-4 zero bytes
        int len = 4 * ((sr ? 7 : 2) + 6 * rc) + 4 + 4 * sdesWords;
        ByteBuffer bb = ByteBuffer.allocate(len);
        bb.put((byte) (0x80 | rc)).put((byte) (sr ? 200 : 201)).putShort((short) ((sr ? 6 : 1) + 6 * rc)).putInt(ssrc);
        if (sr) {
            bb.putLong(ntpNow()).putInt(ts).putInt((int) st.txPkt).putInt((int) st.txBytes);
        }
        if (rc == 1) {
            long expected = extMax - baseSeq + 1;
            long expInt = expected - expectedPrior;
            long lostInt = st.rxLoss - lossPrior;
            expectedPrior = expected;
            lossPrior = st.rxLoss;
            long fraction = expInt <= 0 || lostInt <= 0 ? 0 : Math.min(255, (lostInt << 8) / expInt);
            long dlsr = lastSrMid == 0 ? 0 : (System.nanoTime() - lastSrNanos) * 65536L / 1_000_000_000L;
            bb.putInt(peerSsrc).putInt((int) (fraction << 24 | (Math.max(st.rxLoss, 0) & 0xffffff)))
                    .putInt((int) extMax).putInt((int) Math.round(jitter)).putInt((int) lastSrMid).putInt((int) dlsr);
        }
        bb.put((byte) 0x81).put((byte) 202).putShort((short) sdesWords).putInt(ssrc)
                .put((byte) 1).put((byte) cname.length).put(cname);
        return new DatagramPacket(bb.array(), len, remoteRtcp);
    }

    private synchronized void onRtcp(ByteBuffer bb, int len) {
        int off = 0;
        while (off + 8 <= len && (bb.get(off) & 0xC0) == 0x80) {
            int rc = bb.get(off) & 0x1f;
            int type = bb.get(off + 1) & 0xff;
            int plen = 4 * ((bb.getShort(off + 2) & 0xffff) + 1);
            if (off + plen > len) {
                return;
            }
            int blocks = -1;
            if (type == 200 && plen >= 28) {
                lastSrMid = bb.getInt(off + 10) & 0xffffffffL;
                lastSrNanos = System.nanoTime();
                blocks = off + 28;
            } else if (type == 201) {
                blocks = off + 8;
            }
            for (int i = 0; blocks >= 0 && i < rc && blocks + 24 <= off + plen; i++, blocks += 24) {
                long lsr = bb.getInt(blocks + 16) & 0xffffffffL;
                if (bb.getInt(blocks) != ssrc || lsr == 0) {
                    continue;
                }
                long dlsr = bb.getInt(blocks + 20) & 0xffffffffL;
                long rtt = ((ntpNow() >>> 16) & 0xffffffffL) - lsr - dlsr;
                if (rtt >= 0 && rtt < 30 * 65536L) {
                    long us = rtt * 1_000_000L / 65536L;
                    if (st.rttCount == 0 || us < st.rttMin) {
                        st.rttMin = us;
                    }
                    st.rttMax = Math.max(st.rttMax, us);
                    rttSum += us;
                    st.rttCount++;
                }
            }
            off += plen;
        }
    }

    private static long ntpNow() {
        long ns = (NTP_BASE_MS % 1000) * 1_000_000L + System.nanoTime() - NANO_BASE;
        long sec = NTP_BASE_MS / 1000 + 2_208_988_800L + Math.floorDiv(ns, 1_000_000_000L);
        long frac = (Math.floorMod(ns, 1_000_000_000L) << 32) / 1_000_000_000L;
        return sec << 32 | frac;
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- G.711 ----

    static int linear2ulaw(int pcm) {
        int mask = 0xff;
        pcm >>= 2;
        if (pcm < 0) {
            pcm = -pcm;
            mask = 0x7f;
        }
        pcm = Math.min(pcm, 8159) + 0x21;
        int seg = 0;
        while (seg < 8 && pcm > (0x40 << seg) - 1) {
            seg++;
        }
        return seg >= 8 ? 0x7f ^ mask : ((seg << 4) | ((pcm >> (seg + 1)) & 0x0f)) ^ mask;
    }

    static int ulaw2linear(byte u) {
        int v = ~u & 0xff;
        int t = (((v & 0x0f) << 3) + 0x84) << ((v & 0x70) >> 4);
        return (v & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    static int linear2alaw(int pcm) {
        int mask = 0xd5;
        pcm >>= 3;
        if (pcm < 0) {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = 0;
        while (seg < 8 && pcm > (0x20 << seg) - 1) {
            seg++;
        }
        if (seg >= 8) {
            return 0x7f ^ mask;
        }
        int aval = seg << 4;
        aval |= seg < 2 ? (pcm >> 1) & 0x0f : (pcm >> seg) & 0x0f;
        return aval ^ mask;
    }

    static int alaw2linear(byte a) {
        int v = (a ^ 0x55) & 0xff;
        int t = (v & 0x0f) << 4;
        int seg = (v & 0x70) >> 4;
        t += seg == 0 ? 8 : 0x108;
        if (seg > 1) {
            t <<= seg - 1;
        }
        return (v & 0x80) != 0 ? t : -t;
    }
}
