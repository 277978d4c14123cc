/*
 * Callback receiving remote contact, call id and status code on disconnect.
 */
package org.welrivel.sdk;

public interface OnCallDisconnectedListener {
    void onCallDisconnected(String remoteContact, int callId, int statusCode);
}
