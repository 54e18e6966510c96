/*
 * Loads the current values from Pref into the switches, the DNS radio group, the custom DNS fields
 * and an app list. The user can edit them freely, and everything is written back in onPause. The
 * app list holds every launcher activity, marked with its saved selection. The search box passes
 * its text to AppAdapter.filter, while onPause reads selections from the full apps list.
 */
package com.dormezo.zrdevbd.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dormezo.zrdevbd.R;
import com.dormezo.zrdevbd.adapter.AppAdapter;
import com.dormezo.zrdevbd.model.AppInfo;
import com.dormezo.zrdevbd.utils.Pref;
import com.dormezo.zrdevbd.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Auto-connect, the DNS pair and split tunnelling with the apps it applies to. The choices are
 * saved in Pref when the screen is left.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * DNS_TYPES and DNS_BUTTONS are parallel arrays: index i pairs a stored type with its radio
     * button, in both directions. They must keep the same length and order.
     */
    private static final String[] DNS_TYPES = {"default", "google", "cloudflare", "custom"};
    private static final int[] DNS_BUTTONS = {R.id.dns_default, R.id.dns_google, R.id.dns_cloudflare, R.id.dns_custom};

    private Pref pref;
    private CompoundButton autoConnect, splitTunneling;
    private RadioGroup dnsGroup;
    private EditText customDns1, customDns2;
    private final List<AppInfo> apps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Utils.setTools("Settings", this);
        pref = new Pref(this);

        autoConnect = findViewById(R.id.switch_auto_connect);
        splitTunneling = findViewById(R.id.switch_split_tunneling);
        dnsGroup = findViewById(R.id.dns_group);
        customDns1 = findViewById(R.id.custom_dns_1);
        customDns2 = findViewById(R.id.custom_dns_2);

        autoConnect.setChecked(pref.isAutoConnectEnabled());
        splitTunneling.setChecked(pref.isSplitTunnelingEnabled());
        // A stored type that matches none of the names leaves no button checked.
        for (int i = 0; i < DNS_TYPES.length; i++) {
            if (DNS_TYPES[i].equals(pref.getDnsType())) dnsGroup.check(DNS_BUTTONS[i]);
        }
        customDns1.setText(pref.getCustomDns1());
        customDns2.setText(pref.getCustomDns2());

        // Launchable apps, with the ones saved before selected.
        Set<String> selected = pref.getSelectedApps();
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // queryIntentActivities returns one entry per launcher activity, so an app with several
        // launcher activities appears once for each, each with its own AppInfo.
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            apps.add(new AppInfo(info.loadLabel(pm).toString(), packageName, info.loadIcon(pm),
                    selected.contains(packageName)));
        }
        // The adapter is given the same AppInfo objects that onPause later reads, so selections
        // made in the list are what get saved.
        AppAdapter adapter = new AppAdapter(apps);
        ((RecyclerView) findViewById(R.id.app_list)).setAdapter(adapter);

        ((EditText) findViewById(R.id.app_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.filter(s.toString());
            }
        });
    }

    @Override
    protected void onPause() {
        // onPause runs whenever the screen is left or covered, so the settings are saved even if
        // onDestroy never comes.
        super.onPause();
        pref.setAutoConnectEnabled(autoConnect.isChecked());
        pref.setSplitTunnelingEnabled(splitTunneling.isChecked());
        for (int i = 0; i < DNS_BUTTONS.length; i++) {
            // When no button is checked, getCheckedRadioButtonId returns -1. Nothing matches, and
            // the saved type stays as it was.
            if (DNS_BUTTONS[i] == dnsGroup.getCheckedRadioButtonId()) pref.setDnsType(DNS_TYPES[i]);
        }
        // Surrounding spaces are dropped, and an empty field is saved as an empty string.
        pref.setCustomDns(customDns1.getText().toString().trim(), customDns2.getText().toString().trim());
        // The set is built only from apps listed on this screen, so a saved package that is no
        // longer launchable is dropped on the next save. The HashSet also folds a package listed
        // twice into one entry.
        Set<String> chosen = new HashSet<>();
        for (AppInfo app : apps) {
            if (app.isSelected()) chosen.add(app.getPackageName());
        }
        pref.setSelectedApps(chosen);
    }
}
