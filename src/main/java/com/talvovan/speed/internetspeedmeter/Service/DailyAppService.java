/*
 * An IntentService whose worker handles each incoming intent by walking the installed applications
 * and building an AppUsageModel with uid, label and package name for every user-installed or
 * updated system app. The package and network stats services are fetched anew per intent, and any
 * exception ends the walk silently.
 */
package com.talvovan.speed.internetspeedmeter.Service;

import android.app.IntentService;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talvovan.speed.internetspeedmeter.data.usage.AppUsageModel;

import java.util.ArrayList;
import java.util.List;

public class DailyAppService extends IntentService {


    private PackageManager packageManager;
    List<ApplicationInfo> installedApps;
    NetworkStatsManager networkStats;

    public DailyAppService() {
        super("DailyAppService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        packageManager = getPackageManager();
        networkStats = (NetworkStatsManager) getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);

        List<ApplicationInfo> appList;

        try {
            appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            installedApps = new ArrayList<>();

            // An updated system app keeps FLAG_SYSTEM but also carries FLAG_UPDATED_SYSTEM_APP, so
            // it fails the skip test and is modelled.
            for (ApplicationInfo appInfo : appList) {
                // skip system apps that were never updated
                if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) && ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0))
                    continue;
                else {

                    if (appInfo != null) {
                        AppUsageModel appUsageModel = new AppUsageModel();
                        appUsageModel.setUid(appInfo.uid);
                        // loadLabel falls back to the package name when the app declares no label.
                        appUsageModel.setAppName(appInfo.loadLabel(packageManager).toString());
                        appUsageModel.setPackageName(appInfo.packageName);


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        }

                    }
                }
            }

        }catch (Exception e) {

        }


    }
}
