/*
 * Three callbacks keyed by call id: SAS with verified flag, error codes, secure state.
 */
package org.welrivel.sdk;

public interface OnZRTPEventHandler {
    void onZrtpSas(int callId, String sas, boolean verified);

    void onZrtpError(int callId, int code, int subcode);

    void onZrtpSecureState(int callId, boolean secured);
}
