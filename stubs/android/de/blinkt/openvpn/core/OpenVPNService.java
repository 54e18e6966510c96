/*
 * Stand-in for the OpenVPN engine's service (de.blinkt.openvpn, not served here): only the last
 * connection state that OpenVpnApi reported.
 */
package de.blinkt.openvpn.core;

public class OpenVPNService {
    public static String status = "DISCONNECTED";

    public static String getStatus() {
        return status;
    }

    public static void setDefaultStatus() {
        status = "DISCONNECTED";
    }
}
