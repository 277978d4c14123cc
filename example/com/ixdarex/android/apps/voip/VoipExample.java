/*
 * Runs one outgoing call from start to finish through VOIPManager: it starts the SIPp registrar
 * scenario, builds the manager with a callback object that records the latest event text in last,
 * and then calls initialize, register, dialVOIP, hangUp, unregister and onTerminate in that order.
 * After each call, host.await is given a condition on last, so each step starts only after the
 * event it depends on or the time limit of that wait.
 */
package com.ixdarex.android.apps.voip;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welrivel.testing.Host;

/**
 * The example: the caller's part of VOIPManager against a SIPp registrar and callee on 127.0.0.1,
 * with Robolectric as the Android host. Run it with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class VoipExample {
    /**
     * Volatile because the callbacks that write it and the await conditions that read it may run
     * on different threads. It starts empty, so no prefix check matches before the first event.
     */
    private volatile String last = "";

    @Test
    public void run() throws Exception {
        try (Host host = new Host()) {
            int port = Host.freePort();
            // The SIPp user and password set here match the "100" and "secret" passed to register
            // and the SIP_AUTH value in the settings.
            host.sipp("registrar.xml", port, "-set", "user", "100", "-set", "pass", "secret");
            VOIPManager voip = new VOIPManager(new VOIPInterface() {
                // Stores the text before printing it. The await conditions below match on prefixes
                // of these texts, so "initialization c" matches "initialization completed".
                void print(String s) { last = s; System.out.println("VOIP: " + s); }
                @Override public Context getApplicationContext() { return host.app; }
                @Override public void onVOIPDeviceInitializationStarted() { print("initialization started"); }
                @Override public void onVOIPDeviceInitializationFailed(String r) { print("initialization failed: " + r); }
                @Override public void onVOIPDeviceInitializationCompleted() { print("initialization completed"); }
                @Override public void onVOIPRegistrationStarted() { print("registration started"); }
                @Override public void onVOIPRegistrationFailed(String r) { print("registration failed: " + r); }
                @Override public void onVOIPRegistrationCompleted() { print("registration completed"); }
                @Override public void onVOIPUnRegistrationCompleted() { print("unregistration completed"); }
                @Override public void onVOIPUnRegistrationFailed(String r) { print("unregistration failed: " + r); }
                @Override public void onVOIPStatusChanged(String s) { print("status " + s); }
                @Override public void onVOIPCallConnected() { print("call connected"); }
                @Override public void onVOIPCallDisconnected() { print("call disconnected"); }
                @Override public void onVOIPCallError(String e) { print("call error: " + e); }
                @Override public void onVOIPCallHeld(String s) { print("call held: " + s); }
            });
            // The settings nest under config.integrations.voip.Abto. SIP_server points at the SIPp
            // port chosen above, and SIP_port gets a second free port.
            JsonObject settings = JsonParser.parseString("{\"config\":{\"integrations\":{\"voip\":{\"Abto\":{"
                    + "\"SIP_server\":\"127.0.0.1:" + port + "\",\"SIP_port\":" + Host.freePort() + ",\"SIP_AUTH\":\"100\"}}}}}").getAsJsonObject();
            voip.initialize(settings);
            host.await(() -> last.startsWith("initialization c") || last.startsWith("initialization f"), 10000);
            voip.register("100", "secret");
            host.await(() -> last.startsWith("registration c") || last.startsWith("registration f"), 10000);
            voip.dialVOIP("201");
            host.await(() -> last.equals("call connected") || last.startsWith("call error"), 10000);
            // The condition never holds, so this wait ends only when its 2000 ms limit runs out,
            // and the connected call stays up for that time.
            host.await(() -> false, 2000);
            ((org.welrivel.sdk.AbtoApplication) host.app).getAbtoPhone().hangUp();
            // The hang-up goes straight to the phone object of the host application, so the wait
            // is for the call disconnected event that follows.
            host.await(() -> last.equals("call disconnected"), 10000);
            voip.unregister();
            host.await(() -> false, 1000);
            voip.onTerminate();
            System.out.println("VOIP: terminated");
        }
    }
}
