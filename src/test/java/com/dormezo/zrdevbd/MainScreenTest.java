/*
 * Exercises MainActivity end to end under Robolectric against TestBackend's service. It covers the
 * default server, the drawer, connect and disconnect, VIP gating, offline and no-server cases, a
 * broadcast after destroy, auto-connect, server switching and notifications. waitFor polls a
 * condition so the asynchronous network replies can land before the check. Connection results are
 * read from OpenVpnApi's static fields and from the status and button texts on screen. Several
 * tests assert those fields are null, so each test depends on them starting empty.
 */
package com.dormezo.zrdevbd;

import static com.dormezo.zrdevbd.TestBackend.startMain;
import static com.dormezo.zrdevbd.TestBackend.text;
import static com.dormezo.zrdevbd.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormezo.zrdevbd.activity.NotificationsActivity;
import com.dormezo.zrdevbd.activity.ServersActivity;
import com.dormezo.zrdevbd.activity.SettingsActivity;
import com.dormezo.zrdevbd.api.Const;
import com.dormezo.zrdevbd.browser.PrivateBrowser;
import com.dormezo.zrdevbd.model.Server;
import com.dormezo.zrdevbd.pro.PremiumActivity;
import com.dormezo.zrdevbd.utils.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import backend.Backend;
import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final Backend BACKEND = TestBackend.BACKEND;

    @Test
    public void showsDefaultServerIpLatencyAndBanner() {
        // A fresh ANDROID_ID makes the first-open check register the device, which produces the
        // welcome toast asserted below.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "new-device");
        MainActivity activity = startMain();
        // Country and status are read at once. The flag, IP, latency, banner and toast come from
        // further requests, so they are polled.
        assertEquals("Germany", text(activity, R.id.country_name));
        assertEquals("Disconnected", text(activity, R.id.log_tv));
        waitFor(() -> ((ImageView) activity.findViewById(R.id.selected_server_icon)).getDrawable() != null
                && text(activity, R.id.ip_address_tv).equals("127.0.0.1")
                && text(activity, R.id.ping_tv).endsWith(" ms")
                && activity.findViewById(R.id.banner_card).getVisibility() == View.VISIBLE
                && ShadowToast.showedToast("Welcome! Your device is registered."));
    }

    @Test
    public void drawerOpensWithItsEntries() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.category).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Only the drawing matters, not its pixels, so a small fixed canvas is enough.
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Robolectric draws no frames by itself, and the drawer slides open as frames are drawn.
        waitFor(() -> {
            activity.getWindow().getDecorView().draw(frame);
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        activity.findViewById(R.id.nav_browser).performClick();
        // getNextStartedActivity takes one started intent per call, so the two asserts see the
        // screens in click order.
        assertEquals(PrivateBrowser.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.nav_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectsThenDisconnects() {
        MainActivity activity = startMain();
        // A non-null prepare result means the system still needs VPN consent, so the click starts
        // that consent screen for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        activity.findViewById(R.id.btn_connect).performClick();
        // The user gives the VPN consent that the system asks for.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        waitFor(() -> text(activity, R.id.log_tv).equals("Securely Connected"));
        assertEquals(activity.getString(R.string.stop), text(activity, R.id.btn_text));
        // OpenVpnApi records what it was started with: the default server's country, config text
        // and credentials. dns1 is expected to be null while no custom DNS is chosen.
        assertEquals("Germany", OpenVpnApi.country);
        assertTrue(OpenVpnApi.config.contains("remote de.vpn-service.example"));
        assertEquals("free", OpenVpnApi.username);
        assertEquals("free-pass", OpenVpnApi.password);
        assertNull(OpenVpnApi.dns1);

        // A second click on the same button disconnects, and the button text returns to start.
        activity.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> text(activity, R.id.log_tv).equals("Disconnected"));
        assertEquals(activity.getString(R.string.start), text(activity, R.id.btn_text));
    }

    @Test
    public void vipServerWithoutPremiumOpensPremiumInstead() throws Exception {
        MainActivity activity = startMain();
        activity.findViewById(R.id.current_connection_layout).performClick();
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The first listed server has type "0", which marks it as VIP.
        Server vip = Server.listFrom(Const.SERVERS_JSON).get(0);
        assertEquals("0", vip.getType());
        // Returning it as the list's result goes through onActivityResult to the fragment. Without
        // premium, the fragment shows the toast and opens PremiumActivity instead of connecting.
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("server", vip));
        waitFor(() -> ShadowToast.showedToast("VIP access requires premium plan!"));
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // config is still null, which shows no connection was started.
        assertNull(OpenVpnApi.config);
    }

    @Test
    public void noNetworkDoesNotConnect() {
        MainActivity activity = startMain();
        // Removing the active network makes the connectivity check report offline before any
        // server or consent step.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_connect).performClick();
        assertEquals("No internet connection!", ShadowToast.getTextOfLatestToast());
        assertNull(OpenVpnApi.config);
    }

    @Test
    public void connectBeforeAnyServerAsksForOne() {
        // With no device id the server list is refused, so no default server arrives.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "");
        // A null prepare result means consent would not block a connect, so only the missing
        // server can stop it.
        ShadowVpnService.setPrepareResult(null);
        OpenVpnApi.config = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This toast comes from MainActivity's catch, so no default server was posted before the
        // click.
        waitFor(() -> "Invalid server list".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.btn_connect).performClick();
        assertEquals("No server selected!", ShadowToast.getTextOfLatestToast());
        assertNull(OpenVpnApi.config);
    }

    @Test
    public void closedMainScreenTakesNoMoreStates() {
        // Resets the VPN service's shared status, so the screen starts at Disconnected.
        OpenVPNService.setDefaultStatus();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView log = main.get().findViewById(R.id.log_tv);
        main.pause().stop().destroy();
        // After destroy, a CONNECTED broadcast must leave the old status text untouched, which
        // shows the screen stopped listening.
        LocalBroadcastManager.getInstance(main.get())
                .sendBroadcast(new Intent("connectionState").putExtra("state", "CONNECTED"));
        // Delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", log.getText().toString());
    }

    @Test
    public void autoConnectConnectsTheDefaultServer() {
        // Set before launch, so the default server is connected as soon as it arrives, with no
        // click.
        new Pref(RuntimeEnvironment.getApplication()).setAutoConnectEnabled(true);
        MainActivity activity = startMain();
        waitFor(() -> text(activity, R.id.log_tv).equals("Securely Connected"));
        assertEquals("Germany", OpenVpnApi.country);
    }

    @Test
    public void serverListSwitchesTheMainScreen() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.current_connection_layout).performClick();
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The current-connection row opens ServersActivity for a result. The test then runs that
        // activity itself with the same intent.
        assertEquals(ServersActivity.class.getName(), list.getComponent().getClassName());
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, list).setup().get();
        RecyclerView rows = servers.findViewById(R.id.server_list);
        // TestBackend serves three rows: VIP first and FREE last.
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("VIP", ((TextView) rows.getChildAt(0).findViewById(R.id.serverType)).getText().toString());
        assertEquals("FREE", ((TextView) rows.getChildAt(2).findViewById(R.id.serverType)).getText().toString());

        rows.getChildAt(2).performClick();
        assertTrue(servers.isFinishing());
        // Hands the list's result code and intent to the main activity, as the system would.
        shadowOf(activity).receiveResult(list, shadowOf(servers).getResultCode(), shadowOf(servers).getResultIntent());
        assertEquals("Japan", text(activity, R.id.country_name));
        // Choosing a server from the list also starts connecting to it.
        waitFor(() -> text(activity, R.id.log_tv).equals("Securely Connected"));
        assertEquals("Japan", OpenVpnApi.country);
    }

    @Test
    public void bellShowsNotificationsInOrder() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.notifications).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get()
                .findViewById(R.id.notification_list);
        // Two notifications are expected, in the order the service sent them.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("New server: Japan\n"));
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("Welcome\n"));
    }
}
