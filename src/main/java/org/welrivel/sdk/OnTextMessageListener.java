/*
 * Single-method callback receiving message text, sender and receiver.
 */
package org.welrivel.sdk;

public interface OnTextMessageListener {
    void onTextMessageReceived(String message, String sender, String receiver);
}
