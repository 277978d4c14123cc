/*
 * Turns a call's ZRTP state, read from the native pjsua stack, into Bundle messages for the phone,
 * delivered through the service given at construction. updateZrtpInfos queries the stack and, on
 * success, sends the SAS message first and the secure-state message second; on failure it only
 * logs. onError sends a third message type on its own, and every message carries the call id under
 * "call_id".
 */
package org.welrivel.voip;

import android.os.Bundle;

import org.welrivel.jni.pjsua;
import org.welrivel.jni.pjsuaConstants;
import org.welrivel.jni.pjsua_zrtp_info;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.service.ABTOSipService.SameThreadException;
import org.welrivel.utils.Log;

/**
 * ZRTP state of the calls, reported to the phone.
 */
public class ZrtpStateReceiver {

    private static final String THIS_FILE = "ZrtpStateReceiver";

    private final SipService pjService;

    public ZrtpStateReceiver(SipService pjService) {
        this.pjService = pjService;
    }

    /**
     * Reads the call's ZRTP state from the stack and reports its SAS and whether it is secure.
     */
    public void updateZrtpInfos(int callId) throws SameThreadException {
        pjsua_zrtp_info info = new pjsua_zrtp_info();
        // Any status other than PJ_SUCCESS means the stack gave no ZRTP data for this call, and
        // returning here sends neither message.
        if (pjsua.call_get_zrtp_info(callId, info) != pjsuaConstants.PJ_SUCCESS) {
            Log.w(THIS_FILE, "No ZRTP info for call " + callId);
            return;
        }
        onShowSas(callId, SipService.pjStrToString(info.getSas()), info.getSas_verified());
        // The native secure flag is an int: 0 is reported as false and any other value, such as 1,
        // as true.
        onSecureState(callId, info.getSecure() != 0);
    }

    void onShowSas(int callId, String sas, int verified) {
        Bundle data = new Bundle();
        data.putInt("call_id", callId);
        data.putString("zrtp_sas", sas);
        // The verified flag is passed on as the raw int, not turned into a boolean, under this
        // exact key.
        data.putInt("zrtp_sasi_verified", verified);
        pjService.getService().sendMsgToPhone(AbtoPhone.ON_ZRTP_SHOW_SAS, data);
    }

    void onSecureState(int callId, boolean secure) {
        Bundle data = new Bundle();
        data.putInt("call_id", callId);
        data.putBoolean("zrtp_secure_state", secure);
        pjService.getService().sendMsgToPhone(AbtoPhone.ON_ZRTP_SECURE_STATE, data);
    }

    void onError(int callId, int code, int subcode) {
        Bundle data = new Bundle();
        data.putInt("call_id", callId);
        data.putInt("zrtp_error_code", code);
        data.putInt("zrtp_error_subcode", subcode);
        pjService.getService().sendMsgToPhone(AbtoPhone.ON_ZRTP_ERROR, data);
    }
}
