/*
 * Checks AbtoPhone's start, restart, shutdown and destroy paths, the SIP service's permission
 * check and task runner, and how configuration and timeouts reach the stack, using Robolectric and
 * SIPp. setUp records init states, connects and registration results into seen. register starts
 * the stack, waits until it is active, then adds account 100/secret and registers it; registered
 * also starts a SIPp registrar and waits for success. The timeout tests move Robolectric's system
 * clock by hand.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.Duration;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.welrivel.api.ISipService;
import org.welrivel.api.SipProfile;
import org.welrivel.service.ABTOSipService;
import org.welrivel.testing.Host;
import org.welrivel.utils.codec.Codec;

@RunWith(RobolectricTestRunner.class)
public class PhoneLifecycleTest {
    private Host host;
    private AbtoPhone phone;
    /**
     * Listener output in arrival order; tests assert on the order as well as on the content.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        phone = ((AbtoApplication) host.app).getAbtoPhone();
        phone.setInitializeListener((state, text) -> seen.add("init:" + state));
        phone.setCallConnectedListener(contact -> seen.add("connected"));
        phone.setRegistrationStateListener(new OnRegistrationListener() {
            @Override public void onRegistered(long accId) { seen.add("registered"); }
            @Override public void onUnRegistered(long accId) { seen.add("unregistered"); }
            @Override public void onRegistrationFailed(long accId, int code, String text) { seen.add("failed:" + code); }
        });
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the stack and registers 100/secret at 127.0.0.1:registrarPort; returns the account id. */
    private long register(int registrarPort) throws Exception {
        phone.initialize();
        assertTrue(seen.toString(), host.await(phone::isActive, 10000));
        host.settle();
        // Adds account 100 with password secret at the given port; tests that pass a port with no
        // registrar behind it only need the returned id.
        long id = phone.getConfig().addAccount("127.0.0.1:" + registrarPort, null, "100", "secret", "100", "100", 300, true, true);
        phone.register();
        return id;
    }

    private long registered() throws Exception {
        int port = Host.freePort();
        host.sipp("registrar.xml", port, "-set", "user", "100", "-set", "pass", "secret");
        // A free SIP port for the stack, set before it starts and distinct from the registrar's.
        phone.getConfig().setSipPort(Host.freePort());
        long id = register(port);
        assertTrue(seen.toString(), host.await(() -> seen.contains("registered"), 10000));
        return id;
    }

    @Test
    public void restartSipStartsTheStackAgainAndRegisters() throws Exception {
        // Before the service is connected there is nothing to restart.
        phone.restartSip();
        long token = System.nanoTime();
        // Set before the stack starts; afterwards the static field read below must hold the first
        // value.
        phone.setMediaProtectionCallback(token, token + 1);
        registered();
        // Reads pjsuaJNI's private static protectCallback through reflection.
        java.lang.reflect.Field f = Class.forName("org.welrivel.jni.pjsuaJNI").getDeclaredField("protectCallback");
        f.setAccessible(true);
        assertEquals(token, f.getLong(null));
        // Cleared so that only events from the restart count.
        seen.clear();
        phone.restartSip();
        // The restart must report init SUCCESS again and then a registration after it, so the
        // account is registered again on the restarted stack.
        assertTrue(seen.toString(), host.await(() -> seen.indexOf("init:SUCCESS") >= 0
                && seen.lastIndexOf("registered") > seen.indexOf("init:SUCCESS"), 15000));
        assertTrue(phone.isActive());
    }

    @Test
    public void shutdownUnregistersAndDestroysThePhone() throws Exception {
        long id = registered();
        // After ACTION_SHUTDOWN the account must become inactive, the phone inactive,
        // has_been_quit set and the config service gone.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(host.await(() -> !phone.isActive() && !phone.getConfig().getAccount(id).active, 10000));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("has_been_quit", false));
        assertNull(phone.getConfig().getConfigService());
    }

    @Test
    public void aDestroyedPhoneNoLongerActsOnBroadcasts() throws Exception {
        List<Long> logs = new CopyOnWriteArrayList<>();
        phone.setCallLogAddedListener(logs::add);
        phone.destroy();
        // Neither the call-log broadcast with id 5 nor the shutdown broadcast is acted on once the
        // phone is destroyed, as the assertions below check.
        host.app.sendBroadcast(new Intent(AbtoPhone.ACTION_CALL_LOG_ADDED).putExtra("call_log_id", 5L));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        host.pump();
        assertTrue(logs.toString(), logs.isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("has_been_quit", false));
    }

    @Test
    public void destroyWhileOfflineStopsTheStack() throws Exception {
        phone.initialize();
        assertTrue(seen.toString(), host.await(phone::isActive, 10000));
        // With no active network, destroy must still stop the stack.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        phone.destroy();
        assertTrue(host.await(() -> !phone.isActive(), 10000));
    }

    @Test
    public void aClientWithoutTheSipPermissionCanNeitherAddAccountsNorDestroyTheService() {
        // Once USE_SIP is denied, the bound service rejects both destroy and addAccount with
        // SecurityException.
        shadowOf(host.app).denyPermissions(Manifest.permission.USE_SIP);
        ISipService service = ISipService.Stub.asInterface(host.sip.get().onBind(new Intent("x")));
        assertThrows(SecurityException.class, service::destroy);
        assertThrows(SecurityException.class, () -> service.addAccount(new SipProfile()));
    }

    @Test
    public void aTaskThatThrowsStillReleasesItsCaller() throws Exception {
        // runWithReturn throws, yet getResult must still return instead of waiting forever.
        ABTOSipService.ReturnRunnable task = new ABTOSipService.ReturnRunnable() {
            @Override
            protected Object runWithReturn() {
                throw new IllegalStateException("stack not started");
            }
        };
        host.sip.get().getExecutor().execute(task);
        // getResult runs on a daemon thread, so a hang fails the test after 5 s without keeping
        // the JVM alive.
        Thread caller = new Thread(task::getResult);
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void settingsReachTheStack() throws Exception {
        int sipPort = Host.freePort(), callee = Host.freePort();
        // The UDP port preference and the PCMA priority are set before the stack starts, so both
        // must be applied during initialization.
        phone.getConfig().getConfigService().setPreferenceStringValue("network_udp_transport_port", String.valueOf(sipPort));
        phone.getConfig().setCodecPriority(Codec.PCMA, (short) 250);
        host.sipp("config-callee.xml", callee);
        long id = register(Host.freePort());
        // The configured port is taken by the stack, so binding it on loopback fails with
        // BindException.
        assertThrows(java.net.BindException.class, () -> new DatagramSocket(sipPort, InetAddress.getLoopbackAddress()));
        // The call must connect with the callee script while the settings above are in effect.
        phone.startCall("sip:201@127.0.0.1:" + callee, id);
        assertTrue(seen.toString(), host.await(() -> seen.contains("connected"), 10000));
        phone.hangUp();
    }

    @Test
    public void unansweredRegistrationFailsAfterTheRegisterTimeout() throws Exception {
        phone.getConfig().setRegisterTimeout(1000);
        // No registrar listens on this free port, so the REGISTER is never answered.
        register(Host.freePort());
        // The engine's timer runs on the host's clock: let it move on.
        assertTrue(seen.toString(), host.await(() -> {
            // Each poll advances the clock by 100 ms until the 1000 ms register timeout produces a
            // 408 failure.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return seen.contains("failed:408");
        }, 5000));
    }

    @Test
    public void unendedHangUpEndsTheCallAfterTheHangupTimeout() throws Exception {
        List<Integer> ended = new CopyOnWriteArrayList<>();
        phone.setCallDisconnectedListener((contact, callId, code) -> ended.add(code));
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The socket only receives and never replies to the INVITE.
            silent.setSoTimeout(10000);
            long id = register(Host.freePort());
            phone.startCall("sip:201@127.0.0.1:" + silent.getLocalPort(), id);
            // The INVITE arrives and is never answered: no CANCEL can go out.
            silent.receive(new DatagramPacket(new byte[4096], 4096));
            // A call id of 0 or more shows that the call exists.
            assertTrue(host.await(() -> phone.getActiveCallId() >= 0, 5000));
            phone.hangUp();
            host.settle();
            // 2900 ms after the hang-up, the call has not ended yet.
            ShadowSystemClock.advanceBy(Duration.ofMillis(2900));
            host.settle();
            assertTrue(ended.toString(), ended.isEmpty());
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            // Another 200 ms, 3100 ms in total, passes the hang-up timeout, and the call ends with
            // code 487.
            assertTrue(host.await(() -> ended.contains(487), 5000));
        }
    }
}
