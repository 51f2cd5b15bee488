/*
 * Finds which of the first two SIM slots hold an active subscription and reads each one's
 * subscriber id, then writes the results to the MultipleSim preferences in a single apply. From
 * Android N on it walks the active subscription list. On older versions it looks only at the
 * default SIM's state, so slot two is always saved as not ready there.
 */
package com.talvovan.speed.internetspeedmeter.usage.access;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Records the SIMs in the "MultipleSim" preferences that AppDataUsageTracker reads, once the
 * phone-state permission is granted.
 */
public class UsageAccessHelper {

    public static void grantUsageAccess(Activity activity) {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        boolean simOneReady = false;
        boolean simTwoReady = false;
        String imsiSimOne = null;
        String imsiSimTwo = null;

        // createForSubscriptionId needs API 24, so the per-slot path is limited to N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            List<SubscriptionInfo> subscriptions = SubscriptionManager.from(activity).getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                for (SubscriptionInfo info : subscriptions) {
                    // The id is read before the slot is checked, so a subscription in a slot other
                    // than 0 or 1 is looked up and then dropped.
                    String imsi = subscriberId(telephony.createForSubscriptionId(info.getSubscriptionId()));
                    if (info.getSimSlotIndex() == 0) {
                        simOneReady = true;
                        imsiSimOne = imsi;
                    } else if (info.getSimSlotIndex() == 1) {
                        simTwoReady = true;
                        imsiSimTwo = imsi;
                    }
                }
            }
        } else {
            simOneReady = telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
            imsiSimOne = subscriberId(telephony);
        }

        SharedPreferences.Editor editor = activity.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).edit();
        // IsDualSim is true only when both slots are ready. A refused or absent id is passed as
        // null, and putString with null removes the key, so readers get their own default.
        editor.putBoolean("IsDualSim", simOneReady && simTwoReady);
        editor.putBoolean("IsSimOneReady", simOneReady);
        editor.putBoolean("IsSimTwoReady", simTwoReady);
        editor.putString("ImsiSimOne", imsiSimOne);
        editor.putString("ImsiSimTwo", imsiSimTwo);
        editor.apply();
    }

    /**
     * The subscriber id, or null when the system refuses it.
     */
    private static String subscriberId(TelephonyManager telephony) {
        // Reading the subscriber id needs the phone-state permission. A SecurityException becomes
        // null, so the ready flags are still saved.
        try {
            return telephony.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }
}
