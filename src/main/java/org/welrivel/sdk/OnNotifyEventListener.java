/*
 * Single-method callback receiving the body of a received SIP NOTIFY.
 */
package org.welrivel.sdk;

public interface OnNotifyEventListener {
    void onReceivedSipNotifyMsg(String body);
}
