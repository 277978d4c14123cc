/*
 * Single-method callback receiving account id and status code of remote alerting.
 */
package org.welrivel.sdk;

public interface OnRemoteAlertingListener {
    void onRemoteAlerting(long accId, int statusCode);
}
