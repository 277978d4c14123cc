/*
 * Callback receiving remote contact, status code and message for call errors.
 */
package org.welrivel.sdk;

public interface OnCallErrorListener {
    void onCallError(String remoteContact, int statusCode, String message);
}
