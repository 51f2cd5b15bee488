package com.talvovan.speed.internetspeedmeter.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and requests the phone-state permission and usage access.
 */
public class PermissionHelper {

    /**
     * The request code that MainActivity.onRequestPermissionsResult acts on.
     */
    public static final int READ_PHONE_STATE_REQUEST = 101;

    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns whether READ_PHONE_STATE is granted, and requests it when it is not.
     */
    public boolean checkReadPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST);
        return false;
    }

    public boolean checkUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                activity.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Returns true when usage access is already granted, else opens its system settings.
     */
    public boolean requestUsageStatsPermission() {
        if (checkUsageStatsPermission()) {
            return true;
        }
        activity.startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
        return false;
    }
}
