/*
 * Single-method callback receiving the id of an added call log.
 */
package org.welrivel.sdk;

public interface OnCallLogAddedListener {
    void onCallLogAdded(long logId);
}
