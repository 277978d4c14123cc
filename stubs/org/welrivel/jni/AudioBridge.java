/*
 * Mixes audio between numbered slots in the manner of a conference bridge. addPort takes the first
 * free slot from 1 up and starts a daemon clock thread. On each 20 ms tick, every slot with at
 * least one outgoing connection gives a frame, which is scaled by its rx level. The frames
 * connected to each sink are summed, scaled by that sink's tx level, clipped to 16 bits and passed
 * to putFrame. shutdown stops the clock and resets the table to slot 0 alone.
 */
package org.welrivel.jni;

import java.util.Arrays;

/**
 * Part of the stand-in for the native SIP/media library: the conference bridge. A 20 ms clock moves
 * one 160-sample frame (8 kHz, 16-bit mono) from every source slot to the sinks connected to it.
 * Slot 0 is the sound device stand-in: its "microphone" gives silence, its "speaker" only has its
 * level measured.
 */
public final class AudioBridge {

    /** A bridge member: getFrame() is its source (null = nothing), putFrame() its sink. Rx levels scale what the bridge
     * receives from getFrame(), tx levels what it transmits to putFrame(). */
    public interface Port {
        short[] getFrame();

        void putFrame(short[] frame);
    }

    static final int SPF = 160;
    private static final int MAX_SLOTS = 254;
    private static final int PJ_EINVAL = 70004;
    private static final int PJ_ENOTFOUND = 70006;

    private static final class Slot {
        final Port port;
        float tx = 1f;
        float rx = 1f;
        long txLevel;
        long rxLevel;

        Slot(Port port) {
            this.port = port;
        }
    }

    private static final Object LOCK = new Object();
    private static final Slot[] slots = new Slot[MAX_SLOTS];
    private static final boolean[][] conn = new boolean[MAX_SLOTS][MAX_SLOTS];
    private static boolean micMute;
    private static volatile Thread clock;

    static {
        reset();
    }

    private AudioBridge() {
    }

    private static void reset() {
        Arrays.fill(slots, null);
        for (boolean[] row : conn) {
            Arrays.fill(row, false);
        }
        slots[0] = new Slot(new Port() {
            @Override
            public short[] getFrame() {
                return new short[SPF]; // no capture device: silence, muted or not
            }

            @Override
            public void putFrame(short[] frame) {
                // no playback device: the level is measured by the bridge, the frame dropped
            }
        });
        micMute = false;
    }

    public static int addPort(Port p) {
        synchronized (LOCK) {
            for (int i = 1; i < MAX_SLOTS; i++) {
                if (slots[i] == null) {
                    slots[i] = new Slot(p);
                    startClock();
                    return i;
                }
            }
            return -1;
        }
    }

    public static void removePort(int slot) {
        synchronized (LOCK) {
            if (slot <= 0 || slot >= MAX_SLOTS) {
                return;
            }
            slots[slot] = null;
            Arrays.fill(conn[slot], false);
            for (boolean[] row : conn) {
                row[slot] = false;
            }
        }
    }

    public static int connect(int src, int dst) {
        synchronized (LOCK) {
            if (slot(src) == null || slot(dst) == null) {
                return PJ_EINVAL;
            }
            conn[src][dst] = true;
            startClock();
            return 0;
        }
    }

    public static int disconnect(int src, int dst) {
        synchronized (LOCK) {
            if (slot(src) == null || slot(dst) == null) {
                return PJ_EINVAL;
            }
            if (!conn[src][dst]) {
                return PJ_ENOTFOUND;
            }
            conn[src][dst] = false;
            return 0;
        }
    }

    public static boolean isConnected(int src, int dst) {
        synchronized (LOCK) {
            return slot(src) != null && slot(dst) != null && conn[src][dst];
        }
    }

    public static void setTxLevel(int slot, float lvl) {
        synchronized (LOCK) {
            Slot s = slot(slot);
            if (s != null) {
                s.tx = lvl;
            }
        }
    }

    public static float getTxLevel(int slot) {
        synchronized (LOCK) {
            Slot s = slot(slot);
            return s == null ? 0f : s.tx;
        }
    }

    public static void setRxLevel(int slot, float lvl) {
        synchronized (LOCK) {
            Slot s = slot(slot);
            if (s != null) {
                s.rx = lvl;
            }
        }
    }

    public static float getRxLevel(int slot) {
        synchronized (LOCK) {
            Slot s = slot(slot);
            return s == null ? 0f : s.rx;
        }
    }

    /** {tx, rx}: levels of the last frames the bridge sent to the slot and received from it (u-law scale). */
    public static long[] getSignalLevel(int slot) {
        synchronized (LOCK) {
            Slot s = slot(slot);
            return s == null ? new long[] {0, 0} : new long[] {s.txLevel, s.rxLevel};
        }
    }

    public static void setMicMute(boolean mute) {
        synchronized (LOCK) {
            micMute = mute;
        }
    }

    public static boolean isMicMute() {
        synchronized (LOCK) {
            return micMute;
        }
    }

    public static void shutdown() {
        Thread t;
        synchronized (LOCK) {
            t = clock;
            clock = null;
            reset();
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Slot slot(int i) {
        return i < 0 || i >= MAX_SLOTS ? null : slots[i];
    }

    private static void startClock() {
        if (clock == null) {
            // In PJSIP the sound device's clock drives the conference bridge. Here a daemon thread
            // paces it instead, and it keeps running, even with no connections, until shutdown
            // replaces it.
            Thread t = new Thread(AudioBridge::runClock, "conf-bridge-clock");
            t.setDaemon(true);
            clock = t;
            t.start();
        }
    }

    private static void runClock() {
        long next = System.nanoTime();
        while (clock == Thread.currentThread()) {
            try {
                tick();
            } catch (RuntimeException e) {
                System.getLogger("AudioBridge").log(System.Logger.Level.WARNING, "port failed in clock tick", e);
            }
            next += 20_000_000L;
            long wait = next - System.nanoTime();
            if (wait < -1_000_000_000L) {
                next = System.nanoTime(); // far behind (suspended): resume from now
            } else if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void tick() {
        synchronized (LOCK) {
            short[][] out = new short[MAX_SLOTS][];
            for (int i = 0; i < MAX_SLOTS; i++) {
                Slot s = slots[i];
                if (s == null) {
                    continue;
                }
                boolean heard = false;
                for (int j = 0; j < MAX_SLOTS && !heard; j++) {
                    heard = conn[i][j];
                }
                short[] f = heard ? s.port.getFrame() : null;
                out[i] = f == null ? null : scale(Arrays.copyOf(f, SPF), s.rx);
                s.rxLevel = level(out[i]);
            }
            int[] acc = new int[SPF];
            for (int j = 0; j < MAX_SLOTS; j++) {
                Slot d = slots[j];
                if (d == null) {
                    continue;
                }
                Arrays.fill(acc, 0);
                for (int i = 0; i < MAX_SLOTS; i++) {
                    if (out[i] != null && conn[i][j]) {
                        for (int k = 0; k < SPF; k++) {
                            acc[k] += out[i][k];
                        }
                    }
                }
                short[] mixed = new short[SPF];
                for (int k = 0; k < SPF; k++) {
                    mixed[k] = clip(acc[k] * d.tx);
                }
                d.txLevel = level(mixed);
                d.port.putFrame(mixed);
            }
        }
    }

    private static short[] scale(short[] f, float lvl) {
        if (lvl != 1f) {
            for (int k = 0; k < f.length; k++) {
                f[k] = clip(f[k] * lvl);
            }
        }
        return f;
    }

    private static short clip(float v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    private static long level(short[] f) {
        if (f == null) {
            return 0;
        }
        long sum = 0;
        for (short v : f) {
            sum += Math.abs(v);
        }
        return (RtpStream.linear2ulaw((int) (sum / f.length)) ^ 0xff) & 0xff;
    }
}
