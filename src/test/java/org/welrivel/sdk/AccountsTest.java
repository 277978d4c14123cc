/*
 * Takes one account through a SIPp registrar on a started AbtoPhone: a wrong password fails with
 * 403, adding the same account again updates it in place, registering then succeeds, and
 * unregistering clears its active flag. Registration callbacks go into seen as strings, and await
 * polls for one of them for up to 10 s.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welrivel.api.SipProfileState;
import org.welrivel.testing.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private final Host host = new Host();
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        host.close();
    }

    private boolean await(String event) {
        return host.await(() -> seen.contains(event), 10000);
    }

    @Test
    public void accountIsUpdatedRegisteredAndUnregistered() throws Exception {
        int port = Host.freePort();
        host.sipp("registrar.xml", port, "-set", "user", "bob", "-set", "pass", "secret");
        AbtoPhone phone = ((AbtoApplication) host.app).getAbtoPhone();
        AbtoPhoneCfg cfg = phone.getConfig();
        // A free port for the stack's own SIP transport, separate from the registrar's.
        cfg.setSipPort(Host.freePort());
        phone.setInitializeListener((state, text) -> seen.add("init:" + state));
        phone.setRegistrationStateListener(new OnRegistrationListener() {
            @Override public void onRegistered(long id) { seen.add("reg:" + id); }
            @Override public void onUnRegistered(long id) { seen.add("unreg:" + id); }
            @Override public void onRegistrationFailed(long id, int code, String text) {
                seen.add("failed:" + id + ":" + code + ":" + text);
            }
        });
        phone.initialize(true);
        assertTrue(seen.toString(), await("init:SUCCESS"));

        String server = "127.0.0.1:" + port;
        // The password guess does not match the secret given to the registrar, so registration
        // fails with 403 and the reason text checked below.
        long id = cfg.addAccount(server, null, "100", "guess", "bob", "Bob", 300, true, true);
        phone.register();
        assertTrue(seen.toString(), await("failed:" + id + ":403:Wrong Password"));

        // Adding with the same server and user returns the existing id, and the account takes the
        // new password; there is still exactly one account.
        assertEquals(id, cfg.addAccount(server, null, "100", "secret", "bob", "Bob", 300, true, true));
        assertEquals(List.of(id), phone.getCurrentMultiAccountId());
        assertEquals(id, phone.getCurrentAccountId());
        assertEquals("secret", cfg.getAccount(id).data);
        phone.register();
        assertTrue(seen.toString(), await("reg:" + id));
        // The profile state holds the status of the successful registration and an expiry above
        // 250 and at most 300.
        SipProfileState state = phone.getSipProfileState(id);
        assertEquals(200, state.getStatusCode());
        assertTrue(state.getExpires() > 250 && state.getExpires() <= 300);

        phone.unregister(id);
        assertTrue(seen.toString(), await("unreg:" + id));
        // Unregistering keeps the account configured but marks it inactive.
        assertEquals(false, cfg.getAccount(id).active);
    }
}
