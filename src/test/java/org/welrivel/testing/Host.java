package org.welrivel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.service.ABTOSipService;

/**
 * Does the Android system's part that Robolectric leaves to the test: it grants the manifest's
 * permissions, hands the service's binders to bindService, runs the services that the app starts
 * or stops, and idles the main looper so Messenger events reach AbtoPhone's handler. It also runs
 * SIPp, the SIP peer, on 127.0.0.1.
 */
public class Host implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<ABTOSipService> sip;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Process> peers = new ArrayList<>();
    private boolean sipBound;

    public Host() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET);
        sip = Robolectric.buildService(ABTOSipService.class).create();
        ComponentName name = new ComponentName(app, ABTOSipService.class);
        Intent bind = new Intent(app, ABTOSipService.class).setAction("org.welrivel.service.ABTOSipService");
        shadowOf(app).setComponentNameAndServiceForBindService(name, sip.get().onBind(bind));
        Intent conf = new Intent("org.welrivel.service.SipConfiguration").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(conf, name, sip.get().onBind(conf));
        // The application bound the configuration service in onCreate, before it was handed over.
        ((AbtoApplication) app).getAbtoPhone().getConfig().getConfigService();
        pump();
    }

    /** Runs what the app asked of the system, and the main looper, until the condition holds. */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void pump() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() == null) continue;
            String cls = started.getComponent().getClassName();
            if (cls.equals(ABTOSipService.class.getName())) {
                sip.withIntent(started).startCommand(0, 1);
                // AbtoPhone binds with the intent it started the service with: the bind's onBind,
                // once, as the system calls it (Robolectric records the bind as a start too).
                if (started.getBooleanExtra("startSip", false) && !sipBound) {
                    sipBound = true;
                    sip.get().onBind(started);
                }
            } else if (!running.containsKey(cls)) {
                running.put(cls, Robolectric.buildService(serviceClass(cls), started).create().startCommand(0, 1));
            }
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = running.remove(stopped.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the SIP service's executor has run what was queued on it before. */
    public void settle() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        sip.get().getExecutor().execute(done::countDown);
        await(() -> done.getCount() == 0, 10000);
    }

    public boolean isRunning(Class<? extends Service> cls) {
        return running.containsKey(cls.getName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A free UDP port on 127.0.0.1. */
    public static int freePort() {
        try (DatagramSocket s = new DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts SIPp on 127.0.0.1:port with a scenario kept with the tests. */
    public Process sipp(String scenario, int port, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("sipp", "-sf",
                new File(System.getProperty("sipp.scenarios"), scenario).getPath(),
                "-i", "127.0.0.1", "-p", String.valueOf(port), "-mp", String.valueOf(freePort()), "-nostdin"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        peers.add(p);
        Thread.sleep(300);
        return p;
    }

    @Override
    public void close() {
        for (ServiceController<? extends Service> c : running.values()) c.destroy();
        Looper executor = sip.get().getExecutor().getLooper();
        sip.destroy();
        // The stack stops on the service's executor: let it finish (with its peers) before the next test
        java.util.concurrent.CountDownLatch stopped = new java.util.concurrent.CountDownLatch(1);
        new android.os.Handler(executor).post(stopped::countDown);
        try {
            stopped.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Process p : peers) p.destroy();
        pump();
    }
}
