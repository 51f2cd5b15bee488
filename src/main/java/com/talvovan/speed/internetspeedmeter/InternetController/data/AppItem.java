/*
 * Holds one installed app's label, package name, icon and enabled flag; InternetAppScanner sets
 * enabled to true when the package is absent from Killapps.
 */
package com.talvovan.speed.internetspeedmeter.InternetController.data;

import android.graphics.drawable.Drawable;

public class AppItem {

    public String appName ;
    public String packageName ;
    public boolean enabled ;
    public Drawable icon;

    public AppItem(String name, String packageName, boolean enabled, Drawable icon) {
        this.appName = name;
        this.packageName = packageName;
        this.enabled = enabled;
        this.icon = icon;
    }
}
