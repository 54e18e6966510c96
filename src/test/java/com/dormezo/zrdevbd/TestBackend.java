/*
 * Shared setup for the Robolectric tests. The server and its properties come from the static
 * initialiser, so any test class touching BACKEND, waitFor or startMain triggers them once per
 * run. waitFor drives the main looper while background work gets real time. startMain brings
 * MainActivity to a known, disconnected starting point.
 */
package com.dormezo.zrdevbd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;
import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Starts the backend stand-in once on a free port of this machine and points the app's settings at
 * it, before the app's code reads them.
 */
public class TestBackend {
    public static final Backend BACKEND = start();

    static Backend start() {
        try {
            // Port 0 lets the system pick a free port, and port() then reports the one actually
            // bound.
            Backend backend = new Backend(0, Path.of("stubs/backend"));
            String base = "http://127.0.0.1:" + backend.port() + "/";
            System.setProperty("vpn.base_url", base);
            System.setProperty("vpn.ip_url_1", base + "ip");
            System.setProperty("vpn.ip_url_2", base + "ip");
            // The ping checks point at the loopback address and this server's port, so they reach
            // a live listener.
            System.setProperty("vpn.ping_host_1", "127.0.0.1");
            System.setProperty("vpn.ping_host_2", "127.0.0.1");
            System.setProperty("vpn.ping_port", String.valueOf(backend.port()));
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper, its clock keeping pace, until done holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            // The deadline is checked before each round, so a condition that is already true
            // returns without any idling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the looper's clock forward and runs what falls due. The sleep then
            // gives background threads, such as HTTP calls, real time. Each round takes at least
            // 20 ms of real time, so the 10 s limit allows at most about 500 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Starts MainActivity with a VPN engine that has not run, the VPN consent given before, and waits
     * for the default server.
     */
    public static MainActivity startMain() {
        // With a null prepare result, VpnService.prepare returns null, which means consent was
        // already granted.
        ShadowVpnService.setPrepareResult(null);
        // Clearing these fields lets callers tell a fresh startVpn call from one left over by an
        // earlier test.
        OpenVpnApi.config = OpenVpnApi.country = OpenVpnApi.dns1 = OpenVpnApi.dns2 = null;
        OpenVPNService.setDefaultStatus();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView country = activity.findViewById(R.id.country_name);
        // A non-empty country name means the default server has loaded.
        waitFor(() -> country.getText().length() > 0);
        return activity;
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
