/*
 * Stand-in for the OpenVPN engine's worker thread (de.blinkt.openvpn, not served here): stop()
 * ends the connection that OpenVpnApi started.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.OpenVpnApi;

public class OpenVPNThread {

    public static void stop() {
        OpenVpnApi.report("DISCONNECTED");
    }
}
