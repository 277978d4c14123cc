/*
 * Holds players and recorders in two maps under ids from one shared counter, each registered as an
 * AudioBridge port whose slot is kept for the slot lookups. A player decodes the whole file at
 * creation into 8 kHz 16-bit mono samples and hands out SPF samples per getFrame. A recorder
 * writes each frame it receives as little-endian PCM after a 44-byte header, and finish then
 * patches the header with the final sizes.
 */
package org.welrivel.jni;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Part of the stand-in for the native SIP/media library: WAV file players and recorders as
 * conference bridge ports (8 kHz, 16-bit mono in bridge time).
 */
public final class WavFiles {

    private static final int SPF = AudioBridge.SPF;
    private static final Map<Integer, Player> players = new HashMap<>();
    private static final Map<Integer, Recorder> recorders = new HashMap<>();
    private static int nextId;

    private WavFiles() {
    }

    private static final class Player implements AudioBridge.Port {
        final int id;
        final short[] pcm;
        final IntConsumer onEof;
        int slot = -1;
        int pos;
        boolean done;

        Player(int id, short[] pcm, IntConsumer onEof) {
            this.id = id;
            this.pcm = pcm;
            this.onEof = onEof;
        }

        @Override
        public short[] getFrame() {
            if (done) {
                return null;
            }
            short[] f = Arrays.copyOfRange(pcm, pos, pos + SPF);
            pos += SPF;
            // The file plays only once: after its last frame the port returns null. pjmedia's WAV
            // player, by contrast, rewinds and loops by default.
            if (pos >= pcm.length) {
                done = true;
                if (onEof != null) {
                    // off the clock thread, so the listener may call back into the bridge
                    Thread t = new Thread(() -> onEof.accept(id), "player-eof-" + id);
                    t.setDaemon(true);
                    t.start();
                }
            }
            return f;
        }

        @Override
        public void putFrame(short[] frame) {
            // a player has no sink
        }
    }

    private static final class Recorder implements AudioBridge.Port {
        final RandomAccessFile file;
        int slot = -1;
        long dataLen;
        boolean failed;

        Recorder(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        public short[] getFrame() {
            return null;
        }

        @Override
        public void putFrame(short[] frame) {
            if (failed) {
                return;
            }
            ByteBuffer bb = ByteBuffer.allocate(frame.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (short v : frame) {
                bb.putShort(v);
            }
            try {
                file.write(bb.array());
                dataLen += bb.capacity();
            } catch (IOException e) {
                failed = true;
            }
        }

        void finish() throws IOException {
            ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            file.seek(4);
            file.write(bb.putInt(0, (int) (36 + dataLen)).array());
            file.seek(40);
            file.write(bb.putInt(0, (int) dataLen).array());
            file.close();
        }
    }

    public static synchronized int createPlayer(String path, IntConsumer onEof) {
        short[] pcm;
        try {
            pcm = readWav(path);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        if (pcm == null) {
            return -1;
        }
        Player p = new Player(nextId++, pcm, onEof);
        p.slot = AudioBridge.addPort(p);
        if (p.slot < 0) {
            return -1;
        }
        players.put(p.id, p);
        return p.id;
    }

    public static synchronized int playerSlot(int id) {
        Player p = players.get(id);
        return p == null ? -1 : p.slot;
    }

    public static synchronized void destroyPlayer(int id) {
        Player p = players.remove(id);
        if (p != null) {
            AudioBridge.removePort(p.slot);
        }
    }

    public static synchronized int createRecorder(String path) {
        Recorder r;
        try {
            RandomAccessFile f = new RandomAccessFile(path, "rw");
            f.setLength(0);
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(0);
            f.write(h.array());
            r = new Recorder(f);
        } catch (IOException e) {
            return -1;
        }
        r.slot = AudioBridge.addPort(r);
        if (r.slot < 0) {
            try {
                r.file.close();
            } catch (IOException e) {
                // nothing was recorded
            }
            return -1;
        }
        int id = nextId++;
        recorders.put(id, r);
        return id;
    }

    public static synchronized int recorderSlot(int id) {
        Recorder r = recorders.get(id);
        return r == null ? -1 : r.slot;
    }

    public static synchronized void destroyRecorder(int id) {
        Recorder r = recorders.remove(id);
        if (r != null) {
            AudioBridge.removePort(r.slot); // after this the clock no longer writes to it
            try {
                r.finish();
            } catch (IOException e) {
                System.getLogger("WavFiles").log(System.Logger.Level.WARNING, "cannot finish recording", e);
            }
        }
    }

    /** PCM WAV (8/16-bit, any rate and channel count) as 8 kHz 16-bit mono, null if not such a file. */
    private static short[] readWav(String path) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        if (bb.remaining() < 12 || bb.getInt(0) != 0x46464952 || bb.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
            return null;
        }
        int format = -1, channels = 0, rate = 0, bits = 0;
        int pos = 12;
        while (pos + 8 <= bb.limit()) {
            int id = bb.getInt(pos);
            int size = bb.getInt(pos + 4);
            int body = pos + 8;
            if (id == 0x20746d66 && size >= 16) { // "fmt "
                format = bb.getShort(body) & 0xffff;
                channels = bb.getShort(body + 2);
                rate = bb.getInt(body + 4);
                bits = bb.getShort(body + 14);
            } else if (id == 0x61746164) { // "data"
                if ((format != 1 && format != 0xfffe) || channels < 1 || rate < 1 || (bits != 8 && bits != 16)) {
                    return null;
                }
                int bytes = bits / 8;
                int frames = (int) Math.min(size & 0xffffffffL, bb.limit() - body) / (bytes * channels);
                short[] mono = new short[frames];
                for (int i = 0; i < frames; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        int at = body + (i * channels + c) * bytes;
                        sum += bits == 8 ? ((bb.get(at) & 0xff) - 128) << 8 : bb.getShort(at);
                    }
                    mono[i] = (short) (sum / channels);
                }
                return rate == 8000 ? mono : resample(mono, rate);
            }
            if (size < 0) {
                return null;
            }
            pos = body + size + (size & 1);
        }
        return null;
    }

    private static short[] resample(short[] in, int rate) {
        short[] out = new short[(int) ((long) in.length * 8000 / rate)];
        for (int k = 0; k < out.length; k++) {
            double x = (double) k * rate / 8000;
            int i = (int) x;
            double frac = x - i;
            int next = i + 1 < in.length ? in[i + 1] : in[i];
            out[k] = (short) Math.round(in[i] * (1 - frac) + next * frac);
        }
        return out;
    }
}
