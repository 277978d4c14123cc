/*
 * Single-method callback receiving the remote contact of a connected call.
 */
package org.welrivel.sdk;

public interface OnCallConnectedListener {
    void onCallConnected(String remoteContact);
}
