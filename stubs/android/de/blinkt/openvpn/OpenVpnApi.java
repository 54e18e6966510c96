/*
 * Stand-in for the OpenVPN engine's OpenVpnApi (de.blinkt.openvpn, not served here, and no VPN
 * can run here). startVpn keeps what it was given, so that a run can see it, and reports the
 * connection the way the engine does: the "connectionState" local broadcast.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.Set;

public class OpenVpnApi {
    public static String config, country, username, password, dns1, dns2;
    public static boolean splitTunneling;
    public static Set<String> selectedApps;
    static Context context;

    public static void startVpn(Context context, String config, String country, String username, String password,
                                String dns1, String dns2, boolean splitTunneling, Set<String> selectedApps)
            throws RemoteException {
        OpenVpnApi.context = context.getApplicationContext();
        OpenVpnApi.config = config;
        OpenVpnApi.country = country;
        OpenVpnApi.username = username;
        OpenVpnApi.password = password;
        OpenVpnApi.dns1 = dns1;
        OpenVpnApi.dns2 = dns2;
        OpenVpnApi.splitTunneling = splitTunneling;
        OpenVpnApi.selectedApps = selectedApps;
        report("CONNECTED");
    }

    /** Sets the engine's state and sends it as the "connectionState" local broadcast. */
    public static void report(String state) {
        OpenVPNService.status = state;
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("connectionState")
                    .putExtra("state", state).putExtra("duration", "00:00:00")
                    .putExtra("byteIn", "0 B-0 B").putExtra("byteOut", "0 B-0 B"));
        }
    }
}
