/*
 * Sums one app's traffic over a time window from NetworkStatsManager, either on Wi-Fi or on mobile
 * for one subscriber ID. Each method returns received plus sent bytes, then sent bytes, or an
 * empty list when the query or the read fails. Both methods share their working state in static
 * fields and reset it at the start of each call.
 */
package com.talvovan.speed.internetspeedmeter.data.usage;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@TargetApi(Build.VERSION_CODES.M)
public class NetworkUsageQuery {


    private static NetworkStats stats = null;
    private static NetworkStats.Bucket bucket;
    private static long rxTotal = 0;
    private static long txTotal = 0;

    private static List<Long> result;

    public static List<Long> queryWifiUsage(Calendar startTime, Calendar endTime, int uid,NetworkStatsManager networkStatsManager) {
        result = new ArrayList<>();

        try {
            bucket = null;
            rxTotal = 0;
            txTotal = 0;



            // Wi-Fi queries pass a null subscriber ID, and the uid limits the buckets to this app.
            // A SecurityException, as when usage access is not granted, is caught and skips the
            // assignment.
            stats = networkStatsManager.queryDetailsForUid(
                    ConnectivityManager.TYPE_WIFI, null,
                    startTime.getTimeInMillis(), endTime.getTimeInMillis(), uid);



        } catch (SecurityException e) {

        }
        try {

            if(stats != null) {
                // The do-while reads one bucket before checking hasNextBucket, so at least one
                // read happens even on an empty result.
                do {
                    bucket = new NetworkStats.Bucket();
                    stats.getNextBucket(bucket);
                    rxTotal += bucket.getRxBytes();
                    txTotal += bucket.getTxBytes();
                } while (stats.hasNextBucket());
                stats.close();
                stats = null;
                // Index 0 is received plus sent. For example, buckets with 3000 and 1000 received
                // and 500 and 200 sent give [4700, 700].
                result.add((rxTotal + txTotal));
                result.add(txTotal);
            }
        } catch (Exception e) {

            // IGNORE
        } finally {
            // stats is still open here only when the read failed before it was closed above.
            try {
                if (stats != null)
                    stats.close();
            } catch (Exception e) {
                // IGNORE
            }
        }

        return result;
    }

    public static List<Long> queryMobileUsage(Calendar startTime, Calendar endTime, int uid, String subscriberID,NetworkStatsManager networkStatsManager) {

        result = new ArrayList<>();
        try {
            bucket = null;
            rxTotal = 0;
            txTotal = 0;

            // Same steps as queryWifiUsage, but for mobile traffic on the given subscriber ID.
            stats = networkStatsManager.queryDetailsForUid(
                    ConnectivityManager.TYPE_MOBILE, subscriberID,
                    startTime.getTimeInMillis(), endTime.getTimeInMillis(), uid);



        } catch (SecurityException e) {

        }
        try {

            if(stats != null) {
                do {
                    bucket = new NetworkStats.Bucket();
                    stats.getNextBucket(bucket);
                    rxTotal += bucket.getRxBytes();
                    txTotal += bucket.getTxBytes();
                } while (stats.hasNextBucket());
                stats.close();
                stats = null;
                result.add((rxTotal + txTotal) );
                result.add(txTotal);
            }
        } catch (Exception e) {

            // IGNORE
        } finally {
            try {
                if (stats != null)
                    stats.close();
            } catch (Exception e) {
                // IGNORE
            }
        }

        return result;
    }

}
