/*
 * Holds one app's usage for the current day and is identified by package name alone. The fetch
 * methods ask NetworkUsageQuery for the total since local midnight and store it in place. The
 * track methods instead add the TrafficStats change since the previous sample, kept in lastRxBytes
 * and lastTxBytes. A type of "FirstTime" starts the list over, and any other value updates it. The
 * model is round-tripped through Gson JSON, which leaves out the transient icon and can return the
 * lists as null.
 */
package com.talvovan.speed.internetspeedmeter.data.usage;

import android.app.usage.NetworkStatsManager;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class AppUsageModel implements Serializable {

    /**
     * The track methods read TrafficStats with this uid, while the fetch methods take their uid as
     * an argument.
     */
    int uid;
    String appName, packageName,wifiUsageText,mobileUsageText;
    transient Drawable icon;
    /**
     * From the fetch methods, index 0 is received plus sent bytes and index 1 is sent bytes, and
     * dual-SIM mobile adds a second pair at 2 and 3. From the track methods, index 0 is received
     * bytes and index 1 is sent bytes.
     */
    List<Long> wifiUsage,mobileUsage;

    public void setUid(int uid)
    {
        this.uid = uid;
    }
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getWifiUsageText() {
        return wifiUsageText;
    }

    public void setWifiUsageText(String wifiUsageText) {
        this.wifiUsageText = wifiUsageText;
    }

    public String getMobileUsageText() {
        return mobileUsageText;
    }

    public void setMobileUsageText(String mobileUsageText) {
        this.mobileUsageText = mobileUsageText;
    }

    /**
     * The window runs from 00:00:00.000 today in the default time zone to now. Each call therefore
     * returns the running total for the day, which replaces the stored values rather than being
     * added to them. A result with fewer than two entries leaves the list unchanged, or empty on
     * "FirstTime".
     */
    public void fetchWifiUsage(String type, int uid, NetworkStatsManager networkStatsManager)
    {
        if(type.equalsIgnoreCase("FirstTime"))
        {
            wifiUsage = new ArrayList<>();
        }

        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(System.currentTimeMillis());

        List<Long> result = NetworkUsageQuery.queryWifiUsage(startTime, endTime, uid, networkStatsManager);
        try {
            // On an empty result get(0) throws, and the catch keeps logging from stopping the
            // update.
            Log.d("AppUsageModel", "setWifiDataNew: " + result.get(0));
        }catch (Exception e){}
        if(type.equalsIgnoreCase("FirstTime")) {
            if (result != null && result.size() > 1) {
                wifiUsage.add(result.get(0));
                wifiUsage.add(result.get(1));
            }
        }else {
            if(wifiUsage == null)
            {
                wifiUsage = new ArrayList<>();
            }
            if (result != null && result.size() > 1) {
                // On an empty list, such as one restored as null above, set throws, and the catch
                // inserts the pair at 0 and 1 instead.
                try {
                    wifiUsage.set(0, result.get(0));
                    wifiUsage.set(1, result.get(1));
                }catch (Exception e)
                {
                    wifiUsage.add(0,result.get(0));
                    wifiUsage.add(1,result.get(1));
                }

            }
        }

    }
    /**
     * Same day window as fetchWifiUsage, queried per subscriber ID. With dual SIM, SIM one fills
     * entries 0-1 and SIM two 2-3. isDualSim must be non-null, since it is unboxed.
     */
    public void fetchMobileUsage(String type, Boolean isDualSim, String imsiSimOne, String imsiSimTwo, int uid, NetworkStatsManager networkStatsManager)
    {
        if(type.equalsIgnoreCase("FirstTime"))
        {
            mobileUsage = new ArrayList<>();
        }
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(System.currentTimeMillis());
        if(isDualSim)
        {
            List<Long> resultOne = NetworkUsageQuery.queryMobileUsage(startTime, endTime, uid, imsiSimOne, networkStatsManager);
            List<Long> resultTwo = NetworkUsageQuery.queryMobileUsage(startTime, endTime, uid, imsiSimTwo, networkStatsManager);

            if(type.equalsIgnoreCase("FirstTime")) {
                if (resultOne != null && resultOne.size() > 1) {
                    mobileUsage.add(resultOne.get(0));
                    mobileUsage.add(resultOne.get(1));
                }
                if (resultTwo != null && resultTwo.size() > 1) {
                    mobileUsage.add(resultTwo.get(0));
                    mobileUsage.add(resultTwo.get(1));
                }
            }else {
                if(mobileUsage == null)
                {
                    mobileUsage = new ArrayList<>();
                }
                if (resultOne != null && resultOne.size() > 1) {
                    // As in the single-SIM path, a list shorter than two gets the pair added.
                    try {
                        mobileUsage.set(0, resultOne.get(0));
                        mobileUsage.set(1,resultOne.get(1));
                    }catch (Exception e)
                    {
                        mobileUsage.add(0, resultOne.get(0));
                        mobileUsage.add(1, resultOne.get(1));
                    }
                }
                // SIM two's pair replaces indexes 2 and 3 when the list already has four entries,
                // and is inserted there otherwise. The insert throws when SIM one left fewer than
                // two entries, and the catch then leaves SIM two unrecorded.
                try {
                    if (resultTwo != null && resultTwo.size() > 1) {

                        if (mobileUsage.size() > 3) {
                            mobileUsage.set(2, resultTwo.get(0));
                            mobileUsage.set(3, resultTwo.get(1));
                        } else {
                            mobileUsage.add(2,resultTwo.get(0));
                            mobileUsage.add(3,resultTwo.get(1));
                        }

                    }
                }catch (Exception e){}
            }

        }
        else
        {
            // A single SIM is queried with imsiSimOne only.
            List<Long> result = NetworkUsageQuery.queryMobileUsage(startTime, endTime, uid, imsiSimOne, networkStatsManager);
            if(type.equalsIgnoreCase("FirstTime")) {
                if (result != null && result.size() > 1) {
                    mobileUsage.add(result.get(0));
                    mobileUsage.add(result.get(1));
                }
            }else {
                if(mobileUsage == null)
                {
                    mobileUsage = new ArrayList<>();
                }
                if (result != null && result.size() > 1) {
                    try {
                        mobileUsage.set(0, result.get(0));
                        mobileUsage.set(1, result.get(1));
                    }catch (Exception e)
                    {
                        mobileUsage.add(0, result.get(0));
                        mobileUsage.add(1, result.get(1));
                    }
                }
            }

        }
    }

    /**
     * The last counters sampled for uid, where 0 means not yet sampled. Being public fields, they
     * are saved and restored with the model by Gson.
     */
    public long lastTxBytes = 0;
    public long lastRxBytes = 0;

    public void trackWifiTraffic(String type)
    {
        if(type.equalsIgnoreCase("FirstTime"))
        {
            wifiUsage = new ArrayList<>();
        }

        long rxBytes = 0;
        long txBytes = 0;
        // Example: with lastRxBytes 0 and the counter at 5000, lastRxBytes becomes 5000 and the
        // delta is about 0. A later read of 8000 then gives a delta of 3000 and sets lastRxBytes
        // to 8000.
        if (lastRxBytes == 0)
        {
            lastRxBytes = TrafficStats.getUidRxBytes(uid);
        }

        if (lastTxBytes == 0)
        {
            lastTxBytes = TrafficStats.getUidTxBytes(uid);
        }

        long currentRxBytes = TrafficStats.getUidRxBytes(uid);
        rxBytes = currentRxBytes - lastRxBytes;
        long currentTxBytes = TrafficStats.getUidTxBytes(uid);
        txBytes = currentTxBytes - lastTxBytes;
        lastRxBytes = currentRxBytes;
        lastTxBytes = currentTxBytes;
// "FirstTime" stores the delta itself as the starting total.
if(type.equalsIgnoreCase("FirstTime"))
{
    wifiUsage.add(rxBytes);
    wifiUsage.add(txBytes);
}
else
{
    // A list restored from JSON is null when it was never written; it starts from zero.
    if(wifiUsage == null)
    {
        wifiUsage = new ArrayList<>(Arrays.asList(0L, 0L));
    }
    // For example, a stored [10000, 2000] plus a delta of 3000 received and 500 sent becomes
    // [13000, 2500].
    wifiUsage.set(0, rxBytes + wifiUsage.get(0));
    wifiUsage.set(1, wifiUsage.get(1) + txBytes);
}
    }
    /**
     * Counts the same way as trackWifiTraffic and shares lastRxBytes and lastTxBytes with it. Each
     * delta is credited to the list of whichever method the caller picks for the current network
     * state.
     */
    public void trackMobileTraffic(String type)
    {
        if(type.equalsIgnoreCase("FirstTime"))
        {
            mobileUsage = new ArrayList<>();
        }

        long rxBytes = 0;
        long txBytes = 0;
        if (lastRxBytes == 0)
        {
            lastRxBytes = TrafficStats.getUidRxBytes(uid);
        }

        if (lastTxBytes == 0)
        {
            lastTxBytes = TrafficStats.getUidTxBytes(uid);
        }

        long currentRxBytes = TrafficStats.getUidRxBytes(uid);
        rxBytes = currentRxBytes - lastRxBytes;
        long currentTxBytes = TrafficStats.getUidTxBytes(uid);
        txBytes = currentTxBytes - lastTxBytes;
        lastRxBytes = currentRxBytes;
        lastTxBytes = currentTxBytes;
        if(type.equalsIgnoreCase("FirstTime"))
        {
            mobileUsage.add(rxBytes);
            mobileUsage.add(txBytes);
        }
        else
        {
            if(mobileUsage == null)
            {
                mobileUsage = new ArrayList<>(Arrays.asList(0L, 0L));
            }
            mobileUsage.set(0, rxBytes + mobileUsage.get(0));
            mobileUsage.set(1, mobileUsage.get(1) + txBytes);
        }
    }

    public List<Long> getWifiUsage() {
        return wifiUsage;
    }

    public List<Long> getMobileUsage() {
        return mobileUsage;
    }

    /**
     * Only the package name is compared, which lets AppDataUsageTracker find a stored entry with a
     * probe holding just that name. A null or empty name on this side makes the result false, even
     * against itself.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj==null ||
                !(obj instanceof AppUsageModel) ||
                getPackageName() == null ||
                getPackageName().equals(""))
        {
            return false;
        }
        else
        {
            return getPackageName().equals(((AppUsageModel)obj).getPackageName());
        }

    }
}
