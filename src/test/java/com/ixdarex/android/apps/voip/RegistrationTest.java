/*
 * Checks registration against a SIPp registrar that accepts user 100 with password secret, writing
 * every SIP message to a temp file so tests can look for text on the wire. Each test starts the
 * registrar on a fresh port; init initializes a manager against it and waits for initialization.
 * Cases cover register and unregister, a wrong password, the internal dial prefix, a dead service,
 * registering before initialize, and IncomingCallService registering on its own.
 */
package com.ixdarex.android.apps.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.testing.Host;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Host host;
    private Events events;
    private int port;
    private File wire;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        events = new Events(host);
        port = Host.freePort();
        wire = File.createTempFile("sipp", ".log");
        // -trace_msg with -message_file makes SIPp log each message into wire, read later by
        // sawOnWire.
        host.sipp("registrar.xml", port, "-set", "user", "100", "-set", "pass", "secret",
                "-trace_msg", "-message_file", wire.getPath());
    }

    @After
    public void tearDown() {
        host.close();
        wire.delete();
    }

    /** Initializes a manager with the given extra settings in the voip object. */
    private VOIPManager init(String voip) {
        VOIPManager m = new VOIPManager(events);
        // The voip text is appended inside the voip settings object, so callers start it with a
        // comma.
        m.initialize(VOIPManagerTest.settings("\"SIP_server\":\"127.0.0.1:" + port + "\",\"SIP_port\":"
                + Host.freePort() + voip));
        assertTrue(events.seen.toString(), events.await("initCompleted", 10000));
        return m;
    }

    /** What SIPp saw so far, once it holds the text. */
    private boolean sawOnWire(String text) {
        return host.await(() -> {
            try {
                // The file is read again on each poll, and a read error counts as not yet seen.
                return Files.readString(wire.toPath()).contains(text);
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }

    @Test
    public void registerThenUnregister() {
        VOIPManager m = init(",\"SIP_AUTH\":\"100\"");
        m.register("100", "secret");
        assertTrue(events.seen.toString(), events.await("regCompleted", 10000));
        assertTrue(events.seen.indexOf("regStarted") < events.seen.indexOf("regCompleted"));
        // Runs pending looper work so the service start becomes visible to isRunning.
        host.pump();
        assertTrue(host.isRunning(IncomingCallService.class));
        assertTrue(m.isReady());
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network isReady turns false even while registered; the saved info is
        // restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(m.isReady());
        shadowOf(cm).setActiveNetworkInfo(net);

        m.unregister();
        // Checked without waiting: unregister is expected to report completion before it returns.
        assertTrue(events.seen.contains("unregCompleted"));
        assertFalse(m.isReady());
        host.pump();
        assertFalse(host.isRunning(IncomingCallService.class));
        // An unregister goes out as a REGISTER with "Expires: 0".
        assertTrue(sawOnWire("Expires: 0"));
        // onUnRegistered resets the manager, which clears the phone's registration listener.
        assertTrue(host.await(() -> {
            try {
                java.lang.reflect.Field f = AbtoPhone.class.getDeclaredField("mRegistrationListener");
                f.setAccessible(true);
                return f.get(((AbtoApplication) host.app).getAbtoPhone()) == null;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void wrongPasswordFailsWithTheServersReason() {
        init(",\"SIP_AUTH\":\"100\"").register("100", "guess");
        // The failure reason carried here is the text the registrar sent.
        assertTrue(events.seen.toString(), events.await("regFailed:Wrong Password", 10000));
        assertFalse(events.seen.contains("regCompleted"));
    }

    @Test
    public void internalPrefixMakesTheRegisteredUser() {
        VOIPManager m = new VOIPManager(events);
        // The appended text closes the voip object, puts internal_dial_prefix at the outer level,
        // and opens a throwaway "x" object for the closing brace that follows.
        m.initialize(VOIPManagerTest.settings("\"SIP_server\":\"127.0.0.1:" + port + "\",\"SIP_port\":"
                + Host.freePort() + "},\"internal_dial_prefix\":\"1\",\"x\":{"));
        assertTrue(events.seen.toString(), events.await("initCompleted", 10000));
        m.register("00", "secret");
        assertTrue(events.seen.toString(), events.await("regCompleted", 10000));
        assertTrue(sawOnWire("sip:100@127.0.0.1"));
    }

    @Test
    public void registerWhenTheServiceDiedFailsEachTime() throws Exception {
        VOIPManager m = init(",\"SIP_AUTH\":\"100\"");
        // Done after init, so initialization succeeded and only later service calls fail.
        Events.serviceDied(((AbtoApplication) host.app).getAbtoPhone());
        events.seen.clear();
        m.register("100", "secret");
        m.register("100", "secret");
        // Each register reports start and then failure with the exception's message, and the
        // second attempt is not skipped.
        assertEquals(java.util.List.of("regStarted", "regFailed:service died", "regStarted", "regFailed:service died"),
                events.seen);
    }

    @Test
    public void registerBeforeInitializeFails() {
        // This manager was never initialized.
        new VOIPManager(events).register("100", "secret");
        assertEquals(java.util.List.of("regStarted", "regFailed:SDK Not initialized"), events.seen);
    }

    @Test
    public void incomingCallServiceRegistersOnInitialize() {
        // The static settings are filled directly, with no VOIPManager involved.
        Settings.SIP_server = "127.0.0.1:" + port;
        Settings.SIP_AUTH = "100";
        Settings.SIP_Extension = "100";
        Settings.SIP_AUTH_password = "secret";
        AbtoPhone phone = ((AbtoApplication) host.app).getAbtoPhone();
        phone.getConfig().setSipPort(Host.freePort());
        // The service is started and pumped before the phone initializes.
        host.app.startService(new android.content.Intent(host.app, IncomingCallService.class));
        host.pump();
        phone.initialize(true);
        assertTrue(host.await(() -> {
            try {
                // Polls until the current account reports 200, treating errors while no account
                // exists as not yet.
                return phone.getSipProfileState(phone.getCurrentAccountId()).getStatusCode() == 200;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }
}
