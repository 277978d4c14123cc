/*
 * Drives a real call with the manager and phone against a SIPp peer, then exercises one in-call
 * control per test. The dialed number changes what the peer does: 301 leads to REMOTE_HOLD and 401
 * to a transfer request, while 201 is the plain case. VOIPInterface callbacks go to events.seen,
 * while received tones and transfer callbacks go to this class's own list.
 */
package com.ixdarex.android.apps.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welrivel.api.ISipConfiguration;
import org.welrivel.jni.AudioBridge;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnCallTransferListener;
import org.welrivel.testing.Host;

/** In-call controls, tried during a call with the SIPp peer of incall-callee.xml. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    private Host host;
    private Events events;
    private VOIPManager voip;
    private AbtoPhone phone;
    private int port;
    /**
     * Filled only by the tone override and the transfer listener, apart from events.seen.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        events = new Events(host);
        phone = ((AbtoApplication) host.app).getAbtoPhone();
        voip = new VOIPManager(events) {
            @Override
            public void onToneReceived(char tone) {
                // super runs first so the manager still handles the tone before it is recorded.
                super.onToneReceived(tone);
                seen.add("tone:" + tone);
            }
        };
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Initializes, registers with the peer and calls number; sippArgs go to the peer. */
    private void call(String number, String... sippArgs) throws Exception {
        // Kept in a field because the transfer test builds its expected URIs from it.
        port = Host.freePort();
        host.sipp("incall-callee.xml", port, sippArgs);
        // SIP_server points at the peer, and SIP_port takes a second free port for the local side.
        voip.initialize(VOIPManagerTest.settings("\"SIP_server\":\"127.0.0.1:" + port + "\",\"SIP_port\":" + Host.freePort()));
        assertTrue(events.await("initCompleted", 10000));
        voip.register("100", "secret");
        assertTrue(events.seen.toString(), events.await("regCompleted", 10000));
        voip.dialVOIP(number);
        assertTrue(events.seen.toString(), events.await("connected", 10000));
    }

    private boolean await(String event) {
        return host.await(() -> seen.contains(event), 10000);
    }

    /**
     * Exceptions count as not connected, so an await keeps polling instead of failing.
     */
    private boolean bluetooth() {
        try {
            return phone.isBluetoothConnected();
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void muteSpeakerAndBluetoothSwitchTheAudioManagerUntilHangUp() throws Exception {
        call("201");
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        voip.setMuteMode(true);
        voip.setSpeakerMode(true);
        phone.setBluetoothOn(true);
        // Mute must show both in AudioManager and in AudioBridge.
        assertTrue(host.await(() -> audio.isMicrophoneMute() && audio.isSpeakerphoneOn() && AudioBridge.isMicMute(), 5000));
        assertTrue(host.await(this::bluetooth, 10000));
        phone.hangUp();
        // Hanging up must clear mute, speaker and bridge mute together.
        assertTrue(host.await(() -> !audio.isMicrophoneMute() && !audio.isSpeakerphoneOn() && !AudioBridge.isMicMute(), 5000));
    }

    @Test
    public void levelsAreSetSavedPerRouteAndReadBack() throws Exception {
        call("201");
        ISipConfiguration prefs = phone.getConfig().getConfigService();
        phone.setSpeakerLevel(0.5f);
        phone.setMicrophoneLevel(0.25f);
        assertEquals(0.5f, phone.getSpeakerLevel(), 0);
        assertEquals(0.25f, phone.getMicrophoneLevel(), 0);
        // With no bluetooth route, levels are stored under the plain keys.
        assertEquals(0.5f, prefs.getPreferenceFloatValue("snd_speaker_level"), 0);
        assertEquals(0.25f, prefs.getPreferenceFloatValue("snd_mic_level"), 0);
        phone.setBluetoothOn(true);
        assertTrue(host.await(this::bluetooth, 10000));
        phone.setSpeakerLevel(0.75f);
        phone.setMicrophoneLevel(0.125f);
        // Once bluetooth is connected, writes go to the bt keys, and the plain speaker key keeps
        // 0.5.
        assertEquals(0.75f, prefs.getPreferenceFloatValue("snd_bt_speaker_level"), 0);
        assertEquals(0.125f, prefs.getPreferenceFloatValue("snd_bt_mic_level"), 0);
        assertEquals(0.5f, prefs.getPreferenceFloatValue("snd_speaker_level"), 0);
        // The getter now reads the bluetooth route, 0.125, not the earlier 0.25.
        assertEquals(0.125f, phone.getMicrophoneLevel(), 0);
    }

    @Test
    public void holdThenResumeReportLocalHoldAndActive() throws Exception {
        call("201");
        // Call setup alone must not report any hold state.
        assertFalse(events.seen.toString(), events.seen.toString().contains("held"));
        // The same call toggles: the first call holds and the second resumes.
        phone.holdRetriveCall();
        assertTrue(events.seen.toString(), events.await("held:LOCAL_HOLD", 5000));
        phone.holdRetriveCall();
        assertTrue(events.seen.toString(), events.await("held:ACTIVE", 5000));
    }

    @Test
    public void peerHoldReportsRemoteHoldAndReofferAnswersChangeIt() throws Exception {
        call("301");
        assertTrue(events.seen.toString(), events.await("held:REMOTE_HOLD", 5000));
        phone.reinvite();
        assertTrue(events.seen.toString(), events.await("held:ACTIVE", 5000));
        // Clearing ensures the next await cannot match the earlier REMOTE_HOLD entry.
        events.seen.clear();
        phone.callUpdate(false, true);
        assertTrue(events.seen.toString(), events.await("held:REMOTE_HOLD", 5000));
    }

    @Test
    public void rfc2833ToneReachesThePeerAndComesBack() throws Exception {
        // -rtp_echo makes SIPp send the RTP back, so the RFC 2833 event returns as a received
        // tone.
        call("201", "-rtp_echo");
        voip.sendVOIPTone('5');
        assertTrue(seen.toString(), await("tone:5"));
    }

    @Test
    public void sipInfoToneIsEchoedAndKeylessCharacterSendsNothing() throws Exception {
        call("201");
        phone.getConfig().getConfigService().setPreferenceBooleanValue("use_sip_info_dtmf", true);
        // 'E' is expected to send nothing, and lowercase 'b' to come back as 'B'.
        phone.sendTone('E');
        phone.sendTone('b');
        assertTrue(seen.toString(), await("tone:B"));
        // The exact list proves that only one tone arrived, so 'E' produced none.
        assertEquals(List.of("tone:B"), seen);
    }

    @Test
    public void transferSendsReferAndReportsProgressAndRequests() throws Exception {
        // Set before dialing so a transfer request sent early in the call is not missed.
        phone.setCallTransferListener(new OnCallTransferListener() {
            @Override public void onCallTransferState(int callId, int code, String text) { seen.add(code + " " + text); }
            @Override public void onCallTransferRequest(int callId, String uri) { seen.add("request " + uri); }
        });
        call("401");
        assertTrue(seen.toString(), await("request <sip:201@127.0.0.1:" + port + ">"));
        phone.callXfer("202");
        assertTrue(seen.toString(), await("200 sip:202@127.0.0.1:" + port));
    }
}
