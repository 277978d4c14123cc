/*
 * Two callbacks keyed by call id: transfer status and transfer request URI.
 */
package org.welrivel.sdk;

public interface OnCallTransferListener {
    void onCallTransferState(int callId, int statusCode, String statusText);

    void onCallTransferRequest(int callId, String uri);
}
