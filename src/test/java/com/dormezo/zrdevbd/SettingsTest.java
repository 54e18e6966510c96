/*
 * Robolectric tests of the VPN settings. The DNS and split-tunnelling choices made in
 * SettingsActivity must survive a new activity and reach OpenVpnApi.startVpn when MainActivity
 * connects. AppAdapter's filter must keep selections made while the list was filtered. install
 * makes apps visible by registering launcher ResolveInfos with Robolectric's package manager. The
 * connect test reads what the app passed from OpenVpnApi's static fields.
 */
package com.dormezo.zrdevbd;

import static com.dormezo.zrdevbd.TestBackend.startMain;
import static com.dormezo.zrdevbd.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dormezo.zrdevbd.activity.SettingsActivity;
import com.dormezo.zrdevbd.adapter.AppAdapter;
import com.dormezo.zrdevbd.model.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;

import backend.Backend;
import de.blinkt.openvpn.OpenVpnApi;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Reading TestBackend.BACKEND here runs TestBackend's static initialiser when this class is
     * first initialised. That starts the server and sets the vpn.* properties before any test
     * builds an activity.
     */
    static final Backend BACKEND = TestBackend.BACKEND;

    /** Installs a launchable app through Robolectric's package manager. */
    static void install(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        // Registering for the MAIN/LAUNCHER intent makes a query for launchable apps return this
        // entry. nonLocalizedLabel supplies the label without a resource.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @Test
    public void chosenDnsAndAppsArePassedOnConnect() {
        install("org.example.mail", "Mail");
        install("org.example.maps", "Maps");
        install("org.example.notes", "Notes");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // The custom DNS option is chosen before the addresses are typed into its fields.
        settings.findViewById(R.id.dns_custom).performClick();
        ((EditText) settings.findViewById(R.id.custom_dns_1)).setText("9.9.9.9");
        ((EditText) settings.findViewById(R.id.custom_dns_2)).setText("149.112.112.112");
        settings.findViewById(R.id.switch_split_tunneling).performClick();
        ((EditText) settings.findViewById(R.id.app_search)).setText("MA");
        RecyclerView apps = settings.findViewById(R.id.app_list);
        waitFor(() -> apps.getChildCount() == 2);
        apps.getChildAt(0).performClick();
        apps.getChildAt(1).performClick();
        // Destroying this activity and building a fresh one checks that the choices were saved,
        // not merely held by the old instance.
        controller.pause().stop().destroy();

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.dns_custom)).isChecked());
        assertEquals("9.9.9.9", ((EditText) settings.findViewById(R.id.custom_dns_1)).getText().toString());

        // startMain clears OpenVpnApi.config first, so the waitFor below ends only when this
        // connect has called startVpn.
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> OpenVpnApi.config != null);
        assertEquals("9.9.9.9", OpenVpnApi.dns1);
        assertEquals("149.112.112.112", OpenVpnApi.dns2);
        assertTrue(OpenVpnApi.splitTunneling);
        // Only the two apps tapped while filtered are passed; the set ignores order.
        assertEquals(Set.of("org.example.mail", "org.example.maps"), OpenVpnApi.selectedApps);
    }

    @Test
    public void emptyFilterBringsTheWholeListBackWithSelections() {
        List<AppInfo> apps = List.of(new AppInfo("Mail", "org.example.mail", null, false),
                new AppInfo("Notes", "org.example.notes", null, false));
        AppAdapter adapter = new AppAdapter(apps);
        adapter.filter("note");
        assertEquals(1, adapter.getItemCount());
        // Position 0 of the filtered list is Notes, so this click selects Notes.
        AppAdapter.ViewHolder row = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.bindViewHolder(row, 0);
        row.itemView.performClick();
        adapter.filter("");
        assertEquals(2, adapter.getItemCount());
        // Notes stays selected once the full list returns, because the selection is stored on the
        // AppInfo itself.
        assertTrue(apps.get(1).isSelected());
    }
}
