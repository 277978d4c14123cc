package org.welrivel.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.welrivel.api.SipManager.PresenceStatus;
import org.welrivel.testing.Host;

/** Presence, NOTIFY, MWI and network events of a registered account, against SIPp peers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PresenceNotifyTest {
    /**
     * Every listener writes one string here, and the tests compare these strings exactly, so any
     * change to a format in setUp must also change the expected strings.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private Host host;
    private AbtoPhone phone;
    private int port;
    private long acc;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        phone = ((AbtoApplication) host.app).getAbtoPhone();
        int reg = Host.freePort();
        // The registrar scenario takes user 100 and password secret, which are the same
        // credentials that addAccount passes below.
        host.sipp("registrar.xml", reg, "-set", "user", "100", "-set", "pass", "secret");
        port = Host.freePort();
        // The port is kept in a field because the tests also address the SDK directly, as the self
        // URI and as the notify-send target.
        phone.getConfig().setSipPort(port);
        phone.setInitializeListener((s, m) -> seen.add("init:" + s));
        phone.initialize(true);
        see("init:SUCCESS");
        // Lets the SIP service's executor finish the work queued during initialize before the
        // account is added.
        host.settle();
        // The returned id must equal the id in the registered callback and in the mwi string, and
        // it is the id that setPresence takes.
        acc = phone.getConfig().addAccount("127.0.0.1:" + reg, null, "100", "secret", "100", "100", 300, false, false);
        phone.setRegistrationStateListener(new OnRegistrationListener() {
            @Override public void onRegistered(long id) { seen.add("registered:" + id); }
            @Override public void onUnRegistered(long id) { }
            @Override public void onRegistrationFailed(long id, int code, String text) { seen.add("regFailed:" + code); }
        });
        phone.register();
        see("registered:" + acc);
        phone.setPresenceListener((uri, status, note) -> seen.add(uri + " " + status + " " + note));
        phone.setNotifyEventListener(body -> seen.add("notify:" + body));
        phone.setMwiEventListener((id, mime, body) -> seen.add("mwi:" + id + " " + mime + " " + body));
        phone.setNetworkEventListener((connected, type) -> seen.add("network:" + connected + " " + type));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns true only if SIPp exits within 10 s with code 0, meaning the scenario ran to its
     * end. The && makes exitValue run only on a process that has ended, since it throws for one
     * still alive.
     */
    private boolean ends(Process sipp) {
        return host.await(() -> !sipp.isAlive(), 10000) && sipp.exitValue() == 0;
    }

    /**
     * Polls for up to 10 s. On failure the message lists everything seen so far.
     */
    private void see(String event) {
        boolean ok = host.await(() -> seen.contains(event), 10000);
        assertTrue(event + " not in " + seen, ok);
    }

    @Test
    public void buddyPresenceIsReportedAndRemovingEndsTheSubscription() throws Exception {
        int b = Host.freePort();
        // With -m 1, SIPp stops after one call, so the process ends once the subscription it
        // serves is finished.
        Process buddy = host.sipp("presence-buddy.xml", b, "-m", "1");
        String uri = "sip:300@127.0.0.1:" + b;
        phone.addBuddy(uri);
        // The format is uri, status and note joined by spaces, as built by the presence listener.
        see(uri + " AWAY At lunch");
        phone.removeBuddy(uri);
        assertTrue(ends(buddy));
    }

    @Test
    public void ownPresenceIsNotifiedToWatchers() {
        String self = "sip:100@127.0.0.1:" + port;
        phone.addBuddy(self);
        // Waits for any first report on the account's own URI before changing presence, so the
        // BUSY report checked next follows the change.
        boolean subscribed = host.await(() -> seen.stream().anyMatch(e -> e.startsWith(self)), 10000);
        assertTrue(seen.toString(), subscribed);
        phone.setPresence(acc, PresenceStatus.BUSY, "In a meeting");
        see(self + " BUSY In a meeting");
    }

    @Test
    public void notifyWithDialogEventGoesToTheNumber() throws Exception {
        int n = Host.freePort();
        Process sink = host.sipp("notify-sink.xml", n, "-m", "1");
        // The target has no sip: scheme. Delivery is judged only by the sink scenario ending with
        // code 0.
        phone.sendRequestNotify(acc, "<dialog-info><dialog><state>confirmed</state></dialog></dialog-info>",
                "300@127.0.0.1:" + n);
        assertTrue(ends(sink));
    }

    @Test
    public void outOfDialogNotifyReachesTheListener() throws Exception {
        // The scenario is sent to the SDK port with event dialog and text/plain. That NOTIFY is
        // expected at the general notify listener, with the body the scenario carries.
        host.sipp("notify-send.xml", Host.freePort(), "127.0.0.1:" + port, "-m", "1",
                "-set", "event", "dialog", "-set", "type", "text/plain");
        see("notify:Messages-Waiting: yes\r\nVoice-Message: 2/8 (0/2)\r\n");
    }

    @Test
    public void messageSummaryReachesTheMwiListener() throws Exception {
        // The same scenario with event message-summary is expected at the MWI listener instead,
        // tagged with the account id and the MIME type.
        host.sipp("notify-send.xml", Host.freePort(), "127.0.0.1:" + port, "-m", "1",
                "-set", "event", "message-summary", "-set", "type", "application/simple-message-summary");
        see("mwi:" + acc + " application/simple-message-summary "
                + "Messages-Waiting: yes\r\nVoice-Message: 2/8 (0/2)\r\n");
    }

    @Test
    public void networkChangesAreReportedAndAccountsRegisterAgain() throws Exception {
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // The active network becomes a disconnected Wi-Fi entry. mTypeName is set by reflection so
        // that the later connected event reports WIFI.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // While the network is disconnected, the event is expected with an empty type.
        see("network:false ");
        phone.register();
        // Registering while offline is expected to fail with code 405.
        see("regFailed:405");
        // Clearing seen means the registered check below can only match a registration made after
        // reconnecting, not the one from setUp.
        seen.clear();
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        see("network:true WIFI");
        see("registered:" + acc);
    }
}
