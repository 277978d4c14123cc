package org.welrivel.sdk;

/**
 * Also gets the raw SIP packet of the INVITE.
 */
public interface OnIncomingCallListener2 extends OnIncomingCallListener {
    void OnIncomingCall(String remoteContact, long accountId, String sipPacket);
}
