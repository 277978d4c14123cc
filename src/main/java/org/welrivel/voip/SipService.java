/*
 * Drives the native SIP stack through its SWIG bindings for ABTOSipService: sipStart creates,
 * configures and starts it with one UDP transport and codec priorities, and sipStop tears it down
 * and clears the per-stack maps and stored account states. While the stack runs, accounts are
 * added and registered with a two-way map between database ids and stack ids, calls are placed and
 * controlled, and players and recorders are attached to the conference bridge and kept by call id.
 * Results reach the application as messages through service.sendMsgToPhone and as account-state
 * rows in the content provider. setService must be called first, since it supplies the service,
 * preferences and media manager the other methods use.
 */
package org.welrivel.voip;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipProfileState;
import org.welrivel.api.SipUri;
import org.welrivel.jni.CustomNotifyHandlerCallback;
import org.welrivel.jni.pj_str_t;
import org.welrivel.jni.pjrpid_activity;
import org.welrivel.jni.pjrpid_element;
import org.welrivel.jni.pjsua;
import org.welrivel.jni.pjsuaConstants;
import org.welrivel.jni.pjsua_acc_config;
import org.welrivel.jni.pjsua_buddy_config;
import org.welrivel.jni.pjsua_call_info;
import org.welrivel.jni.pjsua_call_setting;
import org.welrivel.jni.pjsua_call_vid_strm_op;
import org.welrivel.jni.pjsua_config;
import org.welrivel.jni.pjsua_logging_config;
import org.welrivel.jni.pjsua_media_config;
import org.welrivel.jni.pjsua_transport_config;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.service.ABTOSipService;
import org.welrivel.service.ABTOSipService.SameThreadException;
import org.welrivel.service.ABTOSipService.ToCall;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesProviderWrapper;
import org.welrivel.utils.codec.Codec;

/**
 * The SIP engine: drives the pjsua stack for ABTOSipService. Every method but the plain getters
 * runs on the service's executor thread.
 */
public class SipService {

    private static final String THIS_FILE = "SipService";

    /**
     * Transport type passed to transport_create; UDP is the only transport this class creates.
     */
    private static final int PJSIP_TRANSPORT_UDP = 1;

    /**
     * Set by sipStart once every start step succeeded and cleared by sipStop; many methods return
     * early or report an error while it is false.
     */
    public boolean created = false;
    /**
     * Set once tryToLoadStack has loaded the binding class; nothing resets it.
     */
    public boolean hasSipStack = false;
    /**
     * Set as the stack's callback object in sipStart; it also keeps the call sessions that
     * getCalls and getCallInfo return.
     */
    public UAStateReceiver userAgentReceiver = new UAStateReceiver();
    public MediaManager mediaManager;
    public ZrtpStateReceiver zrtpReceiver = new ZrtpStateReceiver(this);
    /** Stack id of the account added last */
    public int[] accId = new int[]{pjsuaConstants.PJSUA_INVALID_ID};

    private ABTOSipService service;
    private PreferencesProviderWrapper prefs;
    private NotifyHandler notifyHandler;
    /**
     * Stack id of the UDP transport, or PJSUA_INVALID_ID when none exists; createTransports does
     * nothing while it holds an id, so failStart and sipStop reset it after destroying the stack.
     */
    private int udpTransportId = pjsuaConstants.PJSUA_INVALID_ID;

    /** Account database id to stack account id, and back */
    private final Map<Long, Integer> profilesIds = new HashMap<>();
    /**
     * Kept in step with profilesIds under the profilesIds lock; forgetAccount removes from both.
     */
    private final Map<Integer, Long> pjsuaIds = new HashMap<>();
    /** Call id to player id / recorder id */
    private final Map<Integer, Integer> players = new HashMap<>();
    /**
     * At most one recorder per call, because canRecord refuses a call already in this map.
     */
    private final Map<Integer, Integer> recorders = new HashMap<>();
    /** Calls put on hold while a GSM call is active */
    private final List<Integer> callsHeldForGsm = new ArrayList<>();
    /** REGISTERs awaiting their answer: stack account id to attempt number */
    private final Map<Integer, Integer> pendingRegs = new HashMap<>();
    /**
     * Tags each watched REGISTER, so a timer left from an earlier attempt on the same account
     * finds a newer number in pendingRegs and does nothing.
     */
    private int regAttempts = 0;

    /**
     * Must run before sipStart, which needs the service and its preferences; the MediaManager is
     * made only on the first call, so a later call with another service keeps the first one.
     */
    public void setService(ABTOSipService service) {
        this.service = service;
        prefs = service.getPrefs();
        userAgentReceiver.initService(this);
        if (mediaManager == null) {
            mediaManager = new MediaManager(service);
        }
    }

    public ABTOSipService getService() {
        return service;
    }

    /**
     * The stack is the org.welrivel.jni module; true when its classes can be loaded.
     */
    public boolean tryToLoadStack() {
        // Class.forName initializes the binding class; a missing class or one that fails to link
        // (LinkageError, which includes UnsatisfiedLinkError) leaves hasSipStack false, and the
        // next call tries again.
        if (!hasSipStack) {
            try {
                Class.forName("org.welrivel.jni.pjsuaJNI");
                hasSipStack = true;
            } catch (ClassNotFoundException | LinkageError e) {
                Log.e(THIS_FILE, "Can't load the SIP stack", e);
            }
        }
        return hasSipStack;
    }

    public boolean isCreated() throws SameThreadException {
        return created;
    }

    // ---------- Stack life cycle ----------

    public boolean sipStart() throws SameThreadException {
        // A stack that can't be loaded is reported to the phone as FAIL, not thrown.
        if (!hasSipStack && !tryToLoadStack()) {
            sendInitializeState(OnInitializeListener.InitializeState.FAIL, "SIP stack not loaded");
            return false;
        }
        // A second start while running only logs and returns true, with no new SUCCESS message.
        if (created) {
            Log.d(THIS_FILE, "Stack already started");
            return true;
        }
        // Preferences are fetched again so that settings changed since setService apply to this
        // start.
        prefs = service.getPrefs();
        Log.setLogLevel(prefs.getLogLevel());

        // A failed create leaves nothing to destroy, so FAIL is sent directly; the failures after
        // it go through failStart, which destroys the stack.
        int status = pjsua.create();
        if (status != pjsuaConstants.PJ_SUCCESS) {
            sendInitializeState(OnInitializeListener.InitializeState.FAIL, "Can't create the stack: " + status);
            return false;
        }

        pjsua_config cfg = new pjsua_config();
        cfg.setUser_agent(pjsua.pj_str_copy(prefs.getUserAgent()));
        // The stack is configured for at most 4 simultaneous calls.
        cfg.setMax_calls(4);
        String stunServer = prefs.getPreferenceStringValue("stun_server");
        // STUN is used only when it is enabled and a server name is set; otherwise an empty host
        // is passed and STUN is off.
        if (prefs.getStunEnabled() == 1 && !TextUtils.isEmpty(stunServer)) {
            cfg.setStun_host(pjsua.pj_str_copy(stunServer.trim()));
            cfg.setUse_stun(1);
        } else {
            cfg.setStun_host(pjsua.pj_str_copy(""));
            cfg.setUse_stun(0);
        }

        pjsua_logging_config logCfg = new pjsua_logging_config();
        logCfg.setLevel(prefs.getLogLevel());
        logCfg.setConsole_level(prefs.getLogLevel());

        pjsua_media_config mediaCfg = new pjsua_media_config();
        mediaCfg.setClock_rate(prefs.getClockRate());
        // A tail length of 0 turns echo cancellation off; because it is set only here,
        // setEchoCancellation takes effect at the next start.
        mediaCfg.setEc_tail_len(prefs.hasEchoCancellation() ? prefs.getEchoCancellationTail() : 0);
        mediaCfg.setNo_vad(0);

        // The receiver is set before init, so it is in place before the stack runs.
        pjsua.setCallbackObject(userAgentReceiver);
        status = pjsua.init(cfg, logCfg, mediaCfg);
        if (status != pjsuaConstants.PJ_SUCCESS) {
            failStart("Can't init the stack: " + status);
            return false;
        }
        notifyHandler = new NotifyHandler(this);
        pjsua.set_custom_notify_handler(notifyHandler);

        // createTransports only logs its failure, so the id is checked here; a port already in
        // use, e.g. 5060 held elsewhere, ends the start with FAIL.
        createTransports();
        if (udpTransportId == pjsuaConstants.PJSUA_INVALID_ID) {
            failStart("Can't create the UDP transport on port " + prefs.getUDPTransportPort());
            return false;
        }

        // Every Codec constant gets a priority: the stored setting if any, else
        // defaultCodecPriority.
        for (Codec codec : Codec.values()) {
            short priority = (short) prefs.getCodecPriority(codec.getCodecName(), codec.getType(), defaultCodecPriority(codec));
            String[] parts = codec.getCodecName().split("/");
            // The stack names audio codecs by name and clock rate and video codecs by name alone:
            // "PCMU/8000/1" becomes "PCMU/8000" and "H264/97" becomes "H264".
            String codecId = Codec.TYPE_VIDEO.equals(codec.getType()) ? parts[0] : parts[0] + "/" + parts[1];
            pjsua.codec_set_priority(pjsua.pj_str_copy(codecId), priority);
        }

        status = pjsua.start();
        if (status != pjsuaConstants.PJ_SUCCESS) {
            failStart("Can't start the stack: " + status);
            return false;
        }

        // created is set only after every step succeeded, so after any failure the next sipStart
        // begins again from create.
        created = true;
        Log.d(THIS_FILE, "Stack started");
        sendInitializeState(OnInitializeListener.InitializeState.SUCCESS, "Initialization success");
        return true;
    }

    /**
     * G.711 audio and the video codecs are on unless the settings say otherwise.
     */
    private static String defaultCodecPriority(Codec codec) {
        // Priority 0 disables a codec, so G729 and GSM stay off unless a setting raises them;
        // among enabled codecs the higher value is preferred, putting PCMU first.
        switch (codec) {
            case PCMU:
                return "240";
            case PCMA:
                return "230";
            case H264:
                return "220";
            case H263_1998:
                return "210";
            default:
                return "0";
        }
    }

    /**
     * Destroying the stack and resetting the transport id lets the next sipStart begin from
     * scratch.
     */
    private void failStart(String message) {
        Log.e(THIS_FILE, message);
        pjsua.destroy();
        udpTransportId = pjsuaConstants.PJSUA_INVALID_ID;
        sendInitializeState(OnInitializeListener.InitializeState.FAIL, message);
    }

    private void sendInitializeState(OnInitializeListener.InitializeState state, String message) {
        Bundle data = new Bundle();
        // The phone receives the state as its int value together with a readable message.
        data.putInt("init_state", state.getValue());
        data.putString("message", message);
        service.sendMsgToPhone(AbtoPhone.ON_INITIALIZE, data);
    }

    public boolean sipStop() throws SameThreadException {
        if (created) {
            Log.d(THIS_FILE, "Stop the stack");
            // Players and recorders are destroyed before the stack they belong to; the id maps,
            // held-call list and pending registrations are then cleared, since their stack ids no
            // longer refer to anything.
            for (Integer playerId : players.values()) {
                pjsua.player_destroy(playerId);
            }
            players.clear();
            for (Integer recId : recorders.values()) {
                pjsua.recorder_destroy(recId);
            }
            recorders.clear();
            // Calls are hung up before destroy; the receiver's sessions are dropped below without
            // waiting for end-of-call events.
            pjsua.call_hangup_all();
            pjsua.destroy();
            synchronized (profilesIds) {
                profilesIds.clear();
                pjsuaIds.clear();
            }
            callsHeldForGsm.clear();
            synchronized (pendingRegs) {
                pendingRegs.clear();
            }
            userAgentReceiver.clearCalls();
            // Deletes every account state row, so the application sees no account as registered
            // after a stop.
            clearProfilesStates();
            udpTransportId = pjsuaConstants.PJSUA_INVALID_ID;
            accId[0] = pjsuaConstants.PJSUA_INVALID_ID;
            created = false;
        }
        // Returns true whether or not a stack was running.
        return true;
    }

    public void createTransports() throws SameThreadException {
        // Repeated calls create only one transport, because an existing id ends the method here.
        if (udpTransportId != pjsuaConstants.PJSUA_INVALID_ID) {
            return;
        }
        pjsua_transport_config cfg = new pjsua_transport_config();
        cfg.setPort(prefs.getUDPTransportPort());
        // Out parameter: transport_create writes the new transport id into tId[0].
        int[] tId = new int[1];
        if (pjsua.transport_create(PJSIP_TRANSPORT_UDP, cfg, tId) == pjsuaConstants.PJ_SUCCESS) {
            udpTransportId = tId[0];
            Log.d(THIS_FILE, "UDP transport " + udpTransportId + " on port " + prefs.getUDPTransportPort());
        } else {
            Log.e(THIS_FILE, "Can't create the UDP transport");
        }
    }

    // ---------- Accounts ----------

    /**
     * Adds the account to the stack, or updates it when already there, and registers it when
     * the profile is active.
     */
    public int addAccount(SipProfile profile) throws SameThreadException {
        // Returns -1 rather than a stack status while the stack isn't running.
        if (!created) {
            Log.e(THIS_FILE, "Stack not started, can't add account");
            return -1;
        }
        pjsua_acc_config cfg = new pjsua_acc_config();
        cfg.setId(pjsua.pj_str_copy(profile.acc_id));
        // Null profile fields are passed to the stack as empty strings.
        cfg.setReg_uri(pjsua.pj_str_copy(profile.reg_uri != null ? profile.reg_uri : ""));
        cfg.setProxy(pjsua.pj_str_copy(profile.proxy != null ? profile.proxy : ""));
        cfg.setReg_timeout(profile.reg_timeout);
        cfg.setCred_username(pjsua.pj_str_copy(profile.username != null ? profile.username : ""));
        // The profile's data field is passed as the credential password.
        cfg.setCred_password(pjsua.pj_str_copy(profile.data != null ? profile.data : ""));
        // An empty realm becomes "*", so the credentials answer a challenge from any realm.
        cfg.setCred_realm(pjsua.pj_str_copy(TextUtils.isEmpty(profile.realm) ? "*" : profile.realm));
        // Every account uses the single UDP transport made at start.
        cfg.setTransport_id(udpTransportId);
        cfg.setPublish_enabled(0);
        cfg.setMwi_enabled(0);
        // Only an active profile is registered on add; an inactive one is placed in the stack
        // without registering.
        int register = profile.active ? 1 : 0;
        cfg.setRegister_on_acc_add(register);

        int status;
        Integer existing = getPjsuaId(profile.id);
        // A database id can map to a stack id the stack no longer knows, so the stack is asked
        // whether it is still valid before modifying.
        if (existing != null && pjsua.acc_is_valid(existing) == pjsuaConstants.PJ_TRUE) {
            Log.d(THIS_FILE, "Update account " + profile.id + " (" + existing + ")");
            accId[0] = existing;
            // Modifying registers again with the new settings
            status = pjsua.acc_modify(existing, cfg);
        } else {
            Log.d(THIS_FILE, "Add account " + profile.id + " " + profile.acc_id);
            // acc_add writes the new stack id into accId[0]; the second argument makes the account
            // the stack's default one.
            status = pjsua.acc_add(cfg, pjsuaConstants.PJ_TRUE, accId);
            if (status == pjsuaConstants.PJ_SUCCESS) {
                synchronized (profilesIds) {
                    profilesIds.put(profile.id, accId[0]);
                    pjsuaIds.put(accId[0], profile.id);
                }
            }
        }

        // The timeout watch starts only for a successful add or modify that registers.
        if (status == pjsuaConstants.PJ_SUCCESS && register == 1) {
            watchRegistration(accId[0]);
        }
        SipProfileState ps = new SipProfileState(profile);
        // The state row records the outcome: 100 "Registering" while a REGISTER is out, 0 with
        // empty text when added without registering, 500 when the stack refused the account.
        ps.setPjsuaId(status == pjsuaConstants.PJ_SUCCESS ? accId[0] : pjsuaConstants.PJSUA_INVALID_ID);
        ps.setAddedStatus(status);
        ps.setStatusCode(status == pjsuaConstants.PJ_SUCCESS ? (register == 1 ? 100 : 0) : 500);
        ps.setStatusText(status == pjsuaConstants.PJ_SUCCESS ? (register == 1 ? "Registering" : "") : "Can't add the account");
        writeProfileState(ps);
        return status;
    }

    /**
     * renew 1 registers the account (adding it first when needed, or again when forceReAdd),
     * renew 0 unregisters it.
     */
    public boolean setAccountRegistration(SipProfile account, int renew, boolean forceReAdd) throws SameThreadException {
        if (!created || account == null) {
            return false;
        }
        // inStack needs both a known mapping and the stack's confirmation that the id is still
        // valid.
        Integer pjId = getPjsuaId(account.id);
        boolean inStack = pjId != null && pjsua.acc_is_valid(pjId) == pjsuaConstants.PJ_TRUE;
        int status = -1;
        if (renew == 1) {
            // forceReAdd deletes the account and forgets its mapping, so the branch below adds it
            // afresh from the current profile.
            if (inStack && forceReAdd) {
                pjsua.acc_del(pjId);
                forgetAccount(account.id);
                inStack = false;
            }
            if (inStack) {
                status = pjsua.acc_set_registration(pjId, 1);
                if (status == pjsuaConstants.PJ_SUCCESS) {
                    watchRegistration(pjId);
                }
            } else {
                // Marking the profile active makes addAccount register it; this changes the
                // caller's profile object.
                account.active = true;
                status = addAccount(account);
            }
        } else if (inStack) {
            // Unregistering an account that isn't in the stack only logs a warning, and the method
            // returns false.
            status = pjsua.acc_set_registration(pjId, 0);
        } else {
            Log.w(THIS_FILE, "Ask to unregister an account not in the stack " + account.id);
        }
        // status stays -1 when no stack call was made, so those paths return false.
        return status == pjsuaConstants.PJ_SUCCESS;
    }

    /**
     * A REGISTER left unanswered for the register timeout (ms; 0 none) fails as 408, and the
     * account leaves the stack so that a late answer is dropped; the next register adds it again.
     */
    private void watchRegistration(final int pjId) {
        // The value is read as milliseconds; 0 or below means no watch.
        int timeout = prefs.getPreferenceIntegerValue("register_timeout");
        if (timeout <= 0) {
            return;
        }
        // Each watch gets a new number; a later REGISTER for the same account overwrites the
        // entry, so the earlier timer finds a different number.
        final int attempt = ++regAttempts;
        synchronized (pendingRegs) {
            pendingRegs.put(pjId, attempt);
        }
        Runnable check = new ABTOSipService.SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                synchronized (pendingRegs) {
                    // remove(key, value) removes only when both match, so this timer returns after
                    // registrationAnswered removed the key or after a newer attempt replaced the
                    // number.
                    if (!pendingRegs.remove(pjId, attempt)) {
                        return;
                    }
                }
                // The database id is read before forgetAccount drops the mapping; the account's
                // state row is then rewritten as 408 without a stack id, and the phone gets
                // ON_REGISTRATION_FAILED.
                long dbId = getAccountDbId(pjId);
                Log.w(THIS_FILE, "Registration of account " + dbId + " not answered in time");
                pjsua.acc_del(pjId);
                forgetAccount(dbId);
                SipProfileState ps = getProfileState(service.getAccount(dbId));
                ps.setPjsuaId(pjsuaConstants.PJSUA_INVALID_ID);
                ps.setStatusCode(408);
                ps.setStatusText("Request Timeout");
                writeProfileState(ps);
                Bundle data = new Bundle();
                data.putLong("acc_id", dbId);
                data.putInt("status_code", 408);
                data.putString("status_text", "Request Timeout");
                service.sendMsgToPhone(AbtoPhone.ON_REGISTRATION_FAILED, data);
            }
        };
        // The check is queued on the service's executor with a delay of timeout ms rather than on
        // a new thread.
        service.getExecutor().sendMessageDelayed(Message.obtain(service.getExecutor(), 0, check), timeout);
    }

    /** The stack reported the account's registration state. */
    void registrationAnswered(int pjId) {
        synchronized (pendingRegs) {
            // Removing by key alone cancels any watch on the account whatever its attempt number;
            // the timer still fires but finds nothing.
            pendingRegs.remove(pjId);
        }
    }

    private void forgetAccount(long dbId) {
        // Both directions are removed under one lock, so no reader sees one mapping without the
        // other.
        synchronized (profilesIds) {
            Integer pjId = profilesIds.remove(dbId);
            if (pjId != null) {
                pjsuaIds.remove(pjId);
            }
        }
    }

    /**
     * Null when the account was never added or has been forgotten.
     */
    public Integer getPjsuaId(long dbId) {
        synchronized (profilesIds) {
            return profilesIds.get(dbId);
        }
    }

    /**
     * Database id of the account with that stack id, SipProfile.INVALID_ID when unknown.
     */
    public long getAccountDbId(int pjsuaId) {
        synchronized (profilesIds) {
            Long dbId = pjsuaIds.get(pjsuaId);
            return dbId != null ? dbId : SipProfile.INVALID_ID;
        }
    }

    public SipProfileState getProfileState(SipProfile account) {
        if (account == null) {
            return null;
        }
        // The stored row is used when present; with no row or a read error, a fresh state built
        // from the profile is returned, so the result is non-null for a non-null account.
        Cursor c = getProvider().query(SipProfile.ACCOUNT_STATUS_URI, null,
                SipProfileState.FIELD_ID + "=?", new String[]{String.valueOf(account.id)}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return new SipProfileState(c);
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Can't read the account state", e);
            } finally {
                c.close();
            }
        }
        return new SipProfileState(account);
    }

    /**
     * Stores the state row of the account (the accounts_status table, keyed by account id).
     */
    void writeProfileState(SipProfileState ps) {
        ContentProvider provider = getProvider();
        ContentValues cv = ps.getContentValues();
        // Update first and insert only when no row matched, so a row is inserted only for an
        // account that has none.
        int updated = provider.update(SipProfile.ACCOUNT_STATUS_URI, cv,
                SipProfileState.FIELD_ID + "=?", new String[]{String.valueOf(ps.getAccountId())});
        if (updated == 0) {
            provider.insert(SipProfile.ACCOUNT_STATUS_URI, cv);
        }
        // Each write also has the service refresh its registration state.
        service.updateRegistrationsState();
    }

    private void clearProfilesStates() {
        getProvider().delete(SipProfile.ACCOUNT_STATUS_URI, null, null);
        service.updateRegistrationsState();
    }

    ContentProvider getProvider() {
        // The SipManager authority is set before the provider is used; the application object must
        // implement AbtoApplicationInterface, or the cast throws ClassCastException.
        SipManager.initializeSipManagerAuthority(service.getApplicationContext());
        return ((AbtoApplicationInterface) service.getApplicationContext()).getContentProvider();
    }

    // ---------- Calls ----------

    public void makeCall(String callee, long accountId, Bundle options) throws SameThreadException {
        // The URI is completed only on a running stack; either failure sends ON_CALL_ERROR with
        // code 500.
        ToCall toCall = created ? sanitizeSipUri(callee, accountId) : null;
        if (toCall == null) {
            sendCallError(callee, 500, created ? "Invalid SIP URI : " + callee : "SIP stack not started");
            return;
        }
        // Video is offered only when the options carry opt_call_video true; otherwise the call
        // offers audio alone.
        boolean video = options != null && options.getBoolean("opt_call_video", false);
        pjsua_call_setting cs = new pjsua_call_setting();
        cs.setAud_cnt(1);
        cs.setVid_cnt(video ? 1 : 0);
        int[] callId = new int[1];
        // call_make_call writes the new call id into callId[0], which the phone receives as
        // SET_CALL_ID.
        int status = pjsua.call_make_call(toCall.getPjsipAccountId(), pjsua.pj_str_copy(toCall.getCallee()),
                cs, 0, null, callId);
        if (status == pjsuaConstants.PJ_SUCCESS) {
            Log.d(THIS_FILE, "Call " + callId[0] + " to " + toCall.getCallee());
            Bundle data = new Bundle();
            data.putInt("call_id", callId[0]);
            service.sendMsgToPhone(AbtoPhone.SET_CALL_ID, data);
        } else {
            // A status from 300 to 699 is passed on as the SIP code, e.g. 486; any other status is
            // reported as 500.
            sendCallError(toCall.getCallee(), (status >= 300 && status < 700) ? status : 500,
                    "Can't make the call: " + status);
        }
    }

    private void sendCallError(String remoteContact, int code, String message) {
        Log.e(THIS_FILE, message);
        Bundle data = new Bundle();
        data.putString("remote_contact", remoteContact);
        data.putString("message", message);
        data.putInt("code", code);
        service.sendMsgToPhone(AbtoPhone.ON_CALL_ERROR, data);
    }

    /**
     * Matches an optional display name, quoted or not, followed by a sip: or sips: URI with or
     * without angle brackets, in any letter case; group 1 is the bare URI, e.g. "Bob"
     * <sip:bob@host> gives sip:bob@host.
     */
    private static final Pattern SIP_URI_PATTERN = Pattern.compile("^(?:\"?[^<\"]*\"?\\s*)?<?(sips?:[^>]+)>?$", Pattern.CASE_INSENSITIVE);

    /**
     * Completes callee into a SIP URI with the account's domain ("201" gives sip:201@domain);
     * null when the account is not in the stack or callee is empty.
     */
    public ToCall sanitizeSipUri(String callee, long accountId) throws SameThreadException {
        if (TextUtils.isEmpty(callee)) {
            return null;
        }
        Integer pjId = getPjsuaId(accountId);
        // The account must be valid in the stack, not only mapped.
        if (pjId == null || pjsua.acc_is_valid(pjId) != pjsuaConstants.PJ_TRUE) {
            Log.e(THIS_FILE, "Account " + accountId + " is not in the stack");
            return null;
        }
        String uri = callee.trim();
        Matcher m = SIP_URI_PATTERN.matcher(uri);
        // A full SIP URI keeps only its bare part; user@host gets the sip: prefix, e.g. "bob@host"
        // becomes "sip:bob@host"; a bare user part goes to the branch below.
        if (m.matches()) {
            uri = m.group(1);
        } else if (uri.contains("@")) {
            uri = "sip:" + uri;
        } else {
            SipProfile account = service.getAccount(accountId);
            String domain = account != null ? account.getSipDomain() : "";
            // With no domain to append, the bare user part can't form a URI, so null is returned.
            if (TextUtils.isEmpty(domain)) {
                return null;
            }
            uri = "sip:" + uri + "@" + domain;
        }
        return new ToCall(pjId, uri);
    }

    public int callAnswer(int callId, int code, boolean video) throws SameThreadException {
        // code is the SIP status code of the answer, e.g. 200 to accept.
        return pjsua.call_answer_with_video(callId, code, video ? 1 : 0);
    }

    public int callHangup(int callId, int code) throws SameThreadException {
        // The watch starts only when the stack accepted the hang-up.
        int status = pjsua.call_hangup(callId, code, null, null);
        if (status == pjsuaConstants.PJ_SUCCESS) {
            watchHangup(callId, code);
        }
        return status;
    }

    /**
     * A call not ended the hangup timeout (ms; 0 none) after its hang-up is hung up again,
     * which ends it locally; the SIP Call-ID tells a new call that took the same id.
     */
    private void watchHangup(final int callId, final int code) {
        int timeout = prefs.getPreferenceIntegerValue("hangup_timeout");
        // Captured at hang-up time; when it can't be read, the call is already gone and there is
        // nothing to watch.
        final String sipCallId = sipCallId(callId);
        if (timeout <= 0 || sipCallId == null) {
            return;
        }
        Runnable check = new ABTOSipService.SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                // An equal SIP Call-ID means the same dialog still holds the id; no call, or a new
                // call under that id, is left alone.
                if (sipCallId.equals(sipCallId(callId))) {
                    Log.w(THIS_FILE, "Call " + callId + " not ended in time after its hang-up");
                    pjsua.call_hangup(callId, code, null, null);
                }
            }
        };
        service.getExecutor().sendMessageDelayed(Message.obtain(service.getExecutor(), 0, check), timeout);
    }

    private static String sipCallId(int callId) {
        pjsua_call_info ci = new pjsua_call_info();
        // Null when the stack has no call with that id.
        return pjsua.call_get_info(callId, ci) == pjsuaConstants.PJ_SUCCESS ? pjStrToString(ci.getCall_id()) : null;
    }

    public int callXfer(int callId, String callee) throws SameThreadException {
        // callee is passed to the stack unchanged, not completed through sanitizeSipUri.
        return pjsua.call_xfer(callId, pjsua.pj_str_copy(callee), null);
    }

    public int callXferReplace(int callId, int otherCallId, int options) throws SameThreadException {
        return pjsua.call_xfer_replaces(callId, otherCallId, options, null);
    }

    /**
     * keyCode is an Android KeyEvent code: digits, star, pound and A-D.
     */
    public int sendDtmf(int callId, int keyCode) throws SameThreadException {
        char digit;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Relies on KEYCODE_0 to KEYCODE_9 and KEYCODE_A to KEYCODE_D being consecutive:
            // KEYCODE_7 gives '7' and KEYCODE_C gives 'C'.
            digit = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
        } else if (keyCode == KeyEvent.KEYCODE_STAR) {
            digit = '*';
        } else if (keyCode == KeyEvent.KEYCODE_POUND) {
            digit = '#';
        } else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_D) {
            digit = (char) ('A' + keyCode - KeyEvent.KEYCODE_A);
        } else {
            Log.w(THIS_FILE, "No DTMF for key code " + keyCode);
            // -1 tells the caller that no DTMF was sent.
            return -1;
        }
        // With SIP INFO on, the digit goes as an in-dialog INFO in application/dtmf-relay form
        // with a fixed 160 ms duration; otherwise the stack sends it in the media stream.
        if (prefs.useSipInfoDtmf()) {
            return pjsua.call_send_request(callId, pjsua.pj_str_copy("INFO"),
                    pjsua.pj_str_copy("application/dtmf-relay"),
                    pjsua.pj_str_copy("Signal=" + digit + "\r\nDuration=160\r\n"));
        }
        return pjsua.call_dial_dtmf(callId, pjsua.pj_str_copy(String.valueOf(digit)));
    }

    public int callHold(int callId) throws SameThreadException {
        return pjsua.call_set_hold(callId, null);
    }

    public int callReinvite(int callId, boolean unhold) throws SameThreadException {
        // unhold sends option 1 with the re-INVITE, which onGSMStateChanged uses to resume held
        // calls.
        return pjsua.call_reinvite(callId, unhold ? 1 : 0, null);
    }

    public int callUpdate(int callId, boolean showVideo, boolean useUpdate) throws SameThreadException {
        // The video count is set before the offer, so the UPDATE or re-INVITE carries the new
        // number of video streams.
        pjsua.call_set_vid_cnt(callId, showVideo ? 1 : 0);
        if (useUpdate) {
            return pjsua.call_update(callId, 0, null);
        }
        return pjsua.call_reinvite(callId, 0, null);
    }

    /**
     * opt_call_video adds (true) or removes (false) the video stream of the call.
     */
    public void updateCallOptions(int callId, Bundle options) throws SameThreadException {
        if (options == null || !options.containsKey("opt_call_video")) {
            return;
        }
        boolean add = options.getBoolean("opt_call_video");
        SipCallSession call = getCallInfo(callId);
        // Nothing is sent for an unknown call or one already in the requested state, e.g. add true
        // on a call that has video.
        if (call == null || add == call.mediaHasVideo()) {
            return;
        }
        pjsua.call_set_vid_strm(callId, add ? pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_ADD
                : pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_REMOVE, null);
    }

    public SipCallSession getCallInfo(int callId) {
        return userAgentReceiver.getCallInfo(callId);
    }

    public SipCallSession[] getCalls() {
        return userAgentReceiver.getCalls();
    }

    public SipCallSession getActiveCallInProgress() {
        return userAgentReceiver.getActiveCallInProgress();
    }

    /**
     * Holds the SIP calls while a GSM call is off-hook and resumes them when it is idle again.
     */
    public void onGSMStateChanged(int state, String number) throws SameThreadException {
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Only confirmed calls with active media are held, and a call is listed once; a failed
            // hold isn't listed, so that call is not resumed later.
            for (SipCallSession call : getCalls()) {
                if (call.getCallState() == SipCallSession.InvState.CONFIRMED
                        && call.getMediaStatus() == SipCallSession.MediaStatus.ACTIVE
                        && !callsHeldForGsm.contains(call.getCallId())) {
                    Log.d(THIS_FILE, "GSM call: hold call " + call.getCallId());
                    if (callHold(call.getCallId()) == pjsuaConstants.PJ_SUCCESS) {
                        callsHeldForGsm.add(call.getCallId());
                    }
                }
            }
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            // Calls that ended meanwhile are skipped; the list is emptied either way, so the next
            // GSM call starts a new round.
            for (Integer callId : callsHeldForGsm) {
                if (pjsua.call_is_active(callId) == pjsuaConstants.PJ_TRUE) {
                    Log.d(THIS_FILE, "GSM call ended: resume call " + callId);
                    callReinvite(callId, true);
                }
            }
            callsHeldForGsm.clear();
        }
    }

    // ---------- Media ----------

    public void setBluetoothOn(boolean on) throws SameThreadException {
        mediaManager.setBluetoothOn(on);
    }

    public void setMicrophoneMute(boolean on) throws SameThreadException {
        mediaManager.setMicrophoneMute(on);
    }

    public void setSpeakerphoneOn(boolean on) throws SameThreadException {
        mediaManager.setSpeakerphoneOn(on);
    }

    public void silenceRinger() {
        mediaManager.silenceRinger();
    }

    public void adjustStreamVolume(int stream, int direction, int flags) {
        mediaManager.adjustStreamVolume(stream, direction, flags);
    }

    /**
     * Echo cancellation is set up when the stack starts: the setting applies from the next start.
     */
    public void setEchoCancellation(boolean on) throws SameThreadException {
        prefs.setPreferenceBooleanValue("echo_cancellation", on);
    }

    public void confAdjustTxLevel(int port, float value) throws SameThreadException {
        // Level changes are ignored while the stack isn't running.
        if (created) {
            pjsua.conf_adjust_tx_level(port, value);
        }
    }

    public void confAdjustRxLevel(int port, float value) throws SameThreadException {
        if (created) {
            pjsua.conf_adjust_rx_level(port, value);
        }
    }

    public float getTxLevel(int port) throws SameThreadException {
        // Starts at 1.0, which callers get when the stack isn't running.
        float[] level = new float[]{1.0f};
        if (created) {
            pjsua.conf_get_adjust_tx_level(port, level);
        }
        return level[0];
    }

    public float getRxLevel(int port) throws SameThreadException {
        float[] level = new float[]{1.0f};
        if (created) {
            pjsua.conf_get_adjust_rx_level(port, level);
        }
        return level[0];
    }

    /**
     * Measured signal levels of the port: bits 0-7 the level the bridge transmits to it (speaker for
     * port 0), bits 8-15 the level the bridge receives from it (microphone).
     */
    public long getRxTxLevel(int port) throws SameThreadException {
        long[] txLevel = new long[1];
        long[] rxLevel = new long[1];
        if (created) {
            pjsua.conf_get_signal_level(port, txLevel, rxLevel);
        }
        // Each level is masked to 8 bits, then rx goes to the high byte: rx 0x40 and tx 0x10 give
        // 0x4010; both are 0 without a running stack.
        return ((rxLevel[0] & 0xFF) << 8) | (txLevel[0] & 0xFF);
    }

    public void setNoSnd() throws SameThreadException {
        if (created) {
            // Detaches the sound device from the stack; setSnd attaches capture and playback
            // device 0 again.
            pjsua.set_null_snd_dev();
        }
    }

    public void setSnd() throws SameThreadException {
        if (created) {
            pjsua.set_snd_dev(0, 0);
        }
    }

    /**
     * Records both directions of the call into a WAV file.
     */
    public void startRecording(int callId, String path) throws SameThreadException {
        if (!canRecord(callId)) {
            Log.w(THIS_FILE, "Can't record call " + callId);
            return;
        }
        int[] recId = new int[1];
        // recorder_create writes the recorder id into recId[0]; its bridge port then gets two
        // sources below.
        if (pjsua.recorder_create(pjsua.pj_str_copy(path), 0, 0, 0, recId) != pjsuaConstants.PJ_SUCCESS) {
            Log.e(THIS_FILE, "Can't create the recorder for " + path);
            return;
        }
        int recSlot = pjsua.recorder_get_conf_port(recId[0]);
        // Connecting the call's port (remote audio) and port 0 (the local sound device) to the
        // recorder puts both sides in the file.
        pjsua.conf_connect(pjsua.call_get_conf_port(callId), recSlot);
        pjsua.conf_connect(0, recSlot);
        // Kept by call id so that stopRecording, onCallEnded and sipStop can destroy the recorder.
        recorders.put(callId, recId[0]);
        userAgentReceiver.setRecording(callId, true);
    }

    public void stopRecording(int callId) throws SameThreadException {
        // remove returns null for a call that isn't being recorded, so a second stop does nothing.
        Integer recId = recorders.remove(callId);
        if (recId != null) {
            pjsua.recorder_destroy(recId);
            userAgentReceiver.setRecording(callId, false);
        }
    }

    public boolean canRecord(int callId) {
        SipCallSession call = getCallInfo(callId);
        // Needs a running stack, a confirmed call and no recorder already on that call.
        return created && call != null && call.getCallState() == SipCallSession.InvState.CONFIRMED
                && !recorders.containsKey(callId);
    }

    /**
     * way: 1 to the local speaker, 2 to the remote party, 3 both.
     */
    public void playWaveFile(String path, int callId, int way) throws SameThreadException {
        if (!created) {
            return;
        }
        // Any file already playing for this call is stopped first, so a call has at most one
        // player.
        stopPlaying(callId);
        int[] playerId = new int[1];
        if (pjsua.player_create(pjsua.pj_str_copy(path), 1, playerId) != pjsuaConstants.PJ_SUCCESS) {
            Log.e(THIS_FILE, "Can't play " + path);
            return;
        }
        int playerSlot = pjsua.player_get_conf_port(playerId[0]);
        // way is a bit mask: bit 1 connects to port 0, the local sound device, and bit 2 to the
        // call's port, so way 3 plays to both; the remote side is skipped when the call isn't
        // active.
        if ((way & 1) != 0) {
            pjsua.conf_connect(playerSlot, 0);
        }
        if ((way & 2) != 0 && pjsua.call_is_active(callId) == pjsuaConstants.PJ_TRUE) {
            pjsua.conf_connect(playerSlot, pjsua.call_get_conf_port(callId));
        }
        // Kept even when no connection was made, so stopPlaying can still destroy the player.
        players.put(callId, playerId[0]);
    }

    public void stopPlaying(int callId) throws SameThreadException {
        Integer playerId = players.remove(callId);
        if (playerId != null) {
            pjsua.player_destroy(playerId);
        }
    }

    /**
     * End of a played file: the player goes and the phone hears ON_PLAY_FINISHED.
     */
    void onPlayerEof(final int playerId) {
        // Runs later on the executor, so the players map is changed only from that thread.
        service.getExecutor().execute(new ABTOSipService.SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                Integer callId = null;
                // getValue() is unboxed for ==, so values are compared, not references; an id not
                // found means the player was already stopped, and no message is sent.
                for (Map.Entry<Integer, Integer> entry : players.entrySet()) {
                    if (entry.getValue() == playerId) {
                        callId = entry.getKey();
                    }
                }
                if (callId == null) {
                    return;
                }
                stopPlaying(callId);
                service.sendMsgToPhone(AbtoPhone.ON_PLAY_FINISHED, new Bundle());
            }
        });
    }

    /**
     * Releases what a finished call still holds.
     */
    void onCallEnded(final int callId) {
        // Each step does nothing when the call holds no such resource.
        service.getExecutor().execute(new ABTOSipService.SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                stopRecording(callId);
                stopPlaying(callId);
                // Integer.valueOf makes remove drop the element equal to callId, not the element
                // at index callId.
                callsHeldForGsm.remove(Integer.valueOf(callId));
            }
        });
    }

    // ---------- Messages, presence, NOTIFY, ZRTP ----------

    /**
     * Sends a MESSAGE; the queued row that the service stored for it is found by its receiver
     * and body, and its id travels as user data up to the delivery status.
     */
    public void sendMessage(String callee, String message, long accountId) throws SameThreadException {
        ToCall toCall = sanitizeSipUri(callee, accountId);
        if (toCall == null) {
            Log.e(THIS_FILE, "Can't send the message to " + callee);
            return;
        }
        // Stays -1 when no queued row matches, leaving no row to mark as failed.
        long msgId = -1;
        Cursor c = getProvider().query(SipMessage.MESSAGE_URI, null,
                SipMessage.FIELD_TO + "=? AND " + SipMessage.FIELD_BODY + "=? AND " + SipMessage.FIELD_TYPE + "=?",
                new String[]{SipUri.getCanonicalSipContact(callee), message, String.valueOf(SipMessage.MESSAGE_TYPE_QUEUED)},
                null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // When several queued rows share receiver and body, the highest id is taken,
                    // e.g. rows 12 and 15 give 15.
                    msgId = Math.max(msgId, new SipMessage(c).getId());
                }
            } finally {
                c.close();
            }
        }
        int status = pjsua.im_send(toCall.getPjsipAccountId(), pjsua.pj_str_copy(toCall.getCallee()),
                pjsua.pj_str_copy("text/plain"), pjsua.pj_str_copy(message), null, msgId);
        // A send the stack refused marks the row 500 here; without a found row there is nothing to
        // mark.
        if (status != pjsuaConstants.PJ_SUCCESS && msgId != -1) {
            userAgentReceiver.updateMessageStatus(msgId, 500);
        }
    }

    public int addBuddy(String uri) throws SameThreadException {
        if (!created) {
            return -1;
        }
        pj_str_t buddyUri = pjsua.pj_str_copy(uri);
        // An existing buddy's id is returned, so adding the same URI twice gives one buddy.
        int buddyId = pjsua.buddy_find(buddyUri);
        if (buddyId != pjsuaConstants.PJSUA_INVALID_ID) {
            return buddyId;
        }
        pjsua_buddy_config cfg = new pjsua_buddy_config();
        cfg.setUri(buddyUri);
        // The buddy's presence is subscribed to as it is added.
        cfg.setSubscribe(1);
        int[] id = new int[1];
        if (pjsua.buddy_add(cfg, id) == pjsuaConstants.PJ_SUCCESS) {
            return id[0];
        }
        // -1 covers both a stopped stack and an add the stack refused.
        return -1;
    }

    public void removeBuddy(String uri) throws SameThreadException {
        if (!created) {
            return;
        }
        int buddyId = pjsua.buddy_find(pjsua.pj_str_copy(uri));
        if (buddyId != pjsuaConstants.PJSUA_INVALID_ID) {
            // The presence subscription is ended before the buddy is deleted.
            pjsua.buddy_subscribe_pres(buddyId, 0);
            pjsua.buddy_del(buddyId);
        }
    }

    public void setPresence(SipManager.PresenceStatus presence, String statusText, long accountId) throws SameThreadException {
        Integer pjId = getPjsuaId(accountId);
        // Does nothing while the stack is stopped or for an account with no stack id.
        if (!created || pjId == null) {
            return;
        }
        pjrpid_element pr = new pjrpid_element();
        // AWAY and BUSY map to their RPID activity; any other status keeps UNKNOWN.
        pjrpid_activity activity = pjrpid_activity.PJRPID_ACTIVITY_UNKNOWN;
        if (presence == SipManager.PresenceStatus.AWAY) {
            activity = pjrpid_activity.PJRPID_ACTIVITY_AWAY;
        } else if (presence == SipManager.PresenceStatus.BUSY) {
            activity = pjrpid_activity.PJRPID_ACTIVITY_BUSY;
        }
        pr.setActivity(activity);
        pr.setNote(pjsua.pj_str_copy(statusText != null ? statusText : ""));
        // Every status but OFFLINE and UNKNOWN is published as online, together with the activity
        // and note.
        boolean online = presence != SipManager.PresenceStatus.OFFLINE && presence != SipManager.PresenceStatus.UNKNOWN;
        pjsua.acc_set_online_status2(pjId, online ? 1 : 0, pr);
    }

    public void sendNotify(String callee, String body, long accountId, String event) throws SameThreadException {
        ToCall toCall = sanitizeSipUri(callee, accountId);
        if (toCall == null) {
            Log.e(THIS_FILE, "Can't notify " + callee);
            return;
        }
        // The "dialog" event gets the dialog-info XML type; any other event is sent as text/plain.
        String contentType = "dialog".equals(event) ? "application/dialog-info+xml" : "text/plain";
        pjsua.send_notify(toCall.getPjsipAccountId(), pjsua.pj_str_copy(toCall.getCallee()),
                pjsua.pj_str_copy(event), pjsua.pj_str_copy(contentType), pjsua.pj_str_copy(body));
    }

    public void zrtpSASVerified(int callId) throws SameThreadException {
        // 1 marks the call's ZRTP SAS as verified; zrtpSASRevoke passes 0 to withdraw that.
        pjsua.zrtp_sas_verified(callId, 1);
    }

    public void zrtpSASRevoke(int callId) throws SameThreadException {
        pjsua.zrtp_sas_verified(callId, 0);
    }

    public static String pjStrToString(pj_str_t str) {
        // Null strings from the stack read as "", so callers can append the result without null
        // checks.
        if (str == null || str.getPtr() == null) {
            return "";
        }
        return str.getPtr();
    }

    /**
     * Out-of-dialog NOTIFY requests from the stack.
     */
    private static class NotifyHandler extends CustomNotifyHandlerCallback {
        private final SipService sipService;

        NotifyHandler(SipService sipService) {
            this.sipService = sipService;
        }

        @Override
        public void on_notify_received(int acc_id, pj_str_t contact, pj_str_t event, pj_str_t body) {
            Log.d(THIS_FILE, "NOTIFY " + pjStrToString(event) + " from " + pjStrToString(contact));
            Bundle data = new Bundle();
            // The stack's account id is turned into the database id, SipProfile.INVALID_ID when it
            // isn't mapped.
            data.putLong("acc_id", sipService.getAccountDbId(acc_id));
            data.putString("message", pjStrToString(body));
            sipService.service.sendMsgToPhone(AbtoPhone.ON_SIP_NOTIFY_EVENT, data);
        }
    }
}
