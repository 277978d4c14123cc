/*
 * Handles broadcasts for the SIP service. Connectivity and VPN broadcasts are compared with the
 * last seen state. A real change is sent to the phone as ON_NETWORK_EVENT, and when the new state
 * is connected all accounts are also re-added on the service executor. startMonitoring must run
 * before connectivity broadcasts count, since it records the baseline and sets the flag; after
 * stopMonitoring they are ignored. Account-change, restart and stop actions are handled whether or
 * not monitoring is on.
 */
package org.welrivel.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.welrivel.sdk.AbtoPhone;
import org.welrivel.service.ABTOSipService;
import org.welrivel.service.ABTOSipService.SameThreadException;
import org.welrivel.service.ABTOSipService.SipRunnable;
import org.welrivel.utils.Log;

/**
 * Watches connectivity and the service's own actions while the service runs: reports network
 * changes to the phone, registers the accounts again when the network comes back, and restarts
 * or stops the stack on request.
 */
public class DynamicReceiver4 extends BroadcastReceiver {

    private static final String THIS_FILE = "DynamicReceiver";

    public static final String ACTION_ACCOUNT_CHANGED = "org.welrivel.service.ACCOUNT_CHANGED";
    public static final String ACTION_SIP_CAN_BE_STOPPED = "org.welrivel.service.ACTION_SIP_CAN_BE_STOPPED";
    public static final String ACTION_SIP_REQUEST_RESTART = "org.welrivel.service.ACTION_SIP_REQUEST_RESTART";
    public static final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";

    protected final ABTOSipService service;
    /**
     * Guarded by this instance's lock, together with lastNetworkType and lastConnected.
     */
    private boolean monitoring = false;
    private String lastNetworkType = null;
    private boolean lastConnected = false;

    public DynamicReceiver4(ABTOSipService service) {
        this.service = service;
    }

    public synchronized void startMonitoring() {
        NetworkInfo info = getActiveNetwork();
        // Baseline snapshot: a later broadcast that reports this same state, such as the sticky
        // connectivity broadcast delivered when the receiver is registered, is dropped.
        lastConnected = info != null && info.isConnected();
        lastNetworkType = lastConnected ? info.getTypeName() : null;
        monitoring = true;
    }

    public synchronized void stopMonitoring() {
        monitoring = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(THIS_FILE, "Received " + action);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) || ACTION_VPN_CONNECTIVITY.equals(action)) {
            onConnectivityChanged();
        } else if (ACTION_ACCOUNT_CHANGED.equals(action)) {
            // Accounts are re-added on the service executor, not on the thread delivering the
            // broadcast.
            service.getExecutor().execute(new SipRunnable() {
                @Override
                protected void doRun() throws SameThreadException {
                    service.addAllAccounts();
                }
            });
        } else if (ACTION_SIP_REQUEST_RESTART.equals(action)) {
            // The restart runs on the thread delivering the broadcast; a SameThreadException is
            // only logged and no restart happens.
            try {
                service.restartSipStack();
            } catch (SameThreadException e) {
                Log.e(THIS_FILE, "Restart not done", e);
            }
        } else if (ACTION_SIP_CAN_BE_STOPPED.equals(action)) {
            service.cleanStop();
        }
    }

    private void onConnectivityChanged() {
        NetworkInfo info = getActiveNetwork();
        boolean connected = info != null && info.isConnected();
        String networkType = connected ? info.getTypeName() : null;
        boolean reconnected;
        synchronized (this) {
            if (!monitoring) {
                return;
            }
            // Null-safe comparison. Example: going from connected on WIFI to connected on MOBILE
            // differs by type, so it passes. Two disconnected reports both have null types and the
            // second is dropped.
            if (connected == lastConnected && (networkType == null ? lastNetworkType == null : networkType.equals(lastNetworkType))) {
                Log.d(THIS_FILE, "Network state unchanged");
                return;
            }
            // A new network (or a different one) means new addresses: register again.
            reconnected = connected;
            // The baseline is updated under the lock before the event is sent, so a concurrent
            // broadcast reporting the same state is dropped.
            lastConnected = connected;
            lastNetworkType = networkType;
        }

        Bundle data = new Bundle();
        // A lost network is reported with an empty type and is_connected false, and it triggers no
        // re-registration.
        data.putString("network_type", networkType != null ? networkType : "");
        data.putBoolean("is_connected", connected);
        service.sendMsgToPhone(AbtoPhone.ON_NETWORK_EVENT, data);

        if (reconnected) {
            Log.d(THIS_FILE, "Network is back on " + networkType + ", register the accounts again");
            service.getExecutor().execute(new SipRunnable() {
                @Override
                protected void doRun() throws SameThreadException {
                    service.addAllAccounts();
                }
            });
        }
    }

    /**
     * Null when the connectivity service is unavailable or no network is active; the caller counts
     * both cases as disconnected.
     */
    private NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
