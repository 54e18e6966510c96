/*
 * Carries one app's label, package name and icon for the split-tunnel list. Only selected can
 * change, so the list row and the save step share one flag per app.
 */
package com.dormezo.zrdevbd.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app that split tunnelling can route around the VPN.
 */
public class AppInfo {
    private String appName;
    private String packageName;
    private Drawable icon;
    private boolean selected;

    public AppInfo(String appName, String packageName, Drawable icon, boolean selected) {
        this.appName = appName;
        this.packageName = packageName;
        this.icon = icon;
        this.selected = selected;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * This is the only setter. SettingsActivity.onPause reads this flag to build the saved package
     * set.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
