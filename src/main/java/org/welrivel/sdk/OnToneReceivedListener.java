/*
 * Single-method callback receiving one tone as a char.
 */
package org.welrivel.sdk;

public interface OnToneReceivedListener {
    void onToneReceived(char tone);
}
