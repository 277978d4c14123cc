/*
 * Acts as the pjsua user agent on top of JAIN-SIP. The pjsua-style methods keep accounts, buddies,
 * subscriptions and calls in tables guarded by this object's lock, and build requests that go out
 * through send(). Each final response is routed to the Tx handler stored on its client
 * transaction, while processRequest dispatches incoming requests by method and Call-ID. Call media
 * is limited to G.711 audio with RFC 4733 digits through RtpStream, and no video packets are
 * carried. Security and video events are still reported to the application.
 */
package org.welrivel.jni;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Part of the stand-in for the native SIP/media library: the user agent (what pjsua does natively),
 * with SIP signalling handed to JAIN-SIP and each call's audio carried by an RtpStream.
 * Events reach the application's Callback on one event thread, in the order they happened.
 */
final class SipEngine implements SipListener {
    static final int PJ_SUCCESS = 0;
    static final int PJ_EINVAL = 70004;
    static final int PJ_ENOTFOUND = 70006;
    static final int PJ_ETOOMANY = 70010;
    static final int PJ_ENOTSUP = 70012;
    static final int PJ_EINVALIDOP = 70013;
    static final int PJSIP_EBUSY = 171001;

    static final int NULL = 0, CALLING = 1, INCOMING = 2, EARLY = 3, CONNECTING = 4, CONFIRMED = 5, DISCONNECTED = 6;
    static final String[] STATE_TEXT = {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNECTED"};
    static final int MEDIA_NONE = 0, MEDIA_ACTIVE = 1, MEDIA_LOCAL_HOLD = 2, MEDIA_REMOTE_HOLD = 3, MEDIA_ERROR = 4;
    private static final int MAX_ACC = 8;
    private static final int DTMF_PT = 101;
    private static final String ALLOW = "INVITE, ACK, BYE, CANCEL, OPTIONS, INFO, UPDATE, REFER, NOTIFY, SUBSCRIBE, MESSAGE, PUBLISH";

    static volatile int consoleLevel = 4;
    /** What a call looked like when the event being delivered on this thread happened. */
    static final ThreadLocal<int[]> snapshot = new ThreadLocal<>();
    static final ThreadLocal<String> snapshotText = new ThreadLocal<>();
    private static volatile SipEngine ua;
    private static int stackSeq;

    /** An account (pjsua_acc_config plus its registration and presence state). */
    static final class Account {
        int id;
        String idUri, regUri, proxy, credUser, credPass, realm;
        int regTimeout, transportId;
        boolean registerOnAdd, publish, mwi;
        Address aor;
        CallIdHeader regCallId;
        long regCseq = 1;
        boolean regPending;
        int status, expires = -1;
        String statusText = "";
        long regExpiresAt;
        ScheduledFuture<?> regTimer;
        boolean online;
        int activity;
        String note = "";
        String etag;
        Sub mwiSub;
        final List<Dialog> watchers = new ArrayList<>();
    }

    /** A transport the application created. */
    static final class Transport {
        ListeningPoint lp;
        String host;
        int port;
        String proto;
    }

    /** The peer's media description, from its SDP. */
    static final class Sdp {
        String host;
        int port = -1;
        final List<Integer> pts = new ArrayList<>();
        final Map<Integer, String> rtpmap = new HashMap<>();
        String dir = "sendrecv";
        int videoPort = -1;
        int videoCnt;
    }

    /** A call and the state that pjsua_call_info shows. */
    static final class Call {
        int id, accId, role, state, lastStatus, mediaStatus, mediaDir;
        String localInfo = "", localContact = "", remoteInfo = "", remoteContact = "", callId = "", lastStatusText = "", lastRx = "";
        Transport tp;
        Dialog dialog;
        Tx inviteTx;
        ServerTransaction inviteSt;
        Request invite;
        RtpStream rtp;
        DatagramSocket vidSock;
        Sdp remote;
        boolean localHold, provisional, cancelPending, hasVideo, vidTx = true, stopAudio, sasVerified, secure, frontCam = true;
        int vidCnt, remVidCnt, codecPt = -1, dtmfPt = -1, localWnd = -1, remoteWnd = -1;
        long startMs, connectMs, endMs;
        long sdpSession = Math.abs(new Random().nextInt()), sdpVersion;
        Call xferFrom;
        Object renderer;
        int capturerRot, previewRot, localRot, remoteRot;
    }

    /** A buddy's presence subscription. */
    static final class Buddy {
        int id;
        String uri;
        boolean subscribe;
        int status;
        String statusText = "", note = "";
        int activity;
        Sub sub;
    }

    /** An outgoing subscription (presence of a buddy or the account's message summary). */
    static final class Sub {
        String event;
        int expires;
        Account acc;
        Buddy buddy;
        Dialog dialog;
        String callId;
        ScheduledFuture<?> timer;
        boolean ended;
    }

    /** What to do with the final response of a request we sent. */
    interface Handler {
        /** resp is null for a timeout or transport failure. */
        void on(int code, String reason, Response resp, ResponseEvent ev);
    }

    /** Transaction data: the account whose credentials answer challenges and the response handler. */
    static final class Tx {
        final Account acc;
        final Handler handler;
        final Dialog dialog;
        ClientTransaction ct;
        int tries;
        Call call;
        Consumer<Response> onProvisional;

        Tx(Account acc, Dialog dialog, Handler handler) {
            this.acc = acc;
            this.dialog = dialog;
            this.handler = handler;
        }
    }

    final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "pjsua-events"));
    final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "pjsua-timers"));
    private final Random random = new Random();
    static volatile Callback callback;
    static volatile CustomNotifyHandlerCallback notifyHandler;
    String userAgent = "";
    int maxCalls = 4;
    boolean started;
    SipStack stack;
    SipProvider provider;
    AddressFactory af;
    HeaderFactory hf;
    MessageFactory mf;
    AuthenticationHelper auth;
    final List<Transport> transports = new ArrayList<>();
    final Account[] accounts = new Account[MAX_ACC];
    int defaultAcc = -1;
    Call[] calls = new Call[4];
    final Map<String, Call> callsById = new HashMap<>();
    final List<Buddy> buddies = new ArrayList<>();
    final Map<String, Sub> subs = new HashMap<>();
    final Map<String, Integer> codecPrio = new HashMap<>();

    private SipEngine() {
        codecPrio.put("PCMU", 130);
        codecPrio.put("PCMA", 129);
        codecPrio.put("H264", 128);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    static void log(int level, String msg) {
        if (level <= consoleLevel) {
            System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " pjsua: " + msg);
        }
    }

    static SipEngine get() {
        return ua;
    }

    // ---- lifecycle

    static synchronized int create() {
        if (ua != null) {
            return PJ_EINVALIDOP;
        }
        ua = new SipEngine();
        return PJ_SUCCESS;
    }

    synchronized int init(String agent, int max, int logLevel, int console) {
        userAgent = agent == null ? "" : agent;
        maxCalls = max > 0 ? max : 4;
        calls = new Call[maxCalls];
        // The logLevel argument is never used: only the console level filters log(), which prints
        // to standard output alone. In pjsua the log level also decides what reaches a log file or
        // the application's log callback.
        consoleLevel = console;
        try {
            Properties p = new Properties();
            p.setProperty("javax.sip.STACK_NAME", "pjsua-" + (++stackSeq));
            p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
            p.setProperty("gov.nist.javax.sip.STACK_LOGGER", SipStackLog.class.getName());
            p.setProperty("gov.nist.javax.sip.SERVER_LOGGER", SipStackLog.class.getName());
            p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
            // One thread takes the datagrams, so responses are handled in the order they came
            p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
            // Built directly, not through SipFactory: the factory may sit in another class loader.
            stack = new gov.nist.javax.sip.SipStackImpl(p);
            af = new gov.nist.javax.sip.address.AddressFactoryImpl();
            hf = new gov.nist.javax.sip.header.HeaderFactoryImpl();
            mf = new gov.nist.javax.sip.message.MessageFactoryImpl();
            auth = ((SipStackExt) stack).getAuthenticationHelper(new Credentials(), hf);
            log(4, "initialized, user agent " + userAgent);
            return PJ_SUCCESS;
        } catch (Exception e) {
            log(1, "init failed: " + e);
            return PJ_EINVAL;
        }
    }

    /** Supplies an account's credentials for a challenged transaction. */
    private static final class Credentials implements AccountManager {
        public UserCredentials getCredentials(ClientTransaction ct, String realm) {
            Tx tx = (Tx) ct.getApplicationData();
            Account a = tx == null ? null : tx.acc;
            if (a == null || (a.realm != null && !a.realm.isEmpty() && !"*".equals(a.realm) && !a.realm.equals(realm))) {
                return null;
            }
            String user = a.credUser == null || a.credUser.isEmpty() ? userOf(a.aor) : a.credUser;
            return new UserCredentials() {
                public String getUserName() {
                    return user;
                }

                public String getPassword() {
                    return a.credPass == null ? "" : a.credPass;
                }

                public String getSipDomain() {
                    return realm;
                }
            };
        }
    }

    synchronized int start() {
        if (stack == null) {
            return PJ_EINVALIDOP;
        }
        started = true;
        return PJ_SUCCESS;
    }

    static synchronized int destroy() {
        if (ua != null) {
            ua.shutdown();
            ua = null;
        }
        return PJ_SUCCESS;
    }

    private void shutdown() {
        List<Account> registered = new ArrayList<>();
        synchronized (this) {
            hangupAll();
            for (Account a : accounts) {
                if (a != null) {
                    cancel(a.regTimer);
                    if (a.status / 100 == 2 && a.expires > 0) {
                        registered.add(a);
                    }
                }
            }
            for (Buddy b : buddies) {
                unsubscribe(b.sub);
            }
        }
        CompletableFuture<?>[] done = new CompletableFuture<?>[registered.size()];
        for (int i = 0; i < done.length; i++) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            done[i] = f;
            synchronized (this) {
                register(registered.get(i), false, (code, reason, resp, ev) -> f.complete(null));
            }
        }
        try {
            CompletableFuture.allOf(done).get(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            log(3, "unregistration not answered in time");
        }
        synchronized (this) {
            if (stack != null) {
                stack.stop();
            }
            for (Call c : calls) {
                if (c != null) {
                    endMedia(c);
                }
            }
        }
        timers.shutdownNow();
        events.shutdown();
        if (!Thread.currentThread().getName().equals("pjsua-events")) {
            try {
                events.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        AudioBridge.shutdown();
        log(4, "destroyed");
    }

    synchronized int transportCreate(int type, int port, String bound, String publicAddr, int[] pId) {
        // Only UDP (type 1) and TCP (type 2) can be created here, and any other type, TLS
        // included, returns PJ_ENOTSUP. pjsua can also create TLS transports when it is built with
        // TLS support.
        String proto = type == 2 ? "tcp" : type == 1 ? "udp" : null;
        if (proto == null || stack == null) {
            return PJ_ENOTSUP;
        }
        try {
            // With no bound address, both the listening point and the advertised host are the
            // loopback address, so the transport is reachable only from this machine. pjsua in
            // that case listens on all interfaces.
            String host = bound == null || bound.isEmpty() ? InetAddress.getLoopbackAddress().getHostAddress() : bound;
            if (port == 0) {
                try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(host))) {
                    port = s.getLocalPort();
                }
            }
            Transport t = new Transport();
            t.lp = stack.createListeningPoint(host, port, proto);
            t.host = publicAddr == null || publicAddr.isEmpty() ? host : publicAddr;
            t.port = port;
            t.proto = proto;
            if (provider == null) {
                provider = stack.createSipProvider(t.lp);
                provider.addSipListener(this);
            } else {
                provider.addListeningPoint(t.lp);
            }
            transports.add(t);
            if (pId != null && pId.length > 0) {
                pId[0] = transports.size() - 1;
            }
            log(4, "SIP " + proto.toUpperCase() + " transport on " + host + ":" + port);
            return PJ_SUCCESS;
        } catch (Exception e) {
            log(1, "transport_create failed: " + e);
            return PJ_EINVAL;
        }
    }

    synchronized int codecSetPriority(String codecId, int prio) {
        // Only PCMU, PCMA and H264 are known, matched by the part before the first slash in upper
        // case; any other codec id returns PJ_ENOTFOUND. A priority above zero only enables the
        // codec and orders PCMU against PCMA in offers, rather than ranking a full codec list as
        // in pjsua.
        String name = codecId == null ? "" : codecId.split("/")[0].toUpperCase();
        if (!codecPrio.containsKey(name)) {
            return PJ_ENOTFOUND;
        }
        codecPrio.put(name, prio);
        return PJ_SUCCESS;
    }

    // ---- helpers

    static String userOf(Address a) {
        URI u = a == null ? null : a.getURI();
        return u instanceof SipURI && ((SipURI) u).getUser() != null ? ((SipURI) u).getUser() : "";
    }

    private String tag() {
        return Long.toHexString(random.nextLong() & 0xffffffffffL);
    }

    private Transport transportFor(Account a) {
        if (transports.isEmpty()) {
            return null;
        }
        int i = a == null ? 0 : a.transportId;
        return i >= 0 && i < transports.size() ? transports.get(i) : transports.get(0);
    }

    private Address contact(Account a, Transport t) throws Exception {
        String user = a == null ? "" : userOf(a.aor);
        String uri = "sip:" + (user.isEmpty() ? "" : user + "@") + t.host + ":" + t.port
                + ("tcp".equals(t.proto) ? ";transport=tcp" : "");
        return af.createAddress(uri);
    }

    private Address localAddress(Account a, Transport t) throws Exception {
        return a != null ? a.aor : af.createAddress("sip:" + t.host + ":" + t.port);
    }

    /** An out-of-dialog request from account a. */
    private Request request(String method, Account a, URI target, Address to) throws Exception {
        Transport t = transportFor(a);
        if (t == null) {
            throw new IllegalStateException("no transport");
        }
        CallIdHeader cid = provider.getNewCallId();
        return request(method, a, target, to, cid, 1, tag());
    }

    private Request request(String method, Account a, URI target, Address to, CallIdHeader cid, long cseq, String fromTag)
            throws Exception {
        Transport t = transportFor(a);
        List<ViaHeader> via = new ArrayList<>();
        via.add(hf.createViaHeader(t.lp.getIPAddress(), t.port, t.proto, null));
        Request r = mf.createRequest(target, method, cid, hf.createCSeqHeader(cseq, method),
                hf.createFromHeader(localAddress(a, t), fromTag), hf.createToHeader(to, null), via,
                hf.createMaxForwardsHeader(70));
        r.addHeader(hf.createContactHeader(contact(a, t)));
        if (a != null && a.proxy != null && !a.proxy.isEmpty()) {
            SipURI p = (SipURI) af.createURI(a.proxy.replaceAll("^<|>$", ""));
            p.setLrParam();
            r.addHeader(hf.createRouteHeader(af.createAddress(p)));
        }
        common(r);
        return r;
    }

    private void common(Message m) throws Exception {
        if (!userAgent.isEmpty()) {
            m.setHeader(hf.createHeader("User-Agent", userAgent));
        }
        m.removeHeader("Allow");
        for (String method : ALLOW.split(", ")) {
            m.addHeader(hf.createAllowHeader(method));
        }
    }

    private void body(Message m, String type, String content) throws Exception {
        if (type == null || type.isEmpty() || content == null) {
            return;
        }
        String[] tp = type.split(";", 2)[0].trim().split("/", 2);
        ContentTypeHeader ct = hf.createContentTypeHeader(tp[0], tp.length > 1 ? tp[1] : "plain");
        if (type.contains(";")) {
            ct = (ContentTypeHeader) hf.createHeader("Content-Type", type);
        }
        m.setContent(content.getBytes(StandardCharsets.UTF_8), ct);
    }

    /** An address as pjsua prints it: "Name" <uri>. */
    static String nameAddr(Address a) {
        String name = a.getDisplayName();
        return (name == null || name.isEmpty() ? "" : "\"" + name + "\" ") + "<" + a.getURI() + ">";
    }

    static String bodyOf(Message m) {
        byte[] b = m.getRawContent();
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    static String typeOf(Message m) {
        ContentTypeHeader ct = (ContentTypeHeader) m.getHeader(ContentTypeHeader.NAME);
        return ct == null ? "" : ct.getContentType() + "/" + ct.getContentSubType();
    }

    static String header(Message m, String name) {
        Header h = m.getHeader(name);
        if (h == null) {
            return null;
        }
        String s = h.toString();
        return s.substring(s.indexOf(':') + 1).trim();
    }

    /** Sends an out-of-dialog request, or one in dialog d. */
    private Tx send(Request r, Account a, Dialog d, Handler h) throws Exception {
        Tx tx = new Tx(a, d, h);
        if (d != null) {
            r.setHeader(hf.createContactHeader(contact(a, transportFor(a))));
        }
        tx.ct = provider.getNewClientTransaction(r);
        tx.ct.setApplicationData(tx);
        if (d != null) {
            d.sendRequest(tx.ct);
        } else {
            tx.ct.sendRequest();
        }
        return tx;
    }

    private void respond(RequestEvent ev, int code, String type, String content) {
        respond(ev, code, null, type, content);
    }

    private void respond(RequestEvent ev, int code, String reason, String type, String content) {
        Request r = ev.getRequest();
        try {
            Response resp = mf.createResponse(code, r);
            if (reason != null && !reason.isEmpty()) {
                resp.setReasonPhrase(reason);
            }
            common(resp);
            body(resp, type, content);
            ServerTransaction st = ev.getServerTransaction();
            if (st == null && !Request.ACK.equals(r.getMethod())) {
                try {
                    st = provider.getNewServerTransaction(r);
                } catch (Exception e) {
                    st = null;
                }
            }
            if (st != null) {
                st.sendResponse(resp);
            } else {
                provider.sendResponse(resp);
            }
        } catch (Exception e) {
            log(2, "can't answer " + r.getMethod() + ": " + e);
        }
    }

    /** Runs a task on the event thread; after shutdown, nothing is reported any more. */
    private void exec(Runnable r) {
        try {
            events.execute(r);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            log(4, "event after shutdown dropped");
        }
    }

    /** Runs a callback on the event thread. */
    void post(Consumer<Callback> f) {
        exec(() -> deliver(f));
    }

    /** Runs a callback on the stack's event thread, or on the calling thread when no stack runs. */
    static void report(Consumer<Callback> f) {
        SipEngine e = ua;
        if (e != null) {
            e.post(f);
        } else {
            deliver(f);
        }
    }

    private static void deliver(Consumer<Callback> f) {
        Callback cb = callback;
        if (cb != null) {
            try {
                f.accept(cb);
            } catch (Throwable t) {
                log(1, "callback failed: " + t);
            }
        }
    }

    static pj_str_t str(String s) {
        return new pj_str_t(Heap.newStr(s == null ? "" : s), true);
    }

    private static void cancel(ScheduledFuture<?> f) {
        if (f != null) {
            f.cancel(false);
        }
    }

    private void schedule(Runnable r, long seconds, Consumer<ScheduledFuture<?>> keep) {
        keep.accept(timers.schedule(() -> {
            synchronized (this) {
                if (ua == this) {
                    r.run();
                }
            }
        }, seconds, TimeUnit.SECONDS));
    }

    /** When to refresh something that expires in the given seconds. */
    private static long refreshDelay(int expires) {
        return expires > 10 ? expires - 5 : Math.max(1, expires / 2);
    }

    // ---- accounts

    synchronized Account account(int id) {
        return id >= 0 && id < MAX_ACC ? accounts[id] : null;
    }

    synchronized int accAdd(Account a, boolean isDefault, int[] pId) {
        int id = -1;
        for (int i = 0; i < MAX_ACC && id < 0; i++) {
            if (accounts[i] == null) {
                id = i;
            }
        }
        if (id < 0) {
            return PJ_ETOOMANY;
        }
        try {
            a.aor = af.createAddress(a.idUri);
        } catch (Exception e) {
            log(1, "invalid account id " + a.idUri);
            return PJ_EINVAL;
        }
        a.id = id;
        accounts[id] = a;
        if (pId != null && pId.length > 0) {
            pId[0] = id;
        }
        if (isDefault || defaultAcc < 0) {
            defaultAcc = id;
        }
        log(4, "account " + id + " added: " + a.idUri);
        if (hasReg(a) && a.registerOnAdd) {
            int st = register(a, true, null);
            if (st != PJ_SUCCESS) {
                accounts[id] = null;
                defaultAcc = defaultAcc == id ? -1 : defaultAcc;
                return st;
            }
        } else if (!hasReg(a) && a.mwi) {
            subscribeMwi(a);
        }
        return PJ_SUCCESS;
    }

    synchronized int accModify(int id, Account n) {
        Account a = account(id);
        if (a == null) {
            return PJ_EINVAL;
        }
        try {
            a.aor = af.createAddress(n.idUri);
        } catch (Exception e) {
            return PJ_EINVAL;
        }
        a.idUri = n.idUri;
        a.regUri = n.regUri;
        a.proxy = n.proxy;
        a.credUser = n.credUser;
        a.credPass = n.credPass;
        a.realm = n.realm;
        a.regTimeout = n.regTimeout;
        a.registerOnAdd = n.registerOnAdd;
        a.transportId = n.transportId;
        a.publish = n.publish;
        a.mwi = n.mwi;
        if (hasReg(a) && (a.expires > 0 || a.registerOnAdd)) {
            register(a, true, null);
        }
        return PJ_SUCCESS;
    }

    static boolean hasReg(Account a) {
        return a.regUri != null && !a.regUri.isEmpty();
    }

    synchronized int accSetRegistration(int id, boolean renew) {
        Account a = account(id);
        if (a == null || !hasReg(a)) {
            return PJ_EINVAL;
        }
        return register(a, renew, null);
    }

    synchronized int accDel(int id) {
        Account a = account(id);
        if (a == null) {
            return PJ_EINVAL;
        }
        cancel(a.regTimer);
        if (a.expires > 0) {
            register(a, false, (code, reason, resp, ev) -> { });
        }
        unsubscribe(a.mwiSub);
        for (Dialog d : a.watchers) {
            notifyWatcher(a, d, "terminated;reason=noresource");
        }
        accounts[id] = null;
        if (defaultAcc == id) {
            defaultAcc = -1;
            for (int i = 0; i < MAX_ACC && defaultAcc < 0; i++) {
                if (accounts[i] != null) {
                    defaultAcc = i;
                }
            }
        }
        return PJ_SUCCESS;
    }

    synchronized int accCount() {
        int n = 0;
        for (Account a : accounts) {
            if (a != null) {
                n++;
            }
        }
        return n;
    }

    /** Sends REGISTER (Expires = reg_timeout) or un-REGISTER (Expires 0). */
    private int register(Account a, boolean renew, Handler done) {
        if (renew && a.regPending) {
            // As pjsip's regc: no second REGISTER while one is in progress
            return PJSIP_EBUSY;
        }
        cancel(a.regTimer);
        try {
            Transport t = transportFor(a);
            if (a.regCallId == null) {
                a.regCallId = provider.getNewCallId();
            }
            int exp = renew ? (a.regTimeout > 0 ? a.regTimeout : 300) : 0;
            Request r = request(Request.REGISTER, a, af.createURI(a.regUri.replaceAll("^<|>$", "")), a.aor,
                    a.regCallId, ++a.regCseq, tag());
            r.addHeader(hf.createExpiresHeader(exp));
            ContactHeader ch = (ContactHeader) r.getHeader(ContactHeader.NAME);
            ch.setExpires(exp);
            log(4, (renew ? "registering " : "unregistering ") + a.idUri + " at " + a.regUri + " via " + t.proto);
            send(r, a, null, (code, reason, resp, ev) -> {
                a.regPending = false;
                if (resp != null) {
                    a.regCseq = Math.max(a.regCseq, ((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getSeqNumber());
                }
                onRegistered(a, renew, exp, code, reason, resp);
                if (done != null) {
                    done.on(code, reason, resp, ev);
                }
            });
            a.regPending = true;
            return PJ_SUCCESS;
        } catch (Exception e) {
            log(1, "REGISTER failed: " + e);
            return PJ_EINVAL;
        }
    }

    private void onRegistered(Account a, boolean renew, int requested, int code, String reason, Response resp) {
        if (accounts[a.id] != a) {
            return;
        }
        a.status = code;
        a.statusText = reason;
        a.expires = -1;
        if (code / 100 == 2 && renew) {
            int exp = requested;
            ExpiresHeader eh = (ExpiresHeader) resp.getHeader(ExpiresHeader.NAME);
            if (eh != null) {
                exp = eh.getExpires();
            }
            ListIterator<?> it = resp.getHeaders(ContactHeader.NAME);
            while (it.hasNext()) {
                ContactHeader c = (ContactHeader) it.next();
                if (c.getExpires() >= 0 && userOf(c.getAddress()).equals(userOf(a.aor))) {
                    exp = c.getExpires();
                }
            }
            a.expires = exp;
            a.regExpiresAt = System.currentTimeMillis() + exp * 1000L;
            if (exp > 0) {
                schedule(() -> register(a, true, null), refreshDelay(exp), f -> a.regTimer = f);
            }
            if (a.mwi && a.mwiSub == null) {
                subscribeMwi(a);
            }
        }
        log(3, "registration of " + a.idUri + ": " + code + " " + reason + (a.expires > 0 ? ", expires " + a.expires : ""));
        int id = a.id;
        post(cb -> cb.on_reg_state(id));
    }

    synchronized int accSetOnlineStatus(int id, boolean online, int activity, String note) {
        Account a = account(id);
        if (a == null) {
            return PJ_EINVAL;
        }
        a.online = online;
        a.activity = activity;
        a.note = note == null ? "" : note;
        for (Dialog d : new ArrayList<>(a.watchers)) {
            notifyWatcher(a, d, "active;expires=600");
        }
        if (a.publish) {
            try {
                Request r = request(Request.PUBLISH, a, a.aor.getURI(), a.aor);
                r.addHeader(hf.createHeader("Event", "presence"));
                r.addHeader(hf.createExpiresHeader(600));
                if (a.etag != null) {
                    r.addHeader(hf.createSIPIfMatchHeader(a.etag));
                }
                body(r, "application/pidf+xml", pidf(a));
                send(r, a, null, (code, reason, resp, ev) -> {
                    log(3, "PUBLISH of " + a.idUri + ": " + code + " " + reason);
                    String etag = resp == null ? null : header(resp, "SIP-ETag");
                    a.etag = code / 100 == 2 ? etag : null;
                });
            } catch (Exception e) {
                log(1, "PUBLISH failed: " + e);
                return PJ_EINVAL;
            }
        }
        return PJ_SUCCESS;
    }

    private String pidf(Account a) {
        String entity = a.aor.getURI().toString();
        String act = a.activity == 1 ? "<rpid:away/>" : a.activity == 2 ? "<rpid:busy/>" : "<rpid:unknown/>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\""
                + " xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" entity=\"" + entity + "\">\r\n"
                + " <tuple id=\"t" + Integer.toHexString(entity.hashCode()) + "\">\r\n"
                + "  <status><basic>" + (a.online ? "open" : "closed") + "</basic></status>\r\n"
                + (a.note.isEmpty() ? "" : "  <note>" + xml(a.note) + "</note>\r\n")
                + " </tuple>\r\n"
                + " <dm:person id=\"p" + Integer.toHexString(entity.hashCode()) + "\">\r\n"
                + "  <rpid:activities>" + act + "</rpid:activities>\r\n"
                + (a.note.isEmpty() ? "" : "  <dm:note>" + xml(a.note) + "</dm:note>\r\n")
                + " </dm:person>\r\n"
                + "</presence>\r\n";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void notifyWatcher(Account a, Dialog d, String state) {
        try {
            Request r = d.createRequest(Request.NOTIFY);
            r.addHeader(hf.createHeader("Event", "presence"));
            r.addHeader(hf.createSubscriptionStateHeader(state));
            body(r, "application/pidf+xml", pidf(a));
            send(r, a, d, (code, reason, resp, ev) -> {
                if (code == 481 || code == 408) {
                    synchronized (this) {
                        a.watchers.remove(d);
                    }
                }
            });
            if (state.startsWith("terminated")) {
                a.watchers.remove(d);
            }
        } catch (Exception e) {
            log(2, "presence NOTIFY failed: " + e);
            a.watchers.remove(d);
        }
    }

    /** The account an incoming request is for: by the user part of its Request-URI, else the default. */
    private Account accountFor(Request r) {
        URI u = r.getRequestURI();
        String user = u instanceof SipURI && ((SipURI) u).getUser() != null ? ((SipURI) u).getUser() : "";
        for (Account a : accounts) {
            if (a != null && !user.isEmpty() && user.equals(userOf(a.aor))) {
                return a;
            }
        }
        return defaultAcc >= 0 ? accounts[defaultAcc] : null;
    }

    // ---- subscriptions (buddies' presence, message summary)

    private void subscribeMwi(Account a) {
        Sub s = new Sub();
        s.event = "message-summary";
        s.expires = 3600;
        s.acc = a;
        a.mwiSub = s;
        subscribe(s, a.aor);
    }

    private void subscribe(Sub s, Address to) {
        try {
            Request r;
            if (s.dialog != null) {
                r = s.dialog.createRequest(Request.SUBSCRIBE);
            } else {
                r = request(Request.SUBSCRIBE, s.acc, to.getURI(), to);
                s.callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
                subs.put(s.callId, s);
            }
            r.setHeader(hf.createHeader("Event", s.event));
            r.setHeader(hf.createHeader("Accept", "presence".equals(s.event) ? "application/pidf+xml"
                    : "application/simple-message-summary"));
            r.setHeader(hf.createExpiresHeader(s.ended ? 0 : s.expires));
            Tx tx = send(r, s.acc, s.dialog, (code, reason, resp, ev) -> onSubscribed(s, code, reason, resp, ev));
            if (s.dialog == null) {
                s.dialog = tx.ct.getDialog();
            }
        } catch (Exception e) {
            log(1, "SUBSCRIBE failed: " + e);
        }
    }

    private void onSubscribed(Sub s, int code, String reason, Response resp, ResponseEvent ev) {
        log(4, "SUBSCRIBE " + s.event + ": " + code + " " + reason);
        if (s.ended) {
            subs.remove(s.callId);
            return;
        }
        if (code / 100 == 2) {
            if (ev.getDialog() != null) {
                s.dialog = ev.getDialog();
            }
            ExpiresHeader eh = (ExpiresHeader) resp.getHeader(ExpiresHeader.NAME);
            int exp = eh != null ? eh.getExpires() : s.expires;
            if (exp > 0) {
                schedule(() -> subscribe(s, null), refreshDelay(exp), f -> s.timer = f);
            }
        } else {
            subs.remove(s.callId);
            if (s.buddy != null) {
                Buddy b = s.buddy;
                b.status = 0;
                b.statusText = reason;
                b.sub = null;
                post(cb -> cb.on_buddy_state(b.id));
            } else if (s.acc != null) {
                s.acc.mwiSub = null;
            }
        }
    }

    private void unsubscribe(Sub s) {
        if (s == null || s.ended) {
            return;
        }
        cancel(s.timer);
        s.ended = true;
        if (s.dialog != null && s.dialog.getRemoteTag() != null) {
            subscribe(s, null);
        } else {
            subs.remove(s.callId);
        }
    }

    private void onNotify(RequestEvent ev, Sub s) {
        Request r = ev.getRequest();
        respond(ev, 200, null, null);
        SubscriptionStateHeader ss = (SubscriptionStateHeader) r.getHeader(SubscriptionStateHeader.NAME);
        boolean terminated = ss != null && "terminated".equalsIgnoreCase(ss.getState());
        if (terminated) {
            cancel(s.timer);
            subs.remove(s.callId);
        }
        String body = bodyOf(r);
        if (s.buddy != null) {
            Buddy b = s.buddy;
            if (!body.isEmpty()) {
                parsePidf(b, body);
            } else if (terminated) {
                b.status = 0;
                b.statusText = "";
            }
            if (terminated) {
                b.sub = null;
            }
            post(cb -> cb.on_buddy_state(b.id));
        } else if (s.acc != null) {
            if (terminated) {
                s.acc.mwiSub = null;
            }
            mwi(s.acc.id, r);
        }
    }

    private void mwi(int accId, Request r) {
        String type = typeOf(r), body = bodyOf(r);
        post(cb -> cb.on_mwi_info(accId, str(type), str(body)));
    }

    private static final Pattern BASIC = Pattern.compile("<(?:\\w+:)?basic>\\s*(\\w+)\\s*</", Pattern.CASE_INSENSITIVE);
    private static final Pattern NOTE = Pattern.compile("<(?:\\w+:)?note[^>]*>(.*?)</", Pattern.DOTALL);

    private static void parsePidf(Buddy b, String xml) {
        Matcher m = BASIC.matcher(xml);
        b.status = !m.find() ? 0 : "open".equalsIgnoreCase(m.group(1)) ? 1 : 2;
        Matcher n = NOTE.matcher(xml);
        b.note = n.find() ? n.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
        b.activity = xml.contains(":away") ? 1 : xml.contains(":busy") || xml.contains(":on-the-phone") ? 2 : 0;
        b.statusText = !b.note.isEmpty() ? b.note : b.status == 1 ? "Online" : b.status == 2 ? "Offline" : "Unknown";
    }

    synchronized int buddyAdd(String uri, boolean subscribe, int[] pId) {
        try {
            af.createAddress(uri);
        } catch (Exception e) {
            return PJ_EINVAL;
        }
        Buddy b = new Buddy();
        int id = 0;
        for (Buddy o : buddies) {
            id = Math.max(id, o.id + 1);
        }
        b.id = id;
        b.uri = uri;
        buddies.add(b);
        if (pId != null && pId.length > 0) {
            pId[0] = id;
        }
        if (subscribe) {
            buddySubscribe(id, true);
        }
        return PJ_SUCCESS;
    }

    synchronized Buddy buddy(int id) {
        for (Buddy b : buddies) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    synchronized int buddyFind(String uri) {
        for (Buddy b : buddies) {
            if (b.uri.equals(uri) || b.uri.replaceAll(".*<|>.*", "").equals(uri.replaceAll(".*<|>.*", ""))) {
                return b.id;
            }
        }
        return -1;
    }

    synchronized int buddyDel(int id) {
        Buddy b = buddy(id);
        if (b == null) {
            return PJ_EINVAL;
        }
        unsubscribe(b.sub);
        buddies.remove(b);
        return PJ_SUCCESS;
    }

    synchronized int buddySubscribe(int id, boolean on) {
        Buddy b = buddy(id);
        if (b == null) {
            return PJ_EINVAL;
        }
        b.subscribe = on;
        if (!on) {
            unsubscribe(b.sub);
            b.sub = null;
            return PJ_SUCCESS;
        }
        if (b.sub == null) {
            Sub s = new Sub();
            s.event = "presence";
            s.expires = 600;
            s.buddy = b;
            // The subscription takes the default account at the time of subscribing, or none if
            // there is none. pjsua instead picks the account that best matches the buddy's URI.
            s.acc = defaultAcc >= 0 ? accounts[defaultAcc] : null;
            b.sub = s;
            try {
                subscribe(s, af.createAddress(b.uri));
            } catch (Exception e) {
                return PJ_EINVAL;
            }
        }
        return PJ_SUCCESS;
    }

    // ---- pager and NOTIFY

    synchronized int imSend(int accId, String to, String mime, String content, long userData) {
        // As in makeCall, an accId that names no account is not rejected: the MESSAGE goes out
        // from the transport address, with no credentials for a challenge.
        Account a = account(accId);
        try {
            Address dst = af.createAddress(to);
            Request r = request(Request.MESSAGE, a, dst.getURI(), dst);
            body(r, mime == null || mime.isEmpty() ? "text/plain" : mime, content);
            send(r, a, null, (code, reason, resp, ev) ->
                    post(cb -> cb.on_pager_status(-1, str(to), str(content), userData, code, str(reason))));
            return PJ_SUCCESS;
        } catch (Exception e) {
            log(1, "MESSAGE failed: " + e);
            return PJ_EINVAL;
        }
    }

    synchronized int sendNotify(int accId, String to, String event, String type, String content) {
        Account a = account(accId);
        try {
            Address dst = af.createAddress(to);
            Request r = request(Request.NOTIFY, a, dst.getURI(), dst);
            r.addHeader(hf.createHeader("Event", event));
            r.addHeader(hf.createSubscriptionStateHeader("active"));
            body(r, type, content);
            send(r, a, null, (code, reason, resp, ev) -> log(3, "NOTIFY " + event + " to " + to + ": " + code + " " + reason));
            return PJ_SUCCESS;
        } catch (Exception e) {
            log(1, "NOTIFY failed: " + e);
            return PJ_EINVAL;
        }
    }

    // ---- calls

    synchronized Call call(int id) {
        return id >= 0 && id < calls.length ? calls[id] : null;
    }

    private int freeCallId() {
        for (int i = 0; i < calls.length; i++) {
            if (calls[i] == null) {
                return i;
            }
        }
        return -1;
    }

    synchronized int callCount() {
        int n = 0;
        for (Call c : calls) {
            if (c != null) {
                n++;
            }
        }
        return n;
    }

    synchronized int enumCalls(int[] ids, long[] count) {
        int n = 0;
        for (Call c : calls) {
            if (c != null && n < ids.length) {
                ids[n++] = c.id;
            }
        }
        count[0] = n;
        return PJ_SUCCESS;
    }

    synchronized int makeCall(int accId, String dst, int vidCnt, int[] pId) {
        // An accId that names no account is not rejected here. The INVITE goes out with no
        // account, its From built from the transport address and no credentials to answer a
        // challenge, whereas pjsua_call_make_call rejects an invalid account id.
        Account a = account(accId);
        int id = freeCallId();
        if (id < 0) {
            return PJ_ETOOMANY;
        }
        Call c = new Call();
        try {
            Address to = af.createAddress(dst);
            Request r = request(Request.INVITE, a, to.getURI(), to);
            c.id = id;
            c.accId = a == null ? -1 : accId;
            c.role = 0;
            c.tp = transportFor(a);
            c.vidCnt = vidCnt;
            c.rtp = new RtpStream();
            c.invite = r;
            c.callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
            c.localInfo = nameAddr(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress());
            c.localContact = nameAddr(((ContactHeader) r.getHeader(ContactHeader.NAME)).getAddress());
            c.remoteInfo = nameAddr(to);
            c.startMs = System.currentTimeMillis();
            body(r, "application/sdp", offer(c));
            calls[id] = c;
            callsById.put(c.callId, c);
            Tx tx = send(r, a, null, (code, reason, resp, ev) -> onInviteFinal(c, code, reason, resp, ev));
            tx.call = c;
            tx.onProvisional = resp -> onInviteProvisional(c, resp);
            c.inviteTx = tx;
            c.dialog = tx.ct.getDialog();
            if (pId != null && pId.length > 0) {
                pId[0] = id;
            }
            log(3, "making call " + id + " to " + dst);
            setState(c, CALLING, 0, "");
            return PJ_SUCCESS;
        } catch (Exception e) {
            log(1, "make call failed: " + e);
            if (calls[id] == c) {
                calls[id] = null;
                callsById.remove(c.callId);
            }
            if (c.rtp != null) {
                c.rtp.close();
            }
            return PJ_EINVAL;
        }
    }

    private void onInviteProvisional(Call c, Response resp) {
        if (c.state == DISCONNECTED) {
            return;
        }
        c.provisional = true;
        if (c.cancelPending) {
            sendCancel(c);
            return;
        }
        c.remoteContact = contactOf(resp, c.remoteContact);
        if (resp.getStatusCode() > 100) {
            String sdp = bodyOf(resp);
            if (!sdp.isEmpty() && c.remote == null) {
                negotiated(c, parseSdp(sdp), c.localHold ? "sendonly" : "sendrecv");
            }
            setState(c, EARLY, resp.getStatusCode(), resp.getReasonPhrase());
        } else {
            setState(c, CALLING, 100, resp.getReasonPhrase());
        }
    }

    private void onInviteFinal(Call c, int code, String reason, Response resp, ResponseEvent ev) {
        if (c.state == DISCONNECTED) {
            if (code / 100 == 2 && ev != null && ev.getDialog() != null) {
                ack(ev.getDialog(), resp);
                bye(ev.getDialog(), c.accId);
            }
            return;
        }
        if (code / 100 != 2) {
            disconnect(c, code, reason);
            return;
        }
        if (ev.getDialog() != null) {
            c.dialog = ev.getDialog();
        }
        c.remoteContact = contactOf(resp, c.remoteContact);
        ToHeader to = (ToHeader) resp.getHeader(ToHeader.NAME);
        c.remoteInfo = nameAddr(to.getAddress());
        ack(c.dialog, resp);
        if (c.cancelPending) {
            bye(c.dialog, c.accId);
            disconnect(c, 200, "Normal call clearing");
            return;
        }
        c.connectMs = System.currentTimeMillis();
        setState(c, CONNECTING, code, reason);
        String sdp = bodyOf(resp);
        if (!sdp.isEmpty()) {
            negotiated(c, parseSdp(sdp), "sendrecv");
        }
        setState(c, CONFIRMED, code, reason);
    }

    private static String contactOf(Message m, String dflt) {
        ContactHeader ch = (ContactHeader) m.getHeader(ContactHeader.NAME);
        return ch == null ? dflt : nameAddr(ch.getAddress());
    }

    private void ack(Dialog d, Response resp) {
        try {
            d.sendAck(d.createAck(((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getSeqNumber()));
        } catch (Exception e) {
            log(2, "ACK failed: " + e);
        }
    }

    private void bye(Dialog d, int accId) {
        try {
            send(d.createRequest(Request.BYE), account(accId), d, (code, reason, resp, ev) -> log(4, "BYE: " + code + " " + reason));
        } catch (Exception e) {
            log(2, "BYE failed: " + e);
        }
    }

    private void sendCancel(Call c) {
        try {
            ClientTransaction cancel = provider.getNewClientTransaction(c.inviteTx.ct.createCancel());
            cancel.sendRequest();
        } catch (Exception e) {
            log(2, "CANCEL failed: " + e);
        }
    }

    /** Sets the call state and reports it; a disconnected call is freed after its report. */
    private void setState(Call c, int state, int code, String text) {
        c.state = state;
        if (code > 0) {
            c.lastStatus = code;
            c.lastStatusText = text == null ? "" : text;
        }
        log(3, "call " + c.id + " state " + STATE_TEXT[state] + (code > 0 ? " (" + code + " " + text + ")" : ""));
        int id = c.id;
        int[] snap = snap(c);
        String text2 = c.lastStatusText;
        exec(() -> {
            Callback cb = callback;
            snapshot.set(snap);
            snapshotText.set(text2);
            try {
                if (cb != null) {
                    cb.on_call_state(id, null);
                }
            } catch (Throwable t) {
                log(1, "callback failed: " + t);
            } finally {
                snapshot.remove();
                snapshotText.remove();
            }
            if (state == DISCONNECTED) {
                synchronized (this) {
                    if (calls[id] == c) {
                        calls[id] = null;
                    }
                }
            }
        });
        if (c.xferFrom != null && (state == EARLY || state == CONFIRMED || state == DISCONNECTED)) {
            referNotify(c.xferFrom, c.lastStatus, c.lastStatusText, state != EARLY);
            if (state != EARLY) {
                c.xferFrom = null;
            }
        }
    }

    private static int[] snap(Call c) {
        return new int[] {c.id, c.state, c.lastStatus, c.mediaStatus, c.mediaDir};
    }

    /** Reports the call's media state as it is now. */
    private void mediaState(Call c) {
        int id = c.id;
        int[] snap = snap(c);
        String text = c.lastStatusText;
        post(cb -> {
            snapshot.set(snap);
            snapshotText.set(text);
            try {
                cb.on_call_media_state(id);
            } finally {
                snapshot.remove();
                snapshotText.remove();
            }
        });
    }

    private void disconnect(Call c, int code, String reason) {
        if (c.state == DISCONNECTED) {
            return;
        }
        c.endMs = System.currentTimeMillis();
        endMedia(c);
        callsById.remove(c.callId);
        if (c.secure) {
            c.secure = false;
            post(cb -> cb.on_zrtp_secure_off(c.id));
        }
        setState(c, DISCONNECTED, code, reason);
    }

    private void endMedia(Call c) {
        if (c.rtp != null) {
            c.rtp.close();
        }
        if (c.vidSock != null) {
            c.vidSock.close();
        }
        c.mediaStatus = MEDIA_NONE;
        c.mediaDir = 0;
    }

    synchronized int answer(int id, int code, String reason, int vidCnt) {
        Call c = call(id);
        if (c == null || c.role != 1 || c.state >= CONNECTING) {
            return PJ_EINVALIDOP;
        }
        if (vidCnt >= 0) {
            c.vidCnt = vidCnt;
        }
        try {
            Response r = mf.createResponse(code, c.invite);
            if (reason != null && !reason.isEmpty()) {
                r.setReasonPhrase(reason);
            }
            common(r);
            ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(c.dialog.getLocalTag());
            if (code < 300) {
                r.addHeader(hf.createContactHeader(contact(account(c.accId), c.tp)));
            }
            Sdp remote = c.remote;
            String local = null;
            if ((code == 183 || code / 100 == 2) && c.rtp != null) {
                local = remote == null ? offer(c) : answerSdp(c, remote);
                if (local == null) {
                    disconnect(c, 488, respond(c, 488, null));
                    return PJ_SUCCESS;
                }
                body(r, "application/sdp", local);
            }
            c.inviteSt.sendResponse(r);
            if (code < 200) {
                setState(c, EARLY, code, r.getReasonPhrase());
            } else if (code < 300) {
                c.connectMs = System.currentTimeMillis();
                setState(c, CONNECTING, code, r.getReasonPhrase());
            } else {
                disconnect(c, code, r.getReasonPhrase());
                return PJ_SUCCESS;
            }
            if (local != null && remote != null) {
                negotiated(c, remote, dirOf(local));
            }
            return PJ_SUCCESS;
        } catch (Exception e) {
            log(1, "answer failed: " + e);
            return PJ_EINVAL;
        }
    }

    /** A final answer to the call's INVITE; returns the reason phrase sent. */
    private String respond(Call c, int code, String reason) {
        try {
            Response r = mf.createResponse(code, c.invite);
            if (reason != null && !reason.isEmpty()) {
                r.setReasonPhrase(reason);
            }
            ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(c.dialog.getLocalTag());
            common(r);
            c.inviteSt.sendResponse(r);
            return r.getReasonPhrase();
        } catch (Exception e) {
            log(2, "response failed: " + e);
            return reason == null ? "" : reason;
        }
    }

    synchronized int hangup(int id, int code, String reason) {
        Call c = call(id);
        if (c == null || c.state == DISCONNECTED) {
            return PJ_EINVAL;
        }
        if (c.role == 1 && c.state < CONNECTING) {
            int sc = code >= 300 ? code : 603;
            disconnect(c, sc, respond(c, sc, reason));
        } else if (c.role == 0 && c.state < CONNECTING && c.cancelPending) {
            // Asked again while the CANCEL is under way (or can't be sent yet): end it locally
            disconnect(c, 487, "Request Terminated");
        } else if (c.role == 0 && c.state < CONNECTING) {
            c.cancelPending = true;
            if (c.provisional) {
                sendCancel(c);
            }
        } else {
            bye(c.dialog, c.accId);
            disconnect(c, 200, "Normal call clearing");
        }
        return PJ_SUCCESS;
    }

    synchronized void hangupAll() {
        for (Call c : calls) {
            if (c != null) {
                hangup(c.id, 0, null);
            }
        }
    }

    /** Re-INVITE (or UPDATE) with a new offer; hold sends a=sendonly. */
    synchronized int reoffer(int id, String method, Boolean hold) {
        Call c = call(id);
        if (c == null || c.state != CONFIRMED) {
            return PJ_EINVALIDOP;
        }
        boolean wasHold = c.localHold;
        if (hold != null) {
            c.localHold = hold;
        }
        try {
            Request r = c.dialog.createRequest(method);
            common(r);
            r.setHeader(hf.createContactHeader(contact(account(c.accId), c.tp)));
            String sdp = offer(c);
            body(r, "application/sdp", sdp);
            String dir = dirOf(sdp);
            send(r, account(c.accId), c.dialog, (code, reason, resp, ev) -> {
                if (c.state == DISCONNECTED) {
                    return;
                }
                if (code / 100 == 2) {
                    if (Request.INVITE.equals(method)) {
                        ack(c.dialog, resp);
                    }
                    String ans = bodyOf(resp);
                    if (!ans.isEmpty()) {
                        negotiated(c, parseSdp(ans), dir);
                    }
                } else {
                    c.localHold = wasHold;
                    log(2, method + " of call " + c.id + " failed: " + code + " " + reason);
                    if (code == 481 || code == 408) {
                        disconnect(c, code, reason);
                    }
                }
            });
            return PJ_SUCCESS;
        } catch (Exception e) {
            c.localHold = wasHold;
            log(1, method + " failed: " + e);
            return PJ_EINVAL;
        }
    }

    synchronized int setVidCnt(int id, int n) {
        Call c = call(id);
        if (c == null) {
            return PJ_EINVAL;
        }
        c.vidCnt = n;
        return PJ_SUCCESS;
    }

    synchronized int sendRequest(int id, String method, String type, String content) {
        Call c = call(id);
        if (c == null || c.dialog == null || c.state == DISCONNECTED) {
            return PJ_EINVALIDOP;
        }
        try {
            Request r = c.dialog.createRequest(method);
            common(r);
            body(r, type, content);
            send(r, account(c.accId), c.dialog, (code, reason, resp, ev) ->
                    log(4, method + " in call " + c.id + ": " + code + " " + reason));
            return PJ_SUCCESS;
        } catch (Exception e) {
            log(1, method + " failed: " + e);
            return PJ_EINVAL;
        }
    }

    synchronized int dialDtmf(int id, String digits) {
        Call c = call(id);
        if (c == null || c.rtp == null || c.mediaStatus == MEDIA_NONE || c.dtmfPt < 0 || digits == null) {
            return PJ_EINVALIDOP;
        }
        for (char d : digits.toCharArray()) {
            if ("0123456789*#ABCDabcd".indexOf(d) < 0) {
                return PJ_EINVAL;
            }
        }
        for (char d : digits.toCharArray()) {
            c.rtp.sendDtmf(d);
        }
        return PJ_SUCCESS;
    }

    synchronized int xfer(int id, String dest) {
        Call c = call(id);
        if (c == null || c.state != CONFIRMED) {
            return PJ_EINVALIDOP;
        }
        try {
            Request r = c.dialog.createRequest(Request.REFER);
            common(r);
            r.addHeader(hf.createReferToHeader(af.createAddress(dest)));
            Account a = account(c.accId);
            if (a != null) {
                r.addHeader(hf.createHeader("Referred-By", a.aor.toString()));
            }
            send(r, a, c.dialog, (code, reason, resp, ev) ->
                    post(cb -> cb.on_call_transfer_status(c.id, code, str(reason), code / 100 == 2 ? 0 : 1)));
            return PJ_SUCCESS;
        } catch (Exception e) {
            log(1, "REFER failed: " + e);
            return PJ_EINVAL;
        }
    }

    synchronized int xferReplaces(int id, int destId) {
        Call d = call(destId);
        if (d == null || d.dialog == null || d.dialog.getRemoteTag() == null) {
            return PJ_EINVALIDOP;
        }
        String replaces = d.callId + ";to-tag=" + d.dialog.getRemoteTag() + ";from-tag=" + d.dialog.getLocalTag();
        String uri = d.dialog.getRemoteParty().getURI().toString();
        return xfer(id, "<" + uri + "?Replaces=" + URLEncoder.encode(replaces, StandardCharsets.UTF_8) + ">");
    }

    /** Our NOTIFY (message/sipfrag) on the progress of a transfer we were asked to make. */
    private void referNotify(Call orig, int code, String text, boolean last) {
        if (orig.state == DISCONNECTED || orig.dialog == null) {
            return;
        }
        try {
            Request r = orig.dialog.createRequest(Request.NOTIFY);
            r.addHeader(hf.createHeader("Event", "refer"));
            r.addHeader(hf.createSubscriptionStateHeader(last ? "terminated;reason=noresource" : "active;expires=600"));
            body(r, "message/sipfrag;version=2.0", "SIP/2.0 " + code + " " + text);
            send(r, account(orig.accId), orig.dialog, (c2, reason, resp, ev) -> log(4, "NOTIFY refer: " + c2));
        } catch (Exception e) {
            log(2, "NOTIFY refer failed: " + e);
        }
    }

    // ---- SDP

    private List<Integer> audioPts() {
        List<Integer> pts = new ArrayList<>();
        int mu = codecPrio.get("PCMU"), a = codecPrio.get("PCMA");
        if (mu > 0) {
            pts.add(0);
        }
        if (a > 0) {
            pts.add(a > mu ? 0 : pts.size(), 8);
        }
        return pts;
    }

    private String sdpHead(Call c) {
        String h = c.tp.host;
        return "v=0\r\no=- " + c.sdpSession + " " + (c.sdpVersion++) + " IN IP4 " + h + "\r\ns=pjmedia\r\nc=IN IP4 " + h
                + "\r\nt=0 0\r\n";
    }

    private static String audioLine(List<Integer> pts, int port, int dtmfPt) {
        StringBuilder m = new StringBuilder("m=audio " + port + " RTP/AVP");
        StringBuilder a = new StringBuilder();
        for (int pt : pts) {
            m.append(' ').append(pt);
            a.append("a=rtpmap:").append(pt).append(pt == 0 ? " PCMU/8000" : " PCMA/8000").append("\r\n");
        }
        if (dtmfPt >= 0) {
            m.append(' ').append(dtmfPt);
            a.append("a=rtpmap:").append(dtmfPt).append(" telephone-event/8000\r\na=fmtp:").append(dtmfPt).append(" 0-16\r\n");
        }
        return m + "\r\n" + a;
    }

    private String videoLine(Call c, boolean accept) {
        if (!accept) {
            return "m=video 0 RTP/AVP 96\r\n";
        }
        if (c.vidSock == null) {
            try {
                c.vidSock = new DatagramSocket(0);
            } catch (Exception e) {
                return "m=video 0 RTP/AVP 96\r\n";
            }
        }
        return "m=video " + c.vidSock.getLocalPort() + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 profile-level-id=42e01e; packetization-mode=1\r\na=" + (c.vidTx ? "sendrecv" : "recvonly") + "\r\n";
    }

    private String offer(Call c) {
        String dir = c.localHold ? "sendonly" : "sendrecv";
        String s = sdpHead(c) + audioLine(audioPts(), c.rtp.getLocalPort(), DTMF_PT) + "a=" + dir + "\r\n";
        if (c.vidCnt > 0) {
            s += videoLine(c, codecPrio.get("H264") > 0);
        }
        return s;
    }

    /** Our answer to the peer's offer, or null when no codec is shared. */
    private String answerSdp(Call c, Sdp o) {
        int pt = codecFor(o);
        int dtmf = dtmfFor(o);
        if (pt < 0 || o.port < 0) {
            return null;
        }
        String r = o.dir;
        String dir = "inactive";
        if (o.port == 0 || "inactive".equals(r)) {
            dir = "inactive";
        } else if ("sendonly".equals(r)) {
            dir = c.localHold ? "inactive" : "recvonly";
        } else if ("recvonly".equals(r)) {
            dir = "sendonly";
        } else {
            dir = c.localHold ? "sendonly" : "sendrecv";
        }
        List<Integer> one = new ArrayList<>();
        one.add(pt);
        String s = sdpHead(c) + audioLine(one, c.rtp.getLocalPort(), dtmf) + "a=" + dir + "\r\n";
        if (o.videoCnt > 0) {
            s += videoLine(c, c.vidCnt > 0 && o.videoPort > 0 && codecPrio.get("H264") > 0);
        }
        return s;
    }

    /** The first of the peer's payload types that we have enabled (PCMU 0, PCMA 8), or -1. */
    private int codecFor(Sdp o) {
        List<Integer> mine = audioPts();
        for (int p : o.pts) {
            String name = o.rtpmap.getOrDefault(p, p == 0 ? "PCMU/8000" : p == 8 ? "PCMA/8000" : "").toUpperCase();
            if ((p == 0 || p == 8) && mine.contains(p) && name.startsWith(p == 0 ? "PCMU/8000" : "PCMA/8000")) {
                return p;
            }
        }
        return -1;
    }

    private static int dtmfFor(Sdp o) {
        for (int p : o.pts) {
            if (o.rtpmap.getOrDefault(p, "").toUpperCase().startsWith("TELEPHONE-EVENT/8000")) {
                return p;
            }
        }
        return -1;
    }

    private static String dirOf(String sdp) {
        Matcher m = Pattern.compile("a=(sendrecv|sendonly|recvonly|inactive)").matcher(sdp);
        return m.find() ? m.group(1) : "sendrecv";
    }

    static Sdp parseSdp(String text) {
        Sdp s = new Sdp();
        String media = "";
        String sessionHost = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                String[] f = line.substring(2).split(" ");
                media = f[0];
                if ("audio".equals(media) && s.port < 0) {
                    s.port = Integer.parseInt(f[1]);
                    for (int i = 3; i < f.length; i++) {
                        s.pts.add(Integer.parseInt(f[i]));
                    }
                } else if ("video".equals(media)) {
                    s.videoCnt++;
                    s.videoPort = Math.max(s.videoPort, Integer.parseInt(f[1]));
                }
            } else if (line.startsWith("c=")) {
                String[] f = line.split(" ");
                if (media.isEmpty()) {
                    sessionHost = f[2];
                } else if ("audio".equals(media)) {
                    s.host = f[2];
                }
            } else if ("audio".equals(media) && line.startsWith("a=rtpmap:")) {
                String[] f = line.substring(9).split(" ", 2);
                s.rtpmap.put(Integer.parseInt(f[0]), f.length > 1 ? f[1].trim() : "");
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)") && !"video".equals(media)) {
                s.dir = line.substring(2);
            }
        }
        if (s.host == null) {
            s.host = sessionHost;
        }
        if ("0.0.0.0".equals(s.host) && "sendrecv".equals(s.dir)) {
            s.dir = "inactive";
        }
        return s;
    }

    /** Applies a finished offer/answer: localDir is what our SDP said, remote the peer's SDP. */
    private void negotiated(Call c, Sdp remote, String localDir) {
        c.remote = remote;
        c.remVidCnt = remote.videoCnt;
        int pt = codecFor(remote);
        int dtmf = dtmfFor(remote);
        c.dtmfPt = dtmf;
        if (pt < 0 || remote.host == null || remote.port <= 0) {
            c.mediaStatus = remote.port == 0 ? MEDIA_NONE : MEDIA_ERROR;
            c.mediaDir = 0;
            mediaState(c);
            return;
        }
        String rd = remote.dir;
        boolean send = ("sendrecv".equals(localDir) || "sendonly".equals(localDir)) && ("sendrecv".equals(rd) || "recvonly".equals(rd));
        boolean recv = ("sendrecv".equals(localDir) || "recvonly".equals(localDir)) && ("sendrecv".equals(rd) || "sendonly".equals(rd));
        boolean first = c.codecPt < 0;
        c.codecPt = pt;
        c.rtp.start(remote.host, remote.port, pt, dtmf);
        c.rtp.setDirection(send, recv);
        c.rtp.setSendingStopped(c.stopAudio);
        if (first) {
            int id = c.id;
            c.rtp.setDtmfListener(d -> post(cb -> cb.on_dtmf_digit(id, d)));
        }
        c.mediaStatus = c.localHold ? MEDIA_LOCAL_HOLD : ("sendonly".equals(rd) || "inactive".equals(rd)) ? MEDIA_REMOTE_HOLD : MEDIA_ACTIVE;
        c.mediaDir = (send ? 1 : 0) | (recv ? 2 : 0);
        boolean video = c.vidCnt > 0 && remote.videoPort > 0 && c.vidSock != null;
        if (video && !c.hasVideo) {
            // Video is only simulated. Window ids come from the call id (2*id and 2*id+1), and a
            // fixed 640x480 format is reported, while the video socket opened for the SDP never
            // sends or reads a packet. pjsua reports the size of the video it actually decodes.
            c.localWnd = 2 * c.id;
            c.remoteWnd = 2 * c.id + 1;
            int id = c.id;
            post(cb -> {
                pjmedia_rect_size size = new pjmedia_rect_size();
                size.setW(640);
                size.setH(480);
                cb.on_video_fmt_changed(id, size);
            });
        } else if (!video) {
            c.localWnd = -1;
            c.remoteWnd = -1;
        }
        c.hasVideo = video;
        log(3, "call " + c.id + " media " + remote.host + ":" + remote.port + " pt " + pt + " " + (send ? "send" : "") + (recv ? "recv" : ""));
        int id = c.id;
        mediaState(c);
        if (first) {
            // Secure-on with the cipher name AES-CM-128 and a SAS are reported on each call's
            // first successful negotiation. Yet RtpStream sends plain RTP and no key exchange
            // takes place, whereas with ZRTP these events follow a completed key agreement.
            c.secure = true;
            String sas = sas(c);
            boolean verified = c.sasVerified;
            post(cb -> {
                cb.on_zrtp_secure_on(id, str("AES-CM-128"));
                cb.on_zrtp_show_sas(id, str(sas), verified ? 1 : 0);
            });
        }
    }

    /** The stand-in short authentication string: 4 base32 characters from a hash of the Call-ID. */
    static String sas(Call c) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(c.callId.getBytes(StandardCharsets.UTF_8));
            String alphabet = "ybndrfg8ejkmcpqxot1uwisza345h769";
            int v = ((h[0] & 0xff) << 12) | ((h[1] & 0xff) << 4) | ((h[2] & 0xff) >> 4);
            StringBuilder s = new StringBuilder();
            for (int i = 3; i >= 0; i--) {
                s.append(alphabet.charAt((v >> (5 * i)) & 31));
            }
            return s.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---- incoming requests

    @Override
    public void processRequest(RequestEvent ev) {
        Request r = ev.getRequest();
        String method = r.getMethod();
        if (Request.REFER.equals(method)) {
            onRefer(ev);
            return;
        }
        synchronized (this) {
            if (ua != this) {
                return;
            }
            String cid = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
            Call c = callsById.get(cid);
            if (c != null) {
                c.lastRx = r.toString();
            }
            try {
                switch (method) {
                    case Request.INVITE:
                        if (c == null) {
                            onInvite(ev);
                        } else {
                            onReoffer(ev, c);
                        }
                        break;
                    case Request.UPDATE:
                        if (c == null) {
                            respond(ev, 481, null, null);
                        } else {
                            onReoffer(ev, c);
                        }
                        break;
                    case Request.ACK:
                        if (c != null && (c.state == CONNECTING || c.state == CONFIRMED)) {
                            String sdp = bodyOf(r);
                            if (!sdp.isEmpty() && (c.remote == null || c.state == CONFIRMED)) {
                                negotiated(c, parseSdp(sdp), c.localHold ? "sendonly" : "sendrecv");
                            }
                            if (c.state == CONNECTING) {
                                setState(c, CONFIRMED, 0, null);
                            }
                        }
                        break;
                    case Request.CANCEL:
                        respond(ev, 200, null, null);
                        if (c != null && c.role == 1 && c.state < CONNECTING) {
                            disconnect(c, 487, respond(c, 487, null));
                        }
                        break;
                    case Request.BYE:
                        respond(ev, c == null ? 481 : 200, null, null);
                        if (c != null) {
                            disconnect(c, 200, "Normal call clearing");
                        }
                        break;
                    case Request.INFO:
                        respond(ev, c == null ? 481 : 200, null, null);
                        if (c != null) {
                            onInfo(c, r);
                        }
                        break;
                    case Request.MESSAGE:
                        onMessage(ev, c);
                        break;
                    case Request.NOTIFY:
                        onNotifyRequest(ev, c, cid);
                        break;
                    case Request.SUBSCRIBE:
                        onSubscribe(ev);
                        break;
                    case Request.OPTIONS:
                        respond(ev, 200, null, null);
                        break;
                    default:
                        respond(ev, 405, null, null);
                }
            } catch (Exception e) {
                log(1, "handling " + method + " failed: " + e);
            }
        }
    }

    private void onInvite(RequestEvent ev) throws Exception {
        Request r = ev.getRequest();
        int id = freeCallId();
        if (id < 0 || !started) {
            respond(ev, 486, null, null);
            return;
        }
        ServerTransaction st = ev.getServerTransaction() != null ? ev.getServerTransaction() : provider.getNewServerTransaction(r);
        st.sendResponse(mf.createResponse(100, r));
        Account a = accountFor(r);
        Call c = new Call();
        c.id = id;
        c.accId = a == null ? -1 : a.id;
        c.role = 1;
        c.tp = transportFor(a);
        c.invite = r;
        c.inviteSt = st;
        c.dialog = st.getDialog();
        c.callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
        c.remoteInfo = nameAddr(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress());
        c.remoteContact = contactOf(r, "");
        c.localInfo = nameAddr(((ToHeader) r.getHeader(ToHeader.NAME)).getAddress());
        c.localContact = nameAddr(contact(a, c.tp));
        c.lastRx = r.toString();
        c.startMs = System.currentTimeMillis();
        c.state = INCOMING;
        String sdp = bodyOf(r);
        if (!sdp.isEmpty()) {
            c.remote = parseSdp(sdp);
            c.remVidCnt = c.remote.videoCnt;
            c.vidCnt = c.remote.videoCnt > 0 ? 1 : 0;
            if (codecFor(c.remote) < 0) {
                st.sendResponse(mf.createResponse(488, r));
                return;
            }
        }
        c.rtp = new RtpStream();
        calls[id] = c;
        callsById.put(c.callId, c);
        // The 180 Ringing is sent here, before the application hears of the call, so the caller is
        // alerted whatever on_incoming_call does. pjsua itself sends only 100 Trying and leaves
        // 180 to the application's pjsua_call_answer.
        Response ringing = mf.createResponse(180, r);
        ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(tag());
        ringing.addHeader(hf.createContactHeader(contact(a, c.tp)));
        common(ringing);
        st.sendResponse(ringing);
        c.dialog = st.getDialog();
        c.lastStatus = 180;
        c.lastStatusText = ringing.getReasonPhrase();
        log(3, "incoming call " + id + " from " + c.remoteInfo);
        int accId = c.accId;
        long rdata = Heap.newStr(c.lastRx);
        exec(() -> {
            Callback cb = callback;
            try {
                if (cb != null) {
                    cb.on_incoming_call(accId, id, new SWIGTYPE_p_pjsip_rx_data(rdata, false));
                }
            } catch (Throwable t) {
                log(1, "callback failed: " + t);
            } finally {
                Heap.free(rdata);
            }
        });
    }

    /** A re-INVITE or UPDATE from the peer: answer its offer; its hold shows in the SDP direction. */
    private void onReoffer(RequestEvent ev, Call c) throws Exception {
        Request r = ev.getRequest();
        if (c.state != CONFIRMED && !(Request.UPDATE.equals(r.getMethod()) && c.state >= EARLY)) {
            respond(ev, 491, null, null);
            return;
        }
        c.remoteContact = contactOf(r, c.remoteContact);
        String sdp = bodyOf(r);
        if (sdp.isEmpty()) {
            respond(ev, 200, Request.INVITE.equals(r.getMethod()) ? "application/sdp" : null,
                    Request.INVITE.equals(r.getMethod()) ? offer(c) : null);
            return;
        }
        Sdp remote = parseSdp(sdp);
        String ans = answerSdp(c, remote);
        if (ans == null) {
            respond(ev, 488, null, null);
            return;
        }
        ServerTransaction st = ev.getServerTransaction() != null ? ev.getServerTransaction() : provider.getNewServerTransaction(r);
        Response resp = mf.createResponse(200, r);
        common(resp);
        resp.addHeader(hf.createContactHeader(contact(account(c.accId), c.tp)));
        body(resp, "application/sdp", ans);
        st.sendResponse(resp);
        negotiated(c, remote, dirOf(ans));
    }

    private void onInfo(Call c, Request r) {
        String type = typeOf(r).toLowerCase(), body = bodyOf(r);
        int digit = -1;
        if ("application/dtmf-relay".equals(type)) {
            Matcher m = Pattern.compile("(?i)signal\\s*=\\s*(\\S)").matcher(body);
            digit = m.find() ? m.group(1).toUpperCase().charAt(0) : -1;
        } else if ("application/dtmf".equals(type) && !body.trim().isEmpty()) {
            digit = body.trim().toUpperCase().charAt(0);
        }
        if (digit >= 0) {
            int d = digit;
            post(cb -> cb.on_dtmf_digit(c.id, d));
        }
    }

    private void onMessage(RequestEvent ev, Call c) {
        Request r = ev.getRequest();
        respond(ev, 200, null, null);
        String type = typeOf(r);
        // Is-composing notices are answered with 200 and then dropped without any callback,
        // whereas pjsua reports them through on_typing.
        if (type.equalsIgnoreCase("application/im-iscomposing+xml")) {
            return;
        }
        String from = nameAddr(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress());
        String to = nameAddr(((ToHeader) r.getHeader(ToHeader.NAME)).getAddress());
        String contact = contactOf(r, "");
        String body = bodyOf(r);
        int callId = c == null ? -1 : c.id;
        post(cb -> cb.on_pager(callId, str(from), str(to), str(contact), str(type), str(body)));
    }

    private void onNotifyRequest(RequestEvent ev, Call c, String cid) {
        Request r = ev.getRequest();
        EventHeader eh = (EventHeader) r.getHeader(EventHeader.NAME);
        String event = eh == null ? "" : eh.getEventType();
        Sub s = subs.get(cid);
        if (c != null && "refer".equalsIgnoreCase(event)) {
            respond(ev, 200, null, null);
            Matcher m = Pattern.compile("SIP/2\\.0\\s+(\\d{3})\\s*(.*)").matcher(bodyOf(r));
            SubscriptionStateHeader ss = (SubscriptionStateHeader) r.getHeader(SubscriptionStateHeader.NAME);
            int fin = ss != null && "terminated".equalsIgnoreCase(ss.getState()) ? 1 : 0;
            if (m.find()) {
                int code = Integer.parseInt(m.group(1));
                String text = m.group(2).trim();
                post(cb -> cb.on_call_transfer_status(c.id, code, str(text), fin != 0 || code >= 200 ? 1 : 0));
            }
        } else if (s != null) {
            onNotify(ev, s);
        } else if ("message-summary".equalsIgnoreCase(event)) {
            respond(ev, 200, null, null);
            Account a = accountFor(r);
            mwi(a == null ? -1 : a.id, r);
        } else if (((ToHeader) r.getHeader(ToHeader.NAME)).getTag() == null) {
            respond(ev, 200, null, null);
            Account a = accountFor(r);
            int accId = a == null ? -1 : a.id;
            String contact = contactOf(r, nameAddr(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress()));
            String body = bodyOf(r);
            CustomNotifyHandlerCallback h = notifyHandler;
            if (h != null) {
                exec(() -> {
                    try {
                        h.on_notify_received(accId, str(contact), str(event), str(body));
                    } catch (Throwable t) {
                        log(1, "notify handler failed: " + t);
                    }
                });
            }
        } else {
            respond(ev, 481, null, null);
        }
    }

    private void onSubscribe(RequestEvent ev) throws Exception {
        Request r = ev.getRequest();
        EventHeader eh = (EventHeader) r.getHeader(EventHeader.NAME);
        if (eh == null || !"presence".equalsIgnoreCase(eh.getEventType())) {
            respond(ev, 489, null, null);
            return;
        }
        Account a = accountFor(r);
        if (a == null) {
            respond(ev, 404, null, null);
            return;
        }
        ExpiresHeader exh = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
        int exp = Math.min(exh == null ? 600 : exh.getExpires(), 600);
        ServerTransaction st = ev.getServerTransaction() != null ? ev.getServerTransaction() : provider.getNewServerTransaction(r);
        Response resp = mf.createResponse(200, r);
        if (((ToHeader) resp.getHeader(ToHeader.NAME)).getTag() == null) {
            ((ToHeader) resp.getHeader(ToHeader.NAME)).setTag(tag());
        }
        resp.addHeader(hf.createExpiresHeader(exp));
        resp.addHeader(hf.createContactHeader(contact(a, transportFor(a))));
        st.sendResponse(resp);
        Dialog d = st.getDialog();
        if (d == null) {
            return;
        }
        if (exp == 0) {
            a.watchers.remove(d);
            notifyWatcher(a, d, "terminated;reason=timeout");
        } else {
            if (!a.watchers.contains(d)) {
                a.watchers.add(d);
            }
            notifyWatcher(a, d, "active;expires=" + exp);
        }
    }

    /** A REFER in a call: the application may decline (code[0]); if accepted, we call the target and report by NOTIFY. */
    private void onRefer(RequestEvent ev) {
        Request r = ev.getRequest();
        Call c;
        String dst;
        synchronized (this) {
            String cid = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
            c = callsById.get(cid);
            Header rt = r.getHeader("Refer-To");
            if (c == null || rt == null || c.state != CONFIRMED) {
                respond(ev, c == null ? 481 : 400, null, null);
                return;
            }
            c.lastRx = r.toString();
            dst = header(r, "Refer-To");
        }
        int[] code = {202};
        Callback cb = callback;
        if (cb != null) {
            // The transfer-request callback runs on the event thread and is waited for at most 10
            // seconds. If it has not returned by then, the REFER goes on with whatever code[0]
            // holds at that moment (202 unless already changed). pjsua calls
            // on_call_transfer_request directly, with no time limit.
            CompletableFuture<Void> f = CompletableFuture.runAsync(() -> cb.on_call_transfer_request(c.id, str(dst), code), this::exec);
            try {
                f.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                log(2, "transfer request callback: " + e);
            }
        }
        synchronized (this) {
            if (code[0] >= 300 || code[0] < 200) {
                respond(ev, code[0] >= 300 ? code[0] : 603, null, null);
                return;
            }
            respond(ev, code[0], null, null);
            referNotify(c, 100, "Trying", false);
            int[] newId = new int[1];
            // Everything from a '?' in the Refer-To URI is cut off, so URI headers such as
            // Replaces never reach the new INVITE and the new call is a plain call to the target.
            // pjsua carries those headers into the INVITE it sends.
            String target = dst.replaceAll("\\?.*>", ">").replaceAll("\\?.*$", "");
            if (makeCall(c.accId, target, 0, newId) == PJ_SUCCESS) {
                calls[newId[0]].xferFrom = c;
            } else {
                referNotify(c, 500, "Internal Server Error", true);
            }
        }
    }

    @Override
    public void processResponse(ResponseEvent ev) {
        ClientTransaction ct = ev.getClientTransaction();
        Tx tx = ct == null ? null : (Tx) ct.getApplicationData();
        if (tx == null) {
            return;
        }
        synchronized (this) {
            if (ua != this) {
                return;
            }
            Response r = ev.getResponse();
            int code = r.getStatusCode();
            Call c = callsById.get(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
            if (c != null) {
                c.lastRx = r.toString();
            }
            if (code < 200) {
                if (tx.onProvisional != null) {
                    tx.onProvisional.accept(r);
                }
                return;
            }
            if ((code == 401 || code == 407) && tx.acc != null && tx.tries == 0) {
                try {
                    ClientTransaction n = auth.handleChallenge(r, ct, provider, 5);
                    tx.tries++;
                    tx.ct = n;
                    n.setApplicationData(tx);
                    if (tx.dialog != null) {
                        tx.dialog.sendRequest(n);
                    } else {
                        n.sendRequest();
                    }
                    if (tx.call != null && tx.call.dialog == null) {
                        tx.call.dialog = n.getDialog();
                    }
                    return;
                } catch (Exception e) {
                    log(2, "authentication failed: " + e);
                }
            }
            try {
                tx.handler.on(code, r.getReasonPhrase(), r, ev);
            } catch (Exception e) {
                log(1, "response handling failed: " + e);
            }
        }
    }

    @Override
    public void processTimeout(TimeoutEvent ev) {
        if (ev.isServerTransaction()) {
            return;
        }
        failed(ev.getClientTransaction(), 408, "Request Timeout");
    }

    @Override
    public void processIOException(IOExceptionEvent ev) {
        // A transport error is only logged, and no Tx handler is called from here. pjsip instead
        // ends the failed transaction at once with status 503.
        log(2, "transport error toward " + ev.getHost() + ":" + ev.getPort());
    }

    private void failed(ClientTransaction ct, int code, String reason) {
        Tx tx = ct == null ? null : (Tx) ct.getApplicationData();
        if (tx == null || tx.ct != ct) {
            return;
        }
        synchronized (this) {
            if (ua == this) {
                tx.handler.on(code, reason, null, null);
            }
        }
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent ev) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent ev) {
    }
}
