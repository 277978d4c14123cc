/*
 * Single-method callback receiving connected flag and network type name.
 */
package org.welrivel.sdk;

public interface OnNetworkEventListener {
    void onNetworkStateChanged(boolean connected, String networkType);
}
