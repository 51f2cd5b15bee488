/*
 * Lists installed apps that request the INTERNET permission, leaving out system apps and this app
 * itself, as AppItem objects. For each package it looks up ApplicationInfo, checks its flags and
 * package name, then asks KillAppHelper whether the package is in Killapps to set the item's
 * enabled flag. Icons that fail to load stay null, and the result follows the order
 * getInstalledPackages returns.
 */
package com.talvovan.speed.internetspeedmeter.InternetController.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class InternetAppScanner {

    Context context;
    KillAppHelper killAppHelper;

    public InternetAppScanner(Context context) {
        this.context = context;
        killAppHelper = new KillAppHelper(context);
    }


    public List<AppItem> getInternetApps() {

        List<AppItem> internetApps = new ArrayList<>();


        PackageManager packageManager = context.getPackageManager();

        // GET_PERMISSIONS fills requestedPermissions; a package that requests none has it null and
        // is passed over.
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    if (TextUtils.equals(permission, Manifest.permission.INTERNET)) {

                        try {
                            // Flags 0 asks for no extra data; only the flags and the label are
                            // taken from this.
                            ApplicationInfo ai = packageManager.getApplicationInfo(packageInfo.packageName, 0);
                            String pkgName = context.getPackageName();

                            // only user apps other than this one
                            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !packageInfo.packageName.equals(pkgName)) {


                                // A stored package gets enabled false; the other branch gets true
                                // and, if the label lookup throws, an empty name.
                                if (killAppHelper.isPackageKilled(packageInfo.packageName)) {

                                    Drawable drawable = null ;

                                    try {
                                         drawable = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                                    }catch (Exception e) {

                                    }


                                    internetApps.add(new AppItem(packageManager.getApplicationLabel(ai).toString(), packageInfo.packageName, false, drawable));


                                } else {

                                    Drawable drawable = null ;

                                    try {
                                        drawable = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                                    } catch (Exception e) {

                                    }

                                    String appName = "" ;
                                    try {
                                        appName = packageManager.getApplicationLabel(ai).toString();
                                    }catch (Exception e) {

                                    }

                                    internetApps.add(new AppItem(appName, packageInfo.packageName, true, drawable));

                                }
                            }
                            // Leaving the permission loop after the first INTERNET match, whether
                            // or not the app was added, means each package is examined and added
                            // at most once even if its manifest repeats the permission.
                            break;

                        } catch (PackageManager.NameNotFoundException e) {
                            // A package that disappeared between listing and lookup is logged and
                            // skipped.
                            e.printStackTrace();
                            break;
                        }

                    }
                }
            }
        }


        return internetApps;
    }

}
