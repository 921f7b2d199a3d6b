/*
 * Holder for one installed app, filled through setters and read through getters.
 */
package org.tellarel.x.model;

import android.graphics.drawable.Drawable;

/**
 * An app installed on the device. The banner and the icon may be null.
 */
public class DeviceAppModel {
    private String name, packageName;
    /**
     * Neither is set by the constructor, so both stay null until their setter runs; callers must
     * check before drawing.
     */
    private Drawable icon, banner;

    public DeviceAppModel() {
        this.name = "";
        this.packageName = "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    /**
     * Accepts null as is; nothing here falls back to the icon.
     */
    public void setBanner(Drawable banner) {
        this.banner = banner;
    }

    public Drawable getBanner() {
        return this.banner;
    }
}
