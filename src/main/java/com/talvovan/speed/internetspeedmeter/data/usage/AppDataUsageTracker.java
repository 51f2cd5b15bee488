/*
 * Keeps a per-app record of today's Wi-Fi or mobile traffic in the "todaydata" preferences and
 * moves it into "monthdata" when the day changes. collectAppUsage compares the stored date with
 * today's. On the same day it loads the saved list with loadSavedUsage and refreshes it through
 * updateUsageData. That method has each AppUsageModel query NetworkStatsManager on API 23 and up,
 * or add TrafficStats deltas below that. On a new day the call archives and clears instead, so it
 * records no usage itself. SIM details come from the "MultipleSim" preferences.
 */
package com.talvovan.speed.internetspeedmeter.data.usage;

import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvovan.speed.internetspeedmeter.Utils.NetworkModeHelper;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class AppDataUsageTracker {


    private final Context context;
    private final PackageManager packageManager;
    private final SharedPreferences simPrefs;

    /**
     * Shared for reading and writing the "appusage" JSON. listType makes fromJson build
     * AppUsageModel objects rather than maps.
     */
    Gson gson = new Gson();
    Type listType = new TypeToken<List<AppUsageModel>>() {
    }.getType();

    /**
     * Each is read from preferences with a default, so none is null after construction.
     */
    private Boolean isDualSim,isSimOneReady,isSimTwoReady;
    public String imsiSimOne;
    private String imsiSimTwo;

    /**
     * Stays null below API 23, where updateUsageData uses only the TrafficStats path.
     */
    public NetworkStatsManager networkStatsManager = null;

    public AppDataUsageTracker(Context context){
        this.context = context;
        this.packageManager = this.context.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        }
        // These values are read again at the start of every updateUsageData call, so changes to
        // "MultipleSim" between calls take effect.
        simPrefs = context.getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
        isDualSim = simPrefs.getBoolean("IsDualSim",false);
        isSimOneReady = simPrefs.getBoolean("IsSimOneReady",false);
        isSimTwoReady = simPrefs.getBoolean("IsSimTwoReady",false);
        imsiSimOne = simPrefs.getString("ImsiSimOne",null);
        imsiSimTwo = simPrefs.getString("ImsiSimTwo",null);


    }
    public void collectAppUsage()
    {
        try {
            Log.d("AppDataUsage", "appWiseDataUsage: ");
            List<ApplicationInfo> appInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            Calendar c = Calendar.getInstance();
            // The date is formatted as dd-MMM-yyyy text in the default locale. "today_date" is
            // written below with the same text, and the day comparison is a plain string match.
            SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
            String formattedDate = df.format(c.getTime());
            SharedPreferences pref = context.getSharedPreferences("todaydata", Context.MODE_PRIVATE);
            // With no stored date the default "empty" never matches. The first call therefore
            // archives an empty list under "empty" and stores today's date.
            String todayDate = pref.getString("today_date", "empty");

            if (todayDate.equals(formattedDate)) {
                ArrayList<AppUsageModel> dataStores = loadSavedUsage(pref);
                updateUsageData(appInfos, dataStores, pref);
            } else {
                // A new day: archive the stored usage under its date and start over. Both
                // rollovers, this and DataService.updateTraffic, hold this lock and read the date
                // again inside it, so a day is archived once, with the values stored for it.
                synchronized (AppDataUsageTracker.class) {
                    // Once the lock is held, a stored date that no longer matches the one read
                    // above means another pass has already rolled over, so this one returns.
                    if (!todayDate.equals(pref.getString("today_date", "empty")))
                        return;
                    try {

                        ArrayList<AppUsageModel> dataStores = loadSavedUsage(pref);
                        SharedPreferences.Editor editor = context.getSharedPreferences("monthdata", Context.MODE_PRIVATE).edit();
                        // For a stored date D, the list goes under "D.appusage" and the totals
                        // under "D" in "monthdata".
                        editor.putString(todayDate + ".appusage", gson.toJson(dataStores));
                        // The day's totals are archived as DataService does, since the clear below
                        // removes them when this pass comes before DataService's next sample.
                        JSONObject totals = new JSONObject();
                        totals.put("WIFI_DATA", pref.getLong("WIFI_DATA", 0));
                        totals.put("MOBILE_DATA", pref.getLong("MOBILE_DATA", 0));
                        editor.putString(todayDate, totals.toString());
                        editor.apply();
                        SharedPreferences.Editor edit = pref.edit();
                        // SharedPreferences applies clear before any puts in the same edit. Every
                        // key, including "appusage" and the totals, is removed, and the new date
                        // still survives.
                        edit.clear();
                        edit.putString("today_date", formattedDate);
                        edit.apply();

                    } catch (Exception es) {
                        es.printStackTrace();
                    }
                }

            }
        }catch (Exception e){}

    }
    /**
     * Returns the parsed list, or a new empty list when the key is missing, holds an empty string
     * or fails to parse.
     */
    public ArrayList<AppUsageModel> loadSavedUsage(SharedPreferences pref) {
        ArrayList<AppUsageModel> dataStores;
        try {

            String json = pref.getString("appusage", "");
            if (!json.equals("")) {
                dataStores = (ArrayList<AppUsageModel>) gson.fromJson(pref.getString("appusage", ""), listType);
            } else {
                dataStores = new ArrayList<AppUsageModel>();
            }
        } catch (Exception e) {
            dataStores = new ArrayList<AppUsageModel>();
        }
        return dataStores;
    }
    /**
     * Builds a new list from the apps installed now. A package already stored has its entry
     * updated, and a new package gets a fresh entry. The list then replaces "appusage", so entries
     * for apps no longer installed are dropped. Only the states "wifi_enabled" and
     * "mobile_enabled" cause a fetch. In any other state stored entries are copied over unchanged.
     */
    public void updateUsageData(List<ApplicationInfo> appInfos,ArrayList<AppUsageModel> dataStores, SharedPreferences pref )
    {
        String networkMode = NetworkModeHelper.getConnectionState(context);

    ArrayList<AppUsageModel> appUsageModelsList = new ArrayList<>();
        isDualSim = simPrefs.getBoolean("IsDualSim",false);
        isSimOneReady = simPrefs.getBoolean("IsSimOneReady",false);
        isSimTwoReady = simPrefs.getBoolean("IsSimTwoReady",false);
        imsiSimOne = simPrefs.getString("ImsiSimOne",null);
        imsiSimTwo = simPrefs.getString("ImsiSimTwo",null);
        for (ApplicationInfo appInfo : appInfos) {

            // Skips system apps that were never updated, while updated system apps are kept. The
            // next check also skips this app's own package.
            if ((((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) &&
                    ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) ||
                    appInfo == null) {
                continue;
            }
            if(appInfo.packageName.equalsIgnoreCase(context.getPackageName()))
            {
                continue;
            }


            try {

                AppUsageModel appUsageModel = new AppUsageModel();
                appUsageModel.setUid(appInfo.uid);
                appUsageModel.setAppName(appInfo.loadLabel(packageManager).toString());
                appUsageModel.setPackageName(appInfo.packageName);
                // The probe holds only the package name, because equals compares package names
                // alone. contains and indexOf use it to find the stored entry.
                AppUsageModel appUsageForCheck = new AppUsageModel();
                appUsageForCheck.setPackageName(appInfo.packageName);

                if (dataStores.contains(appUsageForCheck)) {

                    // stored usage for this package exists
                    if (dataStores.indexOf(appUsageForCheck) != -1) {
                        int i = dataStores.indexOf(appUsageForCheck);

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            if(networkMode.equals("wifi_enabled")) {
                                // "NotFirstTime" keeps the existing lists and overwrites their
                                // values. The stats query already covers the whole day, so
                                // replacing the values is enough.
                                dataStores.get(i).fetchWifiUsage("NotFirstTime", appInfo.uid, networkStatsManager);
                            }else if (networkMode.equals("mobile_enabled")){
                                dataStores.get(i).fetchMobileUsage("NotFirstTime", isDualSim, imsiSimOne, imsiSimTwo,appInfo.uid,networkStatsManager);
                            }

                        }else {
                            if(networkMode.equals("wifi_enabled"))
                            {
                            // Adds the TrafficStats change since the model's last sample onto its
                            // stored totals. lastRxBytes and lastTxBytes are saved in the JSON, so
                            // each delta spans from one call to the next.
                            dataStores.get(i).trackWifiTraffic("NotFirstTime");
                            }else if(networkMode.equals("mobile_enabled"))
                        {
                            dataStores.get(i).trackMobileTraffic("NotFirstTime");
                        }

                        }
                        appUsageModelsList.add(dataStores.get(i));
                    }

                } else {
                    // no stored usage for this package yet
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if(networkMode.equals("wifi_enabled")) {
                            appUsageModel.fetchWifiUsage("FirstTime", appInfo.uid, networkStatsManager);
                        }else if (networkMode.equals("mobile_enabled")){
                            appUsageModel.fetchMobileUsage("FirstTime", isDualSim, imsiSimOne, imsiSimTwo,appInfo.uid,networkStatsManager);
                        }
                    }else
                    {
                        if(networkMode.equals("wifi_enabled"))
                        {
                        appUsageModel.trackWifiTraffic("FirstTime");
                        }else if(networkMode.equals("mobile_enabled"))
                        {
                            appUsageModel.trackMobileTraffic("FirstTime");
                        }
                    }
                    // A new entry is added even when neither network state matched, and its usage
                    // lists are then null.
                    appUsageModelsList.add(appUsageModel);

                }

            } catch (Exception e) {
            }

        }
        // apply writes to disk in the background, but the in-memory preferences show the new list
        // at once.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("appusage", gson.toJson(appUsageModelsList));
        editor.apply();
        Log.d("AppDataUsage", "appDataUpdate: Completed...");
    }
}
