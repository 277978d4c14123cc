/*
 * Stands in for the VOIPManager caller in tests, recording each callback into a thread-safe list
 * as a string so tests can check order and content and wait for an entry through Host polling. Its
 * constructor clears VOIPManager's static progress flags and the static extension by reflection.
 * serviceDied swaps the phone's service binder for a proxy whose every transact throws
 * DeadObjectException.
 */
package com.ixdarex.android.apps.voip;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welrivel.api.ISipService;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.testing.Host;

/** The caller's side of VOIPManager: records each callback as "name" or "name:argument". */
class Events implements VOIPInterface {
    /**
     * Callbacks may arrive on other threads while a test reads or clears this list, and tests
     * match whole entries such as "regFailed:Wrong Password", not prefixes.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();
    private final Host host;

    /** A new caller: VOIPManager's static progress and the extension of an earlier test are reset. */
    Events(Host host) throws Exception {
        this.host = host;
        // Both flags are static, so setBoolean takes a null instance, and a renamed field makes
        // getDeclaredField throw here.
        for (String flag : new String[]{"initializationCompleted", "registrationCompleted"}) {
            java.lang.reflect.Field f = VOIPManager.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        Settings.SIP_Extension = null;
    }

    /** The SIP service's process dies under the bound phone: each call on it throws DeadObjectException. */
    static void serviceDied(AbtoPhone phone) throws Exception {
        // Only transact throws; every other IBinder method of the proxy returns null.
        IBinder dead = (IBinder) java.lang.reflect.Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                new Class<?>[]{IBinder.class}, (binder, method, args) -> {
                    if (method.getName().equals("transact")) throw new DeadObjectException("service died");
                    return null;
                });
        java.lang.reflect.Field f = AbtoPhone.class.getDeclaredField("mService");
        f.setAccessible(true);
        // asInterface wraps the binder in an AIDL proxy whose methods go through transact, so each
        // service call from the phone ends in the DeadObjectException.
        f.set(phone, ISipService.Stub.asInterface(dead));
    }

    boolean await(String event, long timeoutMs) {
        // Polls until the exact string is in the list and gives false if the timeout passes first.
        return host.await(() -> seen.contains(event), timeoutMs);
    }

    @Override public Context getApplicationContext() { return host.app; }
    @Override public void onVOIPDeviceInitializationStarted() { seen.add("initStarted"); }
    @Override public void onVOIPDeviceInitializationFailed(String reason) { seen.add("initFailed:" + reason); }
    @Override public void onVOIPDeviceInitializationCompleted() { seen.add("initCompleted"); }
    @Override public void onVOIPRegistrationStarted() { seen.add("regStarted"); }
    @Override public void onVOIPRegistrationFailed(String reason) { seen.add("regFailed:" + reason); }
    @Override public void onVOIPRegistrationCompleted() { seen.add("regCompleted"); }
    @Override public void onVOIPUnRegistrationCompleted() { seen.add("unregCompleted"); }
    @Override public void onVOIPUnRegistrationFailed(String reason) { seen.add("unregFailed:" + reason); }
    @Override public void onVOIPStatusChanged(String status) { seen.add("status:" + status); }
    @Override public void onVOIPCallConnected() { seen.add("connected"); }
    @Override public void onVOIPCallDisconnected() { seen.add("disconnected"); }
    @Override public void onVOIPCallError(String error) { seen.add("error:" + error); }
    @Override public void onVOIPCallHeld(String state) { seen.add("held:" + state); }
}
