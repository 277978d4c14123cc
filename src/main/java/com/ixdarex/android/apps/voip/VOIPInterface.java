/*
 * Defines the callbacks VOIPManager reports to. Device initialization and registration each have
 * started, failed and completed events, unregistration has completed and failed, and there are
 * call events. The failure callbacks carry a reason string.
 */
package com.ixdarex.android.apps.voip;

import android.content.Context;

/**
 * What VOIPManager reports to. getApplicationContext() must give the AbtoApplication.
 */
public interface VOIPInterface {
    /**
     * The example returns the Robolectric host application here and later casts the same object to
     * AbtoApplication.
     */
    Context getApplicationContext();

    void onVOIPDeviceInitializationStarted();

    void onVOIPDeviceInitializationFailed(String reason);

    void onVOIPDeviceInitializationCompleted();

    void onVOIPRegistrationStarted();

    void onVOIPRegistrationFailed(String reason);

    void onVOIPRegistrationCompleted();

    void onVOIPUnRegistrationCompleted();

    void onVOIPUnRegistrationFailed(String reason);

    void onVOIPStatusChanged(String status);

    void onVOIPCallConnected();

    void onVOIPCallDisconnected();

    void onVOIPCallError(String message);

    void onVOIPCallHeld(String state);
}
