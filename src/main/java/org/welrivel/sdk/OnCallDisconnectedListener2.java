package org.welrivel.sdk;

/**
 * Also gets the raw SIP packet that ended the call.
 */
public interface OnCallDisconnectedListener2 extends OnCallDisconnectedListener {
    void onCallDisconnected(String remoteContact, int callId, int statusCode, String sipPacket);
}
