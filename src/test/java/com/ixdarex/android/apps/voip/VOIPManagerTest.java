/*
 * Checks what VOIPManager.initialize reports through Events. A valid server and free port give
 * initStarted then initCompleted, a port that is already held gives initFailed with the transport
 * error, and a missing SIP_server fails at once without starting a service. settings builds the
 * nested JSON the manager reads and is also used by the other VOIP tests.
 */
package com.ixdarex.android.apps.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welrivel.testing.Host;

@RunWith(RobolectricTestRunner.class)
public class VOIPManagerTest {
    private Host host;
    private Events events;

    /**
     * Wraps a fragment in the config.integrations.voip.Abto object; for example, "SIP_port":5060
     * becomes {"config":{"integrations":{"voip":{"Abto":{"SIP_port":5060}}}}}.
     */
    static JsonObject settings(String abto) {
        return JsonParser.parseString("{\"config\":{\"integrations\":{\"voip\":{\"Abto\":{" + abto + "}}}}}")
                .getAsJsonObject();
    }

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
    public void initializeReportsStartedThenCompleted() {
        VOIPManager manager = new VOIPManager(events);
        manager.initialize(settings("\"SIP_server\":\"127.0.0.1\",\"SIP_port\":" + Host.freePort()));
        assertTrue(events.seen.toString(), events.await("initCompleted", 10000));
        assertEquals("initStarted", events.seen.get(0));
    }

    @Test
    public void initializeOnABusyPortReportsTheFailure() throws Exception {
        // Binding port 0 on loopback picks a free port and holds it for the whole try block, so
        // the stack's UDP transport cannot bind there.
        try (java.net.DatagramSocket busy = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            new VOIPManager(events).initialize(settings("\"SIP_server\":\"127.0.0.1\",\"SIP_port\":" + busy.getLocalPort()));
            assertTrue(events.seen.toString(),
                    events.await("initFailed:Can't create the UDP transport on port " + busy.getLocalPort(), 10000));
        }
    }

    @Test
    public void initializeWithoutServerFailsAndLeavesThePhone() {
        VOIPManager manager = new VOIPManager(events);
        manager.initialize(settings("\"SIP_port\":5060"));
        // The failure is already reported when initialize returns, so the list is compared without
        // waiting.
        assertEquals(java.util.List.of("initStarted", "initFailed:Missing Configuration settings"), events.seen);
        // Robolectric records no started service, so the failed initialization did not start the
        // phone's service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
