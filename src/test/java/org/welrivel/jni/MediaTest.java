/*
 * Exercises AbtoPhone's recording, playback, levels, media statistics, loopback, ZRTP validity
 * reporting and video controls on a live stack under Robolectric. Effects are checked through the
 * bound ISipService and through the call objects that SipEngine and pjsuaJNI expose. Each test
 * calls start to initialize the stack alone, or call to also register at a SIPp registrar that
 * echoes RTP and connect one call. Listener events go into seen, and tearDown hangs up any
 * connected call and waits for the disconnect before closing the host. await wraps host.await with
 * a 20 s limit and turns exceptions from service calls into assertion failures.
 */
package org.welrivel.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welrivel.api.ISipService;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnZRTPEventHandler;
import org.welrivel.testing.Host;

/** AbtoPhone's media jobs; the device stand-ins' state (video, ZRTP) is read back from the stack's call. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private Host host;
    private AbtoPhone phone;
    private ISipService svc;
    /**
     * Events from the phone's listeners in arrival order: connected, played and disconnected, plus
     * the init, sas and fmt entries some tests add.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        phone = ((AbtoApplication) host.app).getAbtoPhone();
        svc = ISipService.Stub.asInterface(host.sip.get().onBind(new Intent("sip")));
        phone.setCallConnectedListener(c -> seen.add("connected"));
        phone.setPlayFinishedListener(() -> seen.add("played"));
        phone.setCallDisconnectedListener((c, id, code) -> seen.add("disconnected"));
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that connected a call hang up, and the wait makes sure the disconnect is seen
        // before the host closes.
        if (seen.contains("connected")) {
            phone.hangUp();
            assertTrue(await(() -> seen.contains("disconnected")));
        }
        host.close();
    }

    private boolean await(Callable<Boolean> c) {
        // Checked exceptions from the remote service calls become AssertionError, so any Callable
        // fits host.await.
        return host.await(() -> { try { return c.call(); } catch (Exception e) { throw new AssertionError(e); } }, 20000);
    }

    /** Starts the stack. */
    private void start() {
        phone.getConfig().setSipPort(Host.freePort());
        phone.setInitializeListener((s, m) -> seen.add("init:" + s));
        // Initialization completes asynchronously and is known to have succeeded only when the
        // listener reports SUCCESS.
        phone.initialize(true);
        assertTrue(await(() -> seen.contains("init:SUCCESS")));
    }

    /** Starts the stack with an account at a SIPp registrar that answers 201 and echoes its RTP; dials dest. */
    private int call(String dest, boolean video) throws Exception {
        int port = Host.freePort();
        host.sipp("registrar.xml", port, "-set", "user", "100", "-set", "pass", "pw", "-rtp_echo");
        start();
        // Registers as user 100 with password pw, the same values the registrar script was given
        // through -set.
        long acc = phone.getConfig().addAccount("127.0.0.1:" + port, "", "100", "pw", "100", "", 300, false, false);
        phone.register();
        if (video) phone.startVideoCall(dest, acc); else phone.startCall(dest, acc);
        assertTrue(await(() -> seen.contains("connected")));
        // The active call's id keys the later lookups in ISipService, SipEngine and
        // readCallMediaQuality.
        return phone.getActiveCallId();
    }

    /** A WAV (8 kHz 16-bit mono) of a 1 kHz tone. */
    private static String tone(int ms) throws Exception {
        // n is the sample count at 8 samples per ms (8000 Hz), so tone(1000) gives 8000 samples,
        // that is 16000 data bytes after a 44-byte header.
        int n = 8 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, i.e. 36 plus the data bytes. The fmt chunk
        // states PCM, one channel, 8000 Hz, byte rate 16000 and block align 2 for 16-bit samples.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        // A step of pi/4 completes one period every 8 samples, which is 1 kHz at 8000 Hz; the
        // amplitude of 8000 stays well inside the 16-bit range.
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i * Math.PI / 4)));
        File f = File.createTempFile("tone", ".wav");
        Files.write(f.toPath(), b.array());
        return f.getPath();
    }

    @Test
    public void fileSentToThePeerComesBackIntoTheRecording() throws Exception {
        int id = call("201", false);
        File rec = File.createTempFile("rec", ".wav");
        // canRecord is true before recording starts and must turn false while recording runs, as
        // the next wait checks.
        assertTrue(svc.canRecord(id));
        phone.startRecording(rec.getPath());
        // REMOTE sends the tone to the peer, and the peer's RTP echo brings it back into the
        // recording.
        phone.playFile(tone(1000), AbtoPhone.PlayFileWay.REMOTE);
        assertTrue(await(() -> svc.isRecording(id) && !svc.canRecord(id)));
        assertTrue(await(() -> seen.contains("played")));
        phone.stopRecording();
        assertTrue(await(() -> !svc.isRecording(id)));
        ByteBuffer w = ByteBuffer.wrap(Files.readAllBytes(rec.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The recorder must finish its header: the RIFF size at byte 4 must equal length - 8, and
        // the data size at byte 40 must equal length - 44, laid out as in tone.
        assertEquals(w.limit() - 8, w.getInt(4));
        assertEquals(w.limit() - 44, w.getInt(40));
        // The recording needs at least 16000 bytes of samples, the size of the one-second tone's
        // data.
        assertTrue(w.limit() >= 44 + 16000);
        int peak = 0;
        for (int i = 44; i < w.limit(); i += 2) peak = Math.max(peak, Math.abs(w.getShort(i)));
        // The tone peaks at 8000, so a peak above 6000 shows that the echoed tone reached the
        // file.
        assertTrue("echoed tone, peak " + peak, peak > 6000);
    }

    @Test
    public void mediaQualityCountsTheEchoedPackets() throws Exception {
        int id = call("201", false);
        // Waits until at least 25 packets have come back from the echoing peer before taking a
        // snapshot.
        assertTrue(await(() -> phone.readCallMediaQuality(id, false).getRxPackets() >= 25));
        org.welrivel.api.AbtoPhoneMediaQuality q = phone.readCallMediaQuality(id, false);
        // Everything received is an echo of what was sent, so the sent count must be at least the
        // received count.
        assertTrue(q.getTxPackets() >= q.getRxPackets());
        assertTrue(q.getMaxBufferJitter() >= q.getAvgBufferJitter() && q.getAvgBufferJitter() >= 20);
        // With true as the second argument the result is null for this audio call, and an id with
        // no call also gives null.
        assertNull(phone.readCallMediaQuality(id, true));
        assertNull(phone.readCallMediaQuality(id + 1, false));
    }

    @Test
    public void playbackToTheSpeakerStopsEarlyAndABadFileIsNotPlayed() throws Exception {
        call("201", false);
        // A missing file does not play and does not block the real tone that follows.
        phone.playFile("/nonexistent.wav", AbtoPhone.PlayFileWay.LOCAL);
        phone.playFile(tone(5000), AbtoPhone.PlayFileWay.LOCAL);
        // The low byte of confGetRxTxLevel(0) is the reading taken here as what the speaker gets;
        // it rises once the tone plays.
        assertTrue(await(() -> (svc.confGetRxTxLevel(0) & 0xFF) > 0));
        phone.stopPlayback();
        assertTrue(await(() -> (svc.confGetRxTxLevel(0) & 0xFF) == 0));
        // Stopping playback early does not fire the play-finished listener.
        assertFalse(seen.contains("played"));
    }

    @Test
    public void speakerLevelLowersWhatTheSpeakerGetsAndMicrophoneLevelDoesNot() throws Exception {
        call("201", false);
        phone.playFile(tone(10000), AbtoPhone.PlayFileWay.LOCAL);
        assertTrue(await(() -> (svc.confGetRxTxLevel(0) & 0xFF) > 0));
        long full = svc.confGetRxTxLevel(0) & 0xFF;
        phone.setMicrophoneLevel(0.1f);
        host.settle();
        // Settling plus a short real sleep gives a microphone change time to show, so an unchanged
        // reading means it did not affect this level.
        Thread.sleep(200);
        assertEquals(full, svc.confGetRxTxLevel(0) & 0xFF);
        phone.setSpeakerLevel(0.1f);
        // A speaker level of 0.1 must bring the same reading below its full-volume value.
        assertTrue(await(() -> (svc.confGetRxTxLevel(0) & 0xFF) < full));
    }

    @Test
    public void loopbackConnectsMicrophoneToSpeaker() throws Exception {
        start();
        // startLoopbackTest must return 0. AudioBridge.isConnected(0, 0) then turns true, and
        // stopLoopbackTest turns it false again.
        assertEquals(0, svc.startLoopbackTest());
        assertTrue(await(() -> AudioBridge.isConnected(0, 0)));
        svc.stopLoopbackTest();
        assertTrue(await(() -> !AudioBridge.isConnected(0, 0)));
    }

    @Test
    public void sasValidityIsReportedAndVideoControlsLeaveAnAudioCall() throws Exception {
        phone.setZrtpEventHandler(new OnZRTPEventHandler() {
            // Each SAS report is recorded with its validity appended without a space, as in "sas:"
            // + sas + "true".
            @Override public void onZrtpSas(int c, String sas, boolean v) { seen.add("sas:" + sas + v); }
            @Override public void onZrtpError(int c, int code, int sub) { }
            @Override public void onZrtpSecureState(int c, boolean s) { }
        });
        int id = call("201", false);
        // Reads the SAS straight from the engine's call, so the expected events can be built.
        String sas = SipEngine.sas(SipEngine.get().call(id));
        phone.setCallSasValidity(true);
        assertTrue(await(() -> seen.contains("sas:" + sas + true)));
        phone.setCallSasValidity(false);
        // The false report must come after the true one; an earlier false entry does not end the
        // wait.
        assertTrue(await(() -> seen.lastIndexOf("sas:" + sas + false) > seen.indexOf("sas:" + sas + true)));
        phone.muteLocalVideo(true);
        phone.setSendingRtpAudio(false);
        phone.setVideoWindows(new FrameLayout(host.app), new FrameLayout(host.app));
        // None of these video calls turns an audio call into a video call.
        assertFalse(phone.isVideoCall());
        long rx = phone.readCallMediaQuality(id, false).getRxPackets();
        // Received packets must rise by more than 10, so media keeps flowing after
        // setSendingRtpAudio(false).
        assertTrue(await(() -> phone.readCallMediaQuality(id, false).getRxPackets() > rx + 10));
        SipEngine.Call c = SipEngine.get().call(id);
        // The engine call still has vidTx set, audio not stopped and no renderer, so these
        // controls left the audio call unchanged.
        assertTrue(c.vidTx && !c.stopAudio && c.renderer == null);
    }

    @Test
    public void videoCallStateFollowsTheApi() throws Exception {
        // Turns on use_video so the stack offers video; commit writes the preference at once.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("use_video", true).commit();
        int callee = Host.freePort();
        DatagramSocket audio = new DatagramSocket(0);
        // ap is the audio socket's port, so the stack's audio RTP arrives there; pt 8 and enc PCMA
        // set the audio format, and vp gives the script a free video port.
        host.sipp("media-callee.xml", callee, "-set", "ap", "" + audio.getLocalPort(), "-set", "pt", "8",
                "-set", "enc", "PCMA", "-set", "vp", "" + Host.freePort());
        phone.setVideoEventListener((c, w, h) -> seen.add("fmt:" + c + ":" + w + "x" + h));
        int id = call("201@127.0.0.1:" + callee, true);
        // The video event listener reports the call id and frame size, and 640x480 must arrive for
        // this call.
        assertTrue(await(() -> seen.contains("fmt:" + id + ":640x480")));
        assertTrue(phone.isVideoCall());
        DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
        audio.receive(p);
        // The RTP payload type is the low 7 bits of byte 1 (the top bit is the marker), and 8
        // matches the PCMA the callee offered.
        assertEquals(8, p.getData()[1] & 0x7f);
        // 12 RTP header bytes plus 160 PCMA bytes at one byte per sample, i.e. 20 ms at 8000 Hz.
        assertEquals(12 + 160, p.getLength());

        TextureView cap = new TextureView(host.app), ren = new TextureView(host.app);
        phone.setVideoWindows(cap, ren);
        phone.refreshVideoView();
        // Robolectric never makes the surfaces available, so the listeners the phone installed are
        // called by hand.
        cap.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        ren.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 640, 480);
        FrameLayout renParent = new FrameLayout(host.app);
        // With FrameLayout parents the phone adds its own renderer view, which the check below
        // expects as renParent's first child.
        phone.setVideoWindows(new FrameLayout(host.app), renParent);
        phone.refreshVideoView();
        phone.rotateRemoteVideo(AbtoPhone.Rotation.ROTATION_90);
        phone.rotateLocalVideo(AbtoPhone.Rotation.ROTATION_180);
        // ROTATION_270 is stored on the call as -90, as the wait below expects.
        phone.rotateCapturer(AbtoPhone.Rotation.ROTATION_270);
        phone.rotatePreview(AbtoPhone.Rotation.ROTATION_90);
        phone.switchCameraToFront(false);
        phone.muteLocalVideo(true);
        phone.getRawVideoFrame(0L);
        SipEngine.Call c = SipEngine.get().call(id);
        // switchCameraToFront(false) and muteLocalVideo(true) show up as frontCam and vidTx both
        // false.
        assertTrue(await(() -> !c.vidTx && !c.frontCam && c.capturerRot == -90));
        // Previews are keyed 2 * id and windows 2 * id + 1; for call 0 that is keys 0 and 1.
        assertTrue(pjsuaJNI.previews.get(2 * id) != null && pjsuaJNI.windows.get(2 * id + 1) != null);
        assertTrue(c.renderer == renParent.getChildAt(0) && c.remoteRot == 90 && c.localRot == 180 && c.previewRot == 90);
        phone.setSendingRtpVideo(true);
        phone.setSendingRtpAudio(false);
        audio.setSoTimeout(100);
        // With audio sending off, a 100 ms receive timeout means no audio packet came, and the
        // wait ends only when that happens while vidTx is also set.
        assertTrue(await(() -> { try { audio.receive(p); return false; } catch (SocketTimeoutException e) { return c.vidTx; } }));
        phone.setSendingVideo(false);
        // setSendingVideo(false) turns the call back into a non-video call.
        assertTrue(await(() -> !phone.isVideoCall()));
    }
}
