/*
 * Wraps one private SharedPreferences file with typed getters and setters for the connection
 * settings. Each getter supplies a default that applies before anything is saved: off for both
 * switches, "default" for DNS, empty custom servers and no selected apps. Setters use apply, which
 * updates memory at once and writes to disk in the background, so a read right after a set sees
 * the new value.
 */
package com.dormezo.zrdevbd.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The user's connection settings. getDnsType gives "default", "google", "cloudflare" or "custom".
 */
public class Pref {
    private static final String PREF_NAME = "settings";
    private static final String KEY_AUTO_CONNECT = "auto_connect";
    private static final String KEY_DNS_TYPE = "dns_type";
    private static final String KEY_CUSTOM_DNS_1 = "custom_dns_1";
    private static final String KEY_CUSTOM_DNS_2 = "custom_dns_2";
    private static final String KEY_SPLIT_TUNNELING = "split_tunneling";
    private static final String KEY_SELECTED_APPS = "selected_apps";

    private final SharedPreferences prefs;

    public Pref(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isAutoConnectEnabled() {
        return prefs.getBoolean(KEY_AUTO_CONNECT, false);
    }

    public void setAutoConnectEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_CONNECT, enabled).apply();
    }

    public String getDnsType() {
        return prefs.getString(KEY_DNS_TYPE, "default");
    }

    public void setDnsType(String dnsType) {
        prefs.edit().putString(KEY_DNS_TYPE, dnsType).apply();
    }

    public String getCustomDns1() {
        return prefs.getString(KEY_CUSTOM_DNS_1, "");
    }

    public String getCustomDns2() {
        return prefs.getString(KEY_CUSTOM_DNS_2, "");
    }

    public void setCustomDns(String dns1, String dns2) {
        // Both custom servers are written in one edit, so they are applied together.
        prefs.edit().putString(KEY_CUSTOM_DNS_1, dns1).putString(KEY_CUSTOM_DNS_2, dns2).apply();
    }

    public boolean isSplitTunnelingEnabled() {
        return prefs.getBoolean(KEY_SPLIT_TUNNELING, false);
    }

    public void setSplitTunnelingEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SPLIT_TUNNELING, enabled).apply();
    }

    public Set<String> getSelectedApps() {
        // Returns a copy, so callers may change it without touching the set held by
        // SharedPreferences.
        return new HashSet<>(prefs.getStringSet(KEY_SELECTED_APPS, new HashSet<>()));
    }

    public void setSelectedApps(Set<String> packageNames) {
        prefs.edit().putStringSet(KEY_SELECTED_APPS, packageNames).apply();
    }
}
