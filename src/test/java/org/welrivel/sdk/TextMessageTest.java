/*
 * These tests check sending, receiving and storing SIP text messages for account 100, registered
 * at a SIPp registrar. setUp records every status callback in statuses and every incoming message
 * in received. send() expects exactly two status callbacks with the same message id and then reads
 * the stored message. receiveFrom() runs a SIPp sender toward the SDK port. The tests then check
 * message types, status codes, storage queries, read marking and removal.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welrivel.api.SipMessage;
import org.welrivel.testing.Host;

@RunWith(RobolectricTestRunner.class)
public class TextMessageTest {
    private Host host;
    private AbtoPhone phone;
    private long acc;
    private int sdkPort;
    private String account;
    private final List<SipMessage> statuses = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        int reg = Host.freePort();
        host.sipp("registrar.xml", reg, "-set", "user", "100", "-set", "pass", "secret");
        phone = ((AbtoApplication) host.app).getAbtoPhone();
        // Slot 0 is set by the init listener and slot 1 by onRegistered. An array is used because
        // the lambdas cannot assign to locals.
        boolean[] ok = new boolean[2];
        phone.setInitializeListener((state, m) -> ok[0] = state == OnInitializeListener.InitializeState.SUCCESS);
        sdkPort = Host.freePort();
        phone.getConfig().setSipPort(sdkPort);
        phone.initialize(true);
        assertTrue(host.await(() -> ok[0], 10000));
        acc = phone.getConfig().addAccount("127.0.0.1:" + reg, null, "100", "secret", "100", null, 300, false, false);
        phone.setRegistrationStateListener(new OnRegistrationListener() {
            @Override public void onRegistered(long accId) { ok[1] = true; }
            @Override public void onUnRegistered(long accId) { }
            @Override public void onRegistrationFailed(long accId, int code, String text) { }
        });
        phone.register();
        assertTrue(host.await(() -> ok[1], 10000));
        // Stored messages are keyed by the account in angle-bracket form. receiveFrom strips the
        // brackets for the SIPp to header.
        account = "<sip:100@127.0.0.1:" + reg + ">";
        phone.setTextMessageStatusListener(statuses::add);
        // Each entry is the trimmed text, sender and receiver joined by bars.
        phone.setInMessageListener((text, sender, receiver) -> received.add(text.trim() + "|" + sender + "|" + receiver));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts a peer that answers 404 to user 404 and 200 to others; returns its host:port. */
    private String peer() throws Exception {
        int port = Host.freePort();
        host.sipp("message-peer.xml", port);
        return "127.0.0.1:" + port;
    }

    /** Sends and waits for the final status: returns the stored message. */
    private SipMessage send(String text, String to) throws Exception {
        // The count is taken before sending, so the two statuses are found at n and n+1. For
        // example, with n = 0 the helper waits for a size of 2 and compares the ids at index 0 and
        // index 1.
        int n = statuses.size();
        phone.sendTextMessage(acc, text, to);
        assertTrue(host.await(() -> statuses.size() == n + 2, 10000));
        assertEquals(statuses.get(n).getId(), statuses.get(n + 1).getId());
        return phone.getMessage(statuses.get(n).getId());
    }

    private void receiveFrom(String from) throws Exception {
        int n = received.size();
        // SIPp's -s sets the user part of the request URI to 100, and -m 1 sends a single message.
        host.sipp("message-sender.xml", Host.freePort(), "-m", "1", "-s", "100",
                "-set", "from", from, "-set", "to", account.substring(1, account.length() - 1), "127.0.0.1:" + sdkPort);
        assertTrue(host.await(() -> received.size() == n + 1, 10000));
    }

    @Test
    public void sentMessageIsStoredAndDelivered() throws Exception {
        SipMessage m = send("Hi", "sip:300@" + peer());
        assertEquals(List.of(SipMessage.MESSAGE_TYPE_SENT, 200, "Hi"), List.of(m.getType(), m.getStatus(), m.getBody()));
    }

    @Test
    public void failedSendsAreMarkedAndInvalidDestinationStoresNothing() throws Exception {
        // An empty destination is expected to yield no status callbacks and no stored message.
        // This is why the two sends below leave 4 statuses and 2 stored messages.
        phone.sendTextMessage(acc, "Nowhere", "");
        SipMessage m = send("Hi", "sip:404@" + peer());
        assertEquals(List.of(SipMessage.MESSAGE_TYPE_FAILED, 404), List.of(m.getType(), m.getStatus()));
        // A space in the user part still gives two statuses and a stored message, marked failed.
        assertEquals(SipMessage.MESSAGE_TYPE_FAILED, send("Hi", "sip:a b@127.0.0.1").getType());
        assertEquals(4, statuses.size());
        assertEquals(2, phone.getAllMessages(account).size());
    }

    @Test
    public void receivedMessageIsReportedAndStored() throws Exception {
        // Port 5099 appears only in the From header, and no peer runs on it.
        receiveFrom("sip:300@127.0.0.1:5099");
        assertEquals("Hello from 300|<sip:300@127.0.0.1:5099>|" + account, received.get(0));
        List<SipMessage> unread = phone.getUnreadedMessages(account);
        assertEquals(1, unread.size());
        assertEquals(SipMessage.MESSAGE_TYPE_INBOX, unread.get(0).getType());
    }

    @Test
    public void conversationIsQueriedMarkedReadAndRemoved() throws Exception {
        String peer = "sip:300@" + peer();
        send("Hi", peer);
        receiveFrom(peer);
        // The other party is queried in the same angle-bracket form that stored senders use.
        String other = "<" + peer + ">";
        List<SipMessage> both = phone.getAllMessages(account, other);
        assertEquals(2, both.size());
        // Looking up the other party alone also finds both messages, the sent one and the received
        // one.
        assertEquals(2, phone.getAllMessages(other).size());
        // A bare user part matches no unread messages, so lookups need the full address.
        assertEquals(0, phone.getUnreadedMessages("300").size());
        SipMessage in = phone.getUnreadedMessages(account).get(0);
        phone.setMessageRead(in, true);
        assertEquals(0, phone.getUnreadedMessages(account).size());
        // Removing id -1 is expected to leave every message in place, as the final count shows.
        phone.removeMessage(-1);
        phone.removeMessage(in.getId());
        assertNull(phone.getMessage(in.getId()));
        // Only the sent message remains in the conversation.
        assertEquals(1, phone.getAllMessages(account, other).size());
    }
}
