/*
 * Runs VOIPManager and AbtoPhone calls under Robolectric against SIPp scripts. setUp starts a
 * callee script that traces every SIP message to a temp file, then initializes and registers the
 * manager against it and clears the recorded events, so each test begins from a registered stack
 * with an empty event list. Outgoing tests dial through voip.dialVOIP or phone.startCall and
 * compare the Events sequence, the call state string and the call log. The incoming test starts a
 * caller script per call and answers through the manager. Call-log ids arrive through the listener
 * into logs, which nextLog reads by 1-based position.
 */
package com.ixdarex.android.apps.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welrivel.api.ISipService;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.testing.Host;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.CallsUtils;
import org.welrivel.utils.PreferencesWrapper;

/** Calls out and in against the SIPp callee (calls-callee.xml) and caller (calls-caller.xml), and the call log. */
@RunWith(RobolectricTestRunner.class)
public class VOIPCallsTest {
    private Host host;
    private Events events;
    private VOIPManager voip;
    private AbtoPhone phone;
    /**
     * peer is the SIPp callee's port and sdk is the stack's own SIP port, which the incoming
     * test's caller script dials.
     */
    private int peer, sdk;
    private File trace;
    /**
     * Call-log ids in the order the call-log-added listener delivered them.
     */
    private final List<Long> logs = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        events = new Events(host);
        phone = ((AbtoApplication) host.app).getAbtoPhone();
        phone.setCallLogAddedListener(logs::add);
        peer = Host.freePort();
        sdk = Host.freePort();
        trace = File.createTempFile("calls", ".log");
        // SIPp's -trace_msg with -message_file writes the SIP messages it exchanges to trace,
        // which onlyTheVideoCallOffersVideo splits to inspect the INVITE bodies.
        host.sipp("calls-callee.xml", peer, "-trace_msg", "-message_file", trace.getPath());
        voip = new VOIPManager(events);
        voip.initialize(VOIPManagerTest.settings("\"SIP_server\":\"127.0.0.1:" + peer + "\",\"SIP_port\":" + sdk));
        assertTrue(events.await("initCompleted", 20000));
        voip.register("100", "secret");
        // Waits until IncomingCallService is running, which the incoming-call test needs before
        // its caller script dials in.
        assertTrue(host.await(() -> host.isRunning(IncomingCallService.class), 10000));
        // Clears setup's events so the tests' exact-list assertions see only their own.
        events.seen.clear();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Waits up to 5 s for at least n log ids, then looks up the nth one (1-based); if too few
     * arrive, the assertion fails rather than an index error being thrown.
     */
    private CallLog nextLog(int n) {
        assertTrue(host.await(() -> logs.size() >= n, 5000));
        return phone.getCallLogById(logs.get(n - 1));
    }

    private String state() throws Exception {
        // Binds the SIP service afresh and renders the state of the first listed call as a
        // user-facing string; each test has one call at a time, so index 0 is that call.
        ISipService s = ISipService.Stub.asInterface(host.sip.get().onBind(new Intent("x")));
        return CallsUtils.getStringCallState(s.getCalls()[0], host.app);
    }

    @Test
    public void dialReportsProgressConnectedAndThePeersHangUp() throws Exception {
        // The prefix is put before the dialled digits, so 201 reaches the callee as 9201, as the
        // log number below shows.
        Settings.internal_dial_prefix = "9";
        voip.dialVOIP("201");
        assertTrue(events.await("disconnected", 10000));
        // The whole event sequence must match in order: the provisional statuses, then connected,
        // then the disconnect ending the call.
        assertEquals(List.of("status:TRYING", "status:Calling", "status:SESSION_IN_PROGRESS", "connected", "disconnected"),
                events.seen);
        CallLog log = nextLog(1);
        assertEquals("<sip:9201@127.0.0.1:" + peer + ">", log.getNumber());
        assertEquals(200, log.getStatusCode());
        // The call was outgoing and was not ended locally, so neither flag is set.
        assertFalse(log.isIncoming() || log.isLocalHangUp());
        assertEquals("\"100\" <sip:100@127.0.0.1:" + peer + ">", log.getAccountId());
    }

    @Test
    public void dialWhenTheServiceDiedReportsTheError() throws Exception {
        // With the service marked dead, dialVOIP reports only the error and produces no call
        // events.
        Events.serviceDied(phone);
        voip.dialVOIP("201");
        assertEquals(List.of("error:service died"), events.seen);
    }

    @Test
    public void peersFinalErrorReachesErrorAndDisconnectedListeners() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        phone.setCallErrorListener((contact, code, message) -> got.add(code + " " + message));
        phone.setCallDisconnectedListener((contact, id, code) -> got.add("disconnected " + code));
        // Dialling 486 ends in 486 Busy Here; the error listener fires before the disconnect
        // listener, and both get the same code.
        phone.startCall("486", phone.getCurrentAccountId());
        assertTrue(host.await(() -> got.size() == 2, 10000));
        assertEquals(List.of("486 Busy Here", "disconnected 486"), got);
        assertEquals("Busy Here", nextLog(1).getStatusText());
    }

    @Test
    public void localHangUpCancelsBeforeTheAnswerAndByesAfterAndTheLogKeepsIt() throws Exception {
        voip.dialVOIP("201");
        assertTrue(events.await("status:Calling", 10000));
        // Status Calling arrives while the callee is still ringing, so hanging up now ends an
        // unanswered call, which is logged as 487.
        assertEquals("Ringing…", state());
        phone.hangUp();
        assertTrue(events.await("disconnected", 10000));
        assertEquals(487, nextLog(1).getStatusCode());
        events.seen.clear();
        voip.dialVOIP("201");
        assertTrue(events.await("connected", 10000));
        // After connected the call is Talking, so this hang-up ends an answered call rather than
        // cancelling one.
        assertEquals("Talking", state());
        phone.hangUp();
        assertTrue(events.await("disconnected", 10000));
        assertTrue(nextLog(2).isLocalHangUp() && nextLog(1).isLocalHangUp());
        // getCallLog's argument caps how many entries come back: two exist, but only one is
        // returned.
        assertEquals(1, phone.getCallLog(1).size());
        // Removing the first call by id leaves exactly the second, so a limit of 10 returns one
        // entry.
        phone.removeCallLog(logs.get(0));
        assertNull(phone.getCallLogById(logs.get(0)));
        assertEquals(1, phone.getCallLog(10).size());
        phone.removeAllCallLogs();
        assertTrue(phone.getCallLog(10).isEmpty());
    }

    @Test
    public void onlyTheVideoCallOffersVideo() throws Exception {
        new PreferencesWrapper(host.app).setPreferenceBooleanValue("use_video", true);
        phone.startCall("201", phone.getCurrentAccountId());
        assertTrue(host.await(() -> logs.size() == 1, 10000));
        phone.startVideoCall("201", phone.getCurrentAccountId());
        assertTrue(host.await(() -> logs.size() == 2, 10000));
        // Splitting on the request line gives the text before the first INVITE plus one part per
        // INVITE, so 3 parts means two INVITEs: the audio call's, then the video call's.
        String[] invites = new String(Files.readAllBytes(trace.toPath())).split("INVITE sip:201@");
        assertEquals(3, invites.length);
        // Only the second INVITE's SDP carries an m=video line, although use_video is on for both
        // calls.
        assertFalse(invites[1].contains("m=video"));
        assertTrue(invites[2].contains("m=video"));
    }

    @Test
    public void incomingCallIsBroadcastThenAcceptedOrDeclined() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i.getIntExtra("ACTION", 0) + ":" + i.getStringExtra("VALUE")); }
        }, new IntentFilter(Constants.BROADCASTING_VOIP_TO_APP));
        for (int n = 1; n <= 2; n++) {
            // -m 1 makes SIPp place one call and stop, and -s 100 addresses user 100 at the
            // stack's port sdk.
            host.sipp("calls-caller.xml", Host.freePort(), "-s", "100", "-m", "1", "127.0.0.1:" + sdk);
            int size = n;
            assertTrue(host.await(() -> got.size() == size, 10000));
            // The first call is accepted and logged with 200; the second is declined and logged
            // with 486.
            if (n == 1) voip.acceptIncomingCall(); else voip.declineIncomingCall();
            CallLog log = nextLog(n);
            assertTrue(log.isIncoming() && log.getNumber().startsWith("\"Alice\" <sip:alice@"));
            assertEquals(n == 1 ? 200 : 486, log.getStatusCode());
        }
        // Each incoming call yields exactly one broadcast, with ACTION 101 and the caller's
        // display name as VALUE; accepting or declining adds none.
        assertEquals(List.of("101:Alice", "101:Alice"), got);
    }
}
