/*
 * Turns the native SIP stack's callbacks into per-call sessions, call-log and message rows, and
 * Bundle messages for the phone. Every call callback first runs updateCallInfo, which refreshes or
 * creates the SipCallSession and returns its previous state, so on_call_state can act on real
 * transitions only. The four call maps share the callsList lock, and each of them is filled,
 * emptied and read under it. A call refused as busy is tracked from on_incoming_call until
 * onCallDisconnected, which still logs it but sends the phone nothing. initService must run before
 * any callback, since every handler reaches the service through pjService.
 */
package org.welrivel.voip;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipProfileState;
import org.welrivel.api.SipUri;
import org.welrivel.jni.Callback;
import org.welrivel.jni.SWIGTYPE_p_pjsip_rx_data;
import org.welrivel.jni.pj_str_t;
import org.welrivel.jni.pjmedia_rect_size;
import org.welrivel.jni.pjrpid_activity;
import org.welrivel.jni.pjrpid_element;
import org.welrivel.jni.pjsip_event;
import org.welrivel.jni.pjsua;
import org.welrivel.jni.pjsuaConstants;
import org.welrivel.jni.pjsua_acc_info;
import org.welrivel.jni.pjsua_buddy_info;
import org.welrivel.jni.pjsua_call_info;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnCallHeldListener;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.Log;

import static org.welrivel.voip.SipService.pjStrToString;

/**
 * Receives the stack's callbacks (on the stack's threads), keeps one SipCallSession per call,
 * stores call logs and messages, and reports everything to the phone as events.
 */
public class UAStateReceiver extends Callback {

    private static final String THIS_FILE = "SIP UA Receiver";

    /**
     * Broadcast once a call-log row has been stored, with its row id as the extra "call_log_id".
     */
    public static final String ACTION_CALL_LOG_ADDED = "org.welrivel.calllog.ACTION_CALL_LOG_ADDED";

    /**
     * Set by initService; service() and every handler dereference it.
     */
    private SipService pjService;
    /**
     * Keyed by the stack's call id; also serves as the lock for callsStart, busyCalls and
     * sipCallIds.
     */
    private final Map<Integer, SipCallSession> callsList = new HashMap<>();
    /** Epoch ms each call began */
    private final Map<Integer, Long> callsStart = new HashMap<>();
    /** Incoming calls refused as busy: the phone never hears of them */
    private final Set<Integer> busyCalls = new HashSet<>();
    /** SIP Call-ID of each call, to tell a new call from an earlier one with the same id */
    private final Map<Integer, String> sipCallIds = new HashMap<>();

    public void initService(SipService srv) {
        pjService = srv;
    }

    /**
     * Resolved on each call rather than cached, so it follows whatever service pjService holds at
     * that moment.
     */
    private ABTOSipService service() {
        return pjService.getService();
    }

    // ---------- Calls ----------

    @Override
    public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {
        // Refreshing first also registers the new call in callsList, which the busy check below
        // depends on.
        SipCallSession call = updateCallInfo(call_id);
        if (call == null) {
            return;
        }
        ABTOSipService service = service();
        Log.d(THIS_FILE, "Incoming call " + call_id + " from " + call.getRemoteContact());

        // The new call is excluded; it is already in callsList and would otherwise count as the
        // call in progress.
        SipCallSession other = getActiveCallInProgress(call_id);
        // When multiple calls are not supported, a second call is refused with 486 (Busy Here). It
        // is marked before the hangup so that onCallDisconnected, reached from the resulting
        // DISCONNECTED state, keeps it hidden from the phone.
        if (!service.supportMultipleCalls && other != null) {
            Log.d(THIS_FILE, "Busy with call " + other.getCallId() + ", reject " + call_id);
            synchronized (callsList) {
                busyCalls.add(call_id);
            }
            pjsua.call_hangup(call_id, 486, null, null);
            return;
        }

        Bundle data = new Bundle();
        data.putInt("call_id", call_id);
        // The phone learns the call id before the INCOMING message that refers to it.
        service.sendMsgToPhone(AbtoPhone.SET_CALL_ID, data);

        data = new Bundle();
        data.putString("remote_contact", call.getRemoteContact());
        data.putLong("acc_id", call.getAccId());
        data.putString("sipPacket", call.getSipPacket());
        service.sendMsgToPhone(AbtoPhone.INCOMING, data);

        Bundle intentData = new Bundle();
        intentData.putLong("acc_id", call.getAccId());
        intentData.putLong("call_id", call_id);
        intentData.putString("remote_contact", call.getRemoteContact());
        intentData.putString("sipPacket", call.getSipPacket());
        intentData.putBoolean("hasVideo", call.mediaHasVideo());
        service.startCallIntent(intentData);

        // 180 Ringing is sent first. A positive auto-answer value is then used as the status code
        // of the answer, with video off.
        pjsua.call_answer(call_id, 180, null, null);
        int autoAnswer = service.shouldAutoAnswer(call.getRemoteContact(), service.getAccount(call.getAccId()), null);
        if (autoAnswer > 0) {
            Log.d(THIS_FILE, "Auto answer call " + call_id + " with " + autoAnswer);
            pjsua.call_answer_with_video(call_id, autoAnswer, 0);
        }
    }

    @Override
    public void on_call_state(int call_id, pjsip_event e) {
        int[] previous = new int[1];
        // previous[0] receives the state before this refresh, which lets each case below ignore
        // repeats of the same state.
        SipCallSession call = updateCallInfo(call_id, previous);
        if (call == null) {
            return;
        }
        int previousState = previous[0];
        int state = call.getCallState();
        Log.d(THIS_FILE, "Call " + call_id + " state " + previousState + " -> " + state);
        ABTOSipService service = service();
        switch (state) {
            case SipCallSession.InvState.CALLING:
            case SipCallSession.InvState.EARLY: {
                int code = call.getLastStatusCode();
                // Only provisional responses (1xx) of outgoing calls are reported as remote
                // alerting, for both CALLING and EARLY.
                if (!call.isIncoming() && code >= 100 && code < 200) {
                    Bundle data = new Bundle();
                    data.putLong("acc_id", call.getAccId());
                    data.putInt("status_code", code);
                    service.sendMsgToPhone(AbtoPhone.ON_REMOTE_ALLERTING, data);
                }
                break;
            }
            case SipCallSession.InvState.CONFIRMED: {
                // A repeated CONFIRMED, for example after a re-INVITE, must not reset the connect
                // time that the call-log duration is based on.
                if (previousState == SipCallSession.InvState.CONFIRMED) {
                    break;
                }
                call.setConnectStart(System.currentTimeMillis());
                pjService.mediaManager.restoreRinger();
                Bundle data = new Bundle();
                data.putInt("call_id", call_id);
                data.putString("remote_contact", call.getRemoteContact());
                service.sendMsgToPhone(AbtoPhone.CONFIRMED, data);
                break;
            }
            case SipCallSession.InvState.DISCONNECTED: {
                // Guards against a second DISCONNECTED report, which would store a duplicate
                // call-log row and end the call twice.
                if (previousState != SipCallSession.InvState.DISCONNECTED) {
                    onCallDisconnected(call);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs once per call. It stores the call-log row, announces it, ends the call in SipService
     * and then informs the phone, unless the call was refused as busy.
     */
    private void onCallDisconnected(SipCallSession call) {
        ABTOSipService service = service();
        int callId = call.getCallId();
        pjService.mediaManager.restoreRinger();

        long now = System.currentTimeMillis();
        Long start;
        boolean refusedAsBusy;
        synchronized (callsList) {
            start = callsStart.get(callId);
            // remove returns true only when the id was present, so the busy flag is read and
            // cleared in one step.
            refusedAsBusy = busyCalls.remove(callId);
        }
        SipProfile account = service.getAccount(call.getAccId());
        ContentValues cv = new ContentValues();
        // Falls back to the current time when no start was recorded for the id.
        cv.put("date", start != null ? start : now);
        // Whole seconds from connect to now. For example, a connect at 10,000 ms and now at 75,500
        // ms give 65. A call that never connected gets 0.
        cv.put("duration", call.getConnectStart() > 0 ? (int) ((now - call.getConnectStart()) / 1000) : 0);
        cv.put("number", call.getRemoteContact());
        // An incoming call that never connected is logged as missed. Outgoing calls are logged as
        // outgoing whether or not they connected.
        cv.put("type", call.isIncoming() ? (call.getConnectStart() > 0 ? Calls.INCOMING_TYPE : Calls.MISSED_TYPE)
                : Calls.OUTGOING_TYPE);
        cv.put("status_code", call.getLastStatusCode());
        cv.put("status_text", call.getLastStatusText());
        cv.put("account_id", account != null ? account.acc_id : "");
        cv.put("is_local_hangup", 0);
        // Stays -1 when the insert throws or returns no uri; the broadcast is then skipped, but
        // DISCONNECTED still carries -1.
        long callLogId = -1;
        try {
            Uri uri = pjService.getProvider().insert(SipManager.CALLLOG_URI, cv);
            if (uri != null) {
                callLogId = ContentUris.parseId(uri);
            }
        } catch (Exception ex) {
            Log.e(THIS_FILE, "Can't store the call log", ex);
        }
        if (callLogId != -1) {
            Intent intent = new Intent(ACTION_CALL_LOG_ADDED);
            // Restricts the broadcast to this app's own package.
            intent.setPackage(service.getPackageName());
            intent.putExtra("call_log_id", callLogId);
            service.sendBroadcast(intent);
        }
        // Runs before the busy check, so refused calls are also ended in SipService.
        pjService.onCallEnded(callId);
        if (refusedAsBusy) {
            return;
        }

        Bundle data = new Bundle();
        int code = call.getLastStatusCode();
        // A final error of an outgoing call (487 only answers our own CANCEL), before its disconnect
        if (!call.isIncoming() && code >= 300 && code != 487) {
            data.putString("remote_contact", call.getRemoteContact());
            data.putString("message", call.getLastStatusText());
            data.putInt("code", code);
            service.sendMsgToPhone(AbtoPhone.ON_CALL_ERROR, data);
            // A fresh Bundle keeps the error keys out of the DISCONNECTED message.
            data = new Bundle();
        }
        data.putInt("call_log_id", (int) callLogId);
        data.putInt("call_id", callId);
        data.putInt("code", call.getLastStatusCode());
        data.putString("remote_contact", call.getRemoteContact());
        data.putString("sipPacket", call.getSipPacket());
        service.sendMsgToPhone(AbtoPhone.DISCONNECTED, data);

        Bundle intentData = new Bundle();
        intentData.putLong("acc_id", call.getAccId());
        intentData.putLong("call_id", callId);
        intentData.putString("remote_contact", call.getRemoteContact());
        intentData.putLong("code", call.getLastStatusCode());
        intentData.putString("status_text", call.getLastStatusText());
        service.endCallIntent(intentData);
    }

    @Override
    public void on_call_media_state(int call_id) {
        SipCallSession call = updateCallInfo(call_id);
        if (call == null) {
            return;
        }
        int slot = call.getConfPort();
        // Port 0 of the conference bridge is the sound device. A slot of 0 or below is skipped,
        // and so is any media status other than ACTIVE, such as held media.
        if (call.getMediaStatus() == SipCallSession.MediaStatus.ACTIVE && slot > 0) {
            // The call is heard on the sound device and hears the microphone
            pjsua.conf_connect(slot, 0);
            pjsua.conf_connect(0, slot);
        }
        Bundle data = new Bundle();
        // The media status is mapped to a hold state and sent whether or not audio was connected
        // above.
        data.putInt("is_held", OnCallHeldListener.HoldState.getByValue(call.getMediaStatus()).getValue());
        data.putInt("localWndId", pjsua.call_get_vid_stream_local_wnd_id(call_id));
        data.putInt("remoteWndId", pjsua.call_get_vid_stream_remote_wnd_id(call_id));
        service().sendMsgToPhone(AbtoPhone.ON_MEDIA_STATE, data);
    }

    @Override
    public void on_dtmf_digit(int call_id, int digit) {
        Bundle data = new Bundle();
        data.putInt("tone_digit", digit);
        service().sendMsgToPhone(AbtoPhone.ON_DTMF_RECEIVED, data);
    }

    @Override
    public void on_call_transfer_status(int call_id, int st_code, pj_str_t st_text, int is_final) {
        Bundle data = new Bundle();
        data.putInt("call_id", call_id);
        data.putInt("status_code", st_code);
        data.putString("status_text", pjStrToString(st_text));
        service().sendMsgToPhone(AbtoPhone.ON_CALL_TRANSFER_STATUS, data);
    }

    @Override
    public void on_call_transfer_request(int call_id, pj_str_t dst, int[] code) {
        Bundle data = new Bundle();
        data.putInt("call_id", call_id);
        data.putString("remote_contact", pjStrToString(dst));
        service().sendMsgToPhone(AbtoPhone.ON_CALL_TRANSFER_REQUEST, data);
    }

    @Override
    public void on_video_fmt_changed(int call_id, pjmedia_rect_size size) {
        Bundle data = new Bundle();
        data.putInt("call_id", call_id);
        // The native width and height are narrowed to int for the Bundle.
        data.putInt("fmt_width", (int) size.getW());
        data.putInt("fmt_height", (int) size.getH());
        service().sendMsgToPhone(AbtoPhone.ON_VIDEO_FMT_CHANGED, data);
    }

    @Override
    public void on_player_eof(int player_id) {
        pjService.onPlayerEof(player_id);
    }

    @Override
    public void on_zrtp_show_sas(int call_id, pj_str_t sas, int verified) {
        pjService.zrtpReceiver.onShowSas(call_id, pjStrToString(sas), verified);
    }

    @Override
    public void on_zrtp_secure_on(int call_id, pj_str_t cipher) {
        pjService.zrtpReceiver.onSecureState(call_id, true);
    }

    @Override
    public void on_zrtp_secure_off(int call_id) {
        pjService.zrtpReceiver.onSecureState(call_id, false);
    }

    @Override
    public void on_zrtp_error(int call_id, int code, int subcode) {
        pjService.zrtpReceiver.onError(call_id, code, subcode);
    }

    /**
     * Refreshes the session of the call from the stack; a new session when the id is new or
     * was used by an earlier call (another SIP Call-ID). null when the stack doesn't know the call.
     */
    private SipCallSession updateCallInfo(int callId) {
        return updateCallInfo(callId, new int[1]);
    }

    /**
     * As updateCallInfo(int); previousState[0] gets the state the session had before (NULL for
     * a new one).
     */
    private SipCallSession updateCallInfo(int callId, int[] previousState) {
        pjsua_call_info ci = new pjsua_call_info();
        // When the stack no longer knows the call, the cached session is returned unchanged. Its
        // current state then becomes the "previous" state, so nothing counts as a transition.
        if (pjsua.call_get_info(callId, ci) != pjsuaConstants.PJ_SUCCESS) {
            Log.w(THIS_FILE, "No info for call " + callId);
            synchronized (callsList) {
                SipCallSession call = callsList.get(callId);
                previousState[0] = call != null ? call.getCallState() : SipCallSession.InvState.NULL;
                return call;
            }
        }
        int state = ci.getState().swigValue();
        String sipCallId = pjStrToString(ci.getCall_id());
        synchronized (callsList) {
            SipCallSession call = callsList.get(callId);
            // A different SIP Call-ID under the same id starts a new session with a fresh start
            // time, so the old call's state and connect time don't leak into the new one.
            if (call == null || !sipCallId.equals(sipCallIds.get(callId))) {
                call = new SipCallSession();
                call.setCallId(callId);
                callsList.put(callId, call);
                callsStart.put(callId, System.currentTimeMillis());
                sipCallIds.put(callId, sipCallId);
            }
            previousState[0] = call.getCallState();
            call.setCallState(state);
            // A role value of 1 marks the call as incoming.
            call.setIncoming(ci.getRole() == 1);
            call.setRemoteContact(pjStrToString(ci.getRemote_info()));
            // Stack account ids are translated to database ids, which is what getAccount and the
            // phone messages use.
            call.setAccId(pjService.getAccountDbId(ci.getAcc_id()));
            try {
                call.setLastStatusCode(ci.getLast_status().swigValue());
            } catch (IllegalArgumentException ex) {
                Log.w(THIS_FILE, "Unknown status code for call " + callId);
            }
            call.setLastStatusText(pjStrToString(ci.getLast_status_text()));
            call.setMediaStatus(ci.getMedia_status().swigValue());
            // Before CONFIRMED, video counts if either side offers it; afterwards both sides need
            // it. For example, a local count of 1 and a remote count of 0 give true while ringing
            // and false once confirmed.
            boolean video = state < SipCallSession.InvState.CONFIRMED
                    ? (ci.getVid_cnt() > 0 || ci.getRem_vid_cnt() > 0)
                    : (ci.getVid_cnt() > 0 && ci.getRem_vid_cnt() > 0);
            call.setMediaHasVideo(video);
            call.setConfPort(ci.getConf_slot());
            String packet = pjStrToString(ci.getLast_rx_packet());
            // Events without a received packet keep the last one stored, so getSipPacket still
            // returns the latest SIP message.
            if (!packet.isEmpty()) {
                call.setSipPacket(packet);
            }
            return call;
        }
    }

    void setRecording(int callId, boolean recording) {
        synchronized (callsList) {
            SipCallSession call = callsList.get(callId);
            if (call != null) {
                call.setRecording(recording);
            }
        }
    }

    public SipCallSession getCallInfo(int callId) {
        synchronized (callsList) {
            return callsList.get(callId);
        }
    }

    public SipCallSession[] getCalls() {
        synchronized (callsList) {
            // Returns a snapshot array, so callers can iterate it without holding the lock.
            return callsList.values().toArray(new SipCallSession[0]);
        }
    }

    /**
     * The first call that has not ended, null when none.
     */
    public SipCallSession getActiveCallInProgress() {
        return getActiveCallInProgress(SipCallSession.INVALID_CALL_ID);
    }

    private SipCallSession getActiveCallInProgress(int exceptCallId) {
        synchronized (callsList) {
            for (SipCallSession call : callsList.values()) {
                // Sessions in state NULL and sessions past their end are skipped. The order among
                // several matches follows the HashMap and is not defined.
                if (call.getCallId() != exceptCallId && call.getCallState() != SipCallSession.InvState.NULL
                        && !call.isAfterEnded()) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * All four maps are cleared together, so a reused id cannot meet a stale Call-ID, start time
     * or busy flag.
     */
    void clearCalls() {
        synchronized (callsList) {
            callsList.clear();
            callsStart.clear();
            busyCalls.clear();
            sipCallIds.clear();
        }
    }

    // ---------- Accounts ----------

    @Override
    public void on_reg_state(int acc_id) {
        pjsua_acc_info info = new pjsua_acc_info();
        if (pjsua.acc_get_info(acc_id, info) != pjsuaConstants.PJ_SUCCESS) {
            return;
        }
        ABTOSipService service = service();
        // Called as soon as info is available, before the result is classified.
        pjService.registrationAnswered(acc_id);
        long dbId = pjService.getAccountDbId(acc_id);
        int code;
        try {
            code = info.getStatus().swigValue();
        } catch (IllegalArgumentException e) {
            // A status with no enum mapping is treated as 500, so it falls into the failure branch
            // below.
            code = 500;
        }
        String text = pjStrToString(info.getStatus_text());
        int expires = info.getExpires();
        Log.d(THIS_FILE, "Account " + dbId + " (" + acc_id + ") registration: " + code + " " + text + ", expires " + expires);

        SipProfile account = service.getAccount(dbId);
        // With no stored profile, a bare state is written, keyed only by the ids set below.
        SipProfileState ps = account != null ? new SipProfileState(account) : new SipProfileState();
        ps.setAccountId(dbId);
        ps.setPjsuaId(acc_id);
        ps.setAddedStatus(pjsuaConstants.PJ_SUCCESS);
        ps.setStatusCode(code);
        ps.setStatusText(text);
        ps.setExpires(expires);
        pjService.writeProfileState(ps);

        Bundle data = new Bundle();
        data.putLong("acc_id", dbId);
        // A 2xx with a positive expires sends one message code, and a 2xx with expires of 0 or
        // below sends another. A 401, or a code of 0 or below, sends ON_REGISTRATION_FAILED. A 1xx
        // sends nothing.
        if (code >= 200 && code < 300) {
            service.sendMsgToPhone(expires > 0 ? 4 : 5, data);
        } else if (code >= 300 || code <= 0) {
            data.putInt("status_code", code);
            data.putString("status_text", text);
            service.sendMsgToPhone(AbtoPhone.ON_REGISTRATION_FAILED, data);
        }
    }

    @Override
    public void on_mwi_info(int acc_id, pj_str_t mime_type, pj_str_t body) {
        Bundle data = new Bundle();
        // MWI bodies are passed through raw, with their MIME type, for the phone to parse.
        data.putLong("acc_id", pjService.getAccountDbId(acc_id));
        data.putString("message", pjStrToString(body));
        data.putString("mime", pjStrToString(mime_type));
        service().sendMsgToPhone(AbtoPhone.ON_MWI_INFO, data);
    }

    // ---------- Messages and presence ----------

    @Override
    public void on_pager(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact, pj_str_t mime_type, pj_str_t body) {
        String fromStr = pjStrToString(from);
        String toStr = pjStrToString(to);
        String bodyStr = pjStrToString(body);
        // Canonical forms are stored for both ends, while the raw From is kept as the message's
        // last field.
        String canonicFrom = SipUri.getCanonicalSipContact(fromStr);
        Log.d(THIS_FILE, "MESSAGE from " + fromStr + " to " + toStr);

        SipMessage msg = new SipMessage(canonicFrom, toStr, SipUri.getCanonicalSipContact(toStr), bodyStr, pjStrToString(mime_type),
                System.currentTimeMillis(), SipMessage.MESSAGE_TYPE_INBOX, fromStr);
        // A failed insert is only logged. The phone is still told about the message.
        try {
            pjService.getProvider().insert(SipMessage.MESSAGE_URI, msg.getContentValues());
        } catch (Exception ex) {
            Log.e(THIS_FILE, "Can't store the message", ex);
        }

        Bundle data = new Bundle();
        data.putString("message", bodyStr);
        data.putString("remote_contact", fromStr);
        // The "acc_id" key here carries the raw To string.
        data.putString("acc_id", toStr);
        service().sendMsgToPhone(AbtoPhone.ON_PAGER, data);
    }

    @Override
    public void on_pager_status(int call_id, pj_str_t to, pj_str_t body, long user_data, int status, pj_str_t reason) {
        Log.d(THIS_FILE, "MESSAGE to " + pjStrToString(to) + ": " + status + " " + pjStrToString(reason));
        // Provisional responses are only logged. user_data is passed on as the message row id to
        // update.
        if (status >= 200) {
            updateMessageStatus(user_data, status);
        }
    }

    /**
     * Marks the sent message row delivered (2xx) or failed and tells the phone.
     */
    void updateMessageStatus(long msgId, int status) {
        // An id of -1 skips the database update, but the phone is still sent ON_PAGER_STATUS.
        if (msgId != -1) {
            ContentValues cv = new ContentValues();
            // Only 2xx marks the message as sent; for example, 408 marks it failed.
            cv.put(SipMessage.FIELD_TYPE, status >= 200 && status < 300
                    ? SipMessage.MESSAGE_TYPE_SENT : SipMessage.MESSAGE_TYPE_FAILED);
            cv.put(SipMessage.FIELD_STATUS, status);
            pjService.getProvider().update(SipMessage.MESSAGE_URI, cv, SipMessage.FIELD_ID + "=?",
                    new String[]{String.valueOf(msgId)});
        }
        Bundle data = new Bundle();
        data.putLong("message", msgId);
        service().sendMsgToPhone(AbtoPhone.ON_PAGER_STATUS, data);
    }

    @Override
    public void on_buddy_state(int buddy_id) {
        pjsua_buddy_info info = new pjsua_buddy_info();
        if (pjsua.buddy_get_info(buddy_id, info) != pjsuaConstants.PJ_SUCCESS) {
            return;
        }
        SipManager.PresenceStatus presence;
        String note = "";
        // Status 1 starts as ONLINE and may be refined by the RPID activity. Status 2 is OFFLINE,
        // and any other value is UNKNOWN.
        switch (info.getStatus()) {
            case 1: {
                presence = SipManager.PresenceStatus.ONLINE;
                pjrpid_element rpid = info.getRpid();
                if (rpid != null) {
                    if (rpid.getActivity() == pjrpid_activity.PJRPID_ACTIVITY_AWAY) {
                        presence = SipManager.PresenceStatus.AWAY;
                    } else if (rpid.getActivity() == pjrpid_activity.PJRPID_ACTIVITY_BUSY) {
                        presence = SipManager.PresenceStatus.BUSY;
                    }
                    note = pjStrToString(rpid.getNote());
                }
                break;
            }
            case 2:
                presence = SipManager.PresenceStatus.OFFLINE;
                break;
            default:
                presence = SipManager.PresenceStatus.UNKNOWN;
                break;
        }
        Bundle data = new Bundle();
        data.putString("remote_contact", pjStrToString(info.getUri()));
        // The phone receives the enum ordinal, so reordering PresenceStatus changes the values it
        // sees.
        data.putInt("status_code", presence.ordinal());
        // The RPID note takes priority, and the buddy status text is used only when the note is
        // empty.
        data.putString("status_text", note.isEmpty() ? pjStrToString(info.getStatus_text()) : note);
        service().sendMsgToPhone(AbtoPhone.ON_BUDDY_STATE, data);
    }
}
