/*
 * Drives one VOIPManager through its lifecycle against a SIPp registrar: isReady is false before
 * initialization, true after regCompleted and false again after onDestroyVOIP, and onTerminate
 * then stops the AbtoPhone and drops its configuration service.
 */
package com.ixdarex.android.apps.voip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.testing.Host;

@RunWith(RobolectricTestRunner.class)
public class VOIPLifecycleTest {
    private Host host;
    private Events events;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        events = new Events(host);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void readyWhenRegisteredUntilDestroyedThenTerminated() throws Exception {
        int port = Host.freePort();
        // The registrar script is given user 100 and password secret, the same credentials that
        // register passes below.
        host.sipp("registrar.xml", port, "-set", "user", "100", "-set", "pass", "secret");
        VOIPManager manager = new VOIPManager(events);
        assertFalse(manager.isReady());
        manager.initialize(VOIPManagerTest.settings("\"SIP_server\":\"127.0.0.1:" + port + "\",\"SIP_port\":"
                + Host.freePort() + ",\"SIP_AUTH\":\"100\""));
        // The events seen so far become the failure message, so a timeout shows how far
        // initialization got.
        assertTrue(events.seen.toString(), events.await("initCompleted", 10000));
        host.settle();
        manager.register("100", "secret");
        assertTrue(events.seen.toString(), events.await("regCompleted", 10000));
        assertTrue(manager.isReady());

        manager.onDestroyVOIP();
        assertFalse(manager.isReady());
        AbtoPhone phone = ((AbtoApplication) host.app).getAbtoPhone();
        // onTerminate is still accepted after onDestroyVOIP; the phone goes inactive
        // asynchronously, hence the wait before the config service is checked.
        manager.onTerminate();
        assertTrue(host.await(() -> !phone.isActive(), 10000));
        assertNull(phone.getConfig().getConfigService());
    }
}
