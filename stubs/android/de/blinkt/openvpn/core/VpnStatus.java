/*
 * Stand-in for the OpenVPN engine's VpnStatus (de.blinkt.openvpn, not served here): keeps the
 * folder the engine would write its log cache to.
 */
package de.blinkt.openvpn.core;

import java.io.File;

public class VpnStatus {
    public static File logCacheDir;

    public static void initLogCache(File dir) {
        logCacheDir = dir;
    }
}
