/*
 * Single-method callback receiving the remote contact and account id of incoming calls.
 */
package org.welrivel.sdk;

public interface OnIncomingCallListener {
    void OnIncomingCall(String remoteContact, long accountId);
}
