/*
 * Shows 31 days of Wi‑Fi and mobile data usage in a RecyclerView: a header row at index 0, a live
 * "Today" row at index 1, then the previous 30 days read from the "monthdata" preferences by date
 * key. A background thread posts to the handler once a second to rebuild today's row, push current
 * speeds and totals to the hosting MainActivity, and rebuild the whole list when the date rolls
 * over. The running totals live in shared fields: createList resets and refills them, and
 * todayData adds only the change since its previous call, so today's bytes are counted once
 * however often it runs. onPause and onResume start and stop the loop by renaming the thread.
 */
package com.talvovan.speed.internetspeedmeter.Fragments;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvovan.speed.internetspeedmeter.Activity.MainActivity;
import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.Service.DataService;
import com.talvovan.speed.internetspeedmeter.Utils.AppUsageItem;
import com.talvovan.speed.internetspeedmeter.Utils.SpeedDataStore;
import com.talvovan.speed.internetspeedmeter.Utils.SpeedFormatter;
import com.talvovan.speed.internetspeedmeter.adapter.MonthlyUsageAdapter;
import com.talvovan.speed.internetspeedmeter.data.usage.AppUsageModel;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class DailyUsageFragment extends Fragment {

    int counter = 0;

    List<AppUsageItem> usage_list;
    /**
     * Same pattern is used to build and match the preference keys, so stored keys must follow it
     * too.
     */
    private final SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy");     // refers to the date format.
    long lastWifiBytes = 0;
    long lastMobileBytes = 0;

    /**
     * Date of the most recent todayData call; the live loop compares it with the clock to detect a
     * new day.
     */
    private String today;
    /**
     * Today's Wi‑Fi MB already folded into total_wifi_mb, so the next todayData adds only the
     * difference.
     */
    private double last_wifi_mb = 0;
    private double last_mobile_mb = 0;
    /**
     * Sum in MB of the stored past days plus today's current value; shown by totalData.
     */
    private double total_wifi_mb;
    private double total_mobile_mb;

    private TextView wifiUsageView;
    private TextView mobileUsageView;
    private TextView totalUsageView;

    private TextView mobileTotalView;
    private TextView wifiTotalView;
    private TextView grandTotalView;

    private  MonthlyUsageAdapter mAdapter;
    private RecyclerView recyclerView;

    /**
     * Runnables posted here run on the looper of the thread that built the fragment, where the
     * views are touched.
     */
    private Handler handler = new Handler();

    private MainActivity mainActivity;

    private Thread live_thread;
    private TextView appUsage;
    private FrameLayout adLayout;

    private Context context;
    Type listType;

    private boolean isLoaded = false;


    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        this.context = c;
        // Throws ClassCastException if the host activity is not a MainActivity.
        this.mainActivity = (MainActivity) c;
    }




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.datausagefragment, null);
        context = getActivity();
        mainActivity = (MainActivity)context;
        init(view);
        return view;
    }




    public void init(View v)
    {


        //admobe
        adLayout = v.findViewById(R.id.advertLayout);

        //init textview
        appUsage = v.findViewById(R.id.appUsage);
        wifiUsageView = v.findViewById(R.id.txt_wifi_usage);
        mobileUsageView = v.findViewById(R.id.txt_mob_usage);
        totalUsageView = v.findViewById(R.id.txt_total_usage);


        wifiTotalView = v.findViewById(R.id.txt_wifi_total);
        mobileTotalView = v.findViewById(R.id.txt_mobile_total);
        grandTotalView = v.findViewById(R.id.total_usage);


        recyclerView = (RecyclerView) v.findViewById(R.id.monthly_usage_recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // No change animation, so row 1, redrawn every second, is not cross-faded on each tick.
        recyclerView.getItemAnimator().setChangeDuration(0L);

        // 31 rows: today plus the 30 days before it; createList also resets and recomputes the
        // totals that totalData shows next.
        usage_list = createList(31);
        mAdapter = new MonthlyUsageAdapter(context, usage_list);
        recyclerView.setAdapter(mAdapter);

        this.totalData();
        this.clearOldEntries();
        // The posted ticks run only after init returns, by which time the header below is in
        // place, so index 1 is today's row when they set it.
        this.liveData();

        // Header row goes in after the list is built, shifting today to index 1 and the past days
        // to 2..31.
        AppUsageItem row = new AppUsageItem();
        row.date_range = "header";
        row.wifi_usage = "";
        row.mobile_usage = "";
        row.total_usage = "";
        row.isHeader = true;
        usage_list.add(0,row);
        mAdapter.notifyItemChanged(0);


    }


    /**
     * Starts a new thread each call; the header row must already be at index 0 because every tick
     * writes today's row to index 1.
     */
    public void liveData()
    {
        // The loop runs until onPause renames the thread to "stopped". The name is checked once
        // per pass, so one more tick can still be posted after that. Each thread checks its own
        // name, so one that a rebuilt view has replaced still stops.
        live_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().getName().equals("stopped")) {
                    Calendar c = Calendar.getInstance();
                    // A copy of the formatter, since the main thread formats with the shared one.
                    final String currentDateandTime = ((SimpleDateFormat) dateformat.clone()).format(c.getTime());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // While the date still matches, only today's row is refreshed.
                            if (currentDateandTime.equals(today)) {

                                usage_list.set(1,todayData());
                                mAdapter.notifyItemChanged(1);

                            } else {
                                // New day: the list is rebuilt so yesterday's final figures come
                                // from "monthdata" and today's counts start fresh.
                                last_wifi_mb = 0;
                                last_mobile_mb = 0;
                                usage_list = createList(31);
                                // The new list keeps the header row at index 0.
                                usage_list.add(0, mAdapter.items.get(0));
                                mAdapter.items = usage_list;
                                mAdapter.notifyDataSetChanged();

                                // createList already called todayData, so last_* match the current
                                // values and this second call adds 0 to the totals.
                                usage_list.set(1,todayData());
                                mAdapter.notifyItemChanged(1);
                            }
                            setSpeed();
                            totalData();

                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        live_thread.setName("started");
        live_thread.start();
    }

    /**
     * Reads the latest in and out speeds kept in SpeedDataStore and passes them formatted to the
     * activity's speed display.
     */
    public void setSpeed()
    {
        String speedIn = SpeedFormatter.formatSpeed(SpeedDataStore.speedIn);
        String speedOut = SpeedFormatter.formatSpeed(SpeedDataStore.speedOut);
        this.mainActivity.updateSpeedText(speedIn, speedOut);
    }


    private long wifi_start;
    private long mobile_start;

    private long wifi_end;
    private long mobile_end;

    private long wifi_prev;
    private long mobile_prev;

    private long wifi_last;
    private long mobile_last;

    /**
     * Row 1 of the result is today (from todayData); rows 2..day_count are past days, zero when a
     * date has no stored entry.
     */
    public List<AppUsageItem> createList(int day_count) {

        List<AppUsageItem> days = new ArrayList<>();

        total_wifi_mb = 0;
        total_mobile_mb = 0;
        last_wifi_mb = 0;
        last_mobile_mb = 0;

        SharedPreferences sharedPreferences = this.mainActivity.getSharedPreferences("monthdata", Context.MODE_PRIVATE);
        for (int i = 1; i <= day_count; i++) {
            // todayData runs after the totals and last_* values are reset, so it adds today's full
            // value once.
            if(i==1) {
                days.add(todayData());
            } else  {
                Calendar calendar = Calendar.getInstance();   // this takes current date
                // i = 2 gives yesterday; i = 31 gives 30 days ago.
                calendar.add(Calendar.DAY_OF_MONTH, 1 - i);
                String currentDateandTime = this.dateformat.format(calendar.getTime());
                List<String> dataFormate = new ArrayList();

                if (sharedPreferences.contains(currentDateandTime)) {

                    String sharedPrefs = sharedPreferences.getString(currentDateandTime, null);



                    try {
                        // Stored value is JSON whose WIFI_DATA and MOBILE_DATA fields hold byte
                        // counts as strings.
                        JSONObject jsonObject = new JSONObject(sharedPrefs);
                        String wifiBytes = jsonObject.getString("WIFI_DATA");
                        String mobileBytes = jsonObject.getString("MOBILE_DATA");

                        // Bytes to MB: 5,242,880 bytes gives 5.0.
                        double wifi_mb = Long.parseLong(wifiBytes) / (1024.0 * 1024.0);
                        double mobile_mb = Long.parseLong(mobileBytes) / (1024.0 * 1024.0);

                        dataFormate = this.dataFormate(wifi_mb,mobile_mb,(wifi_mb+mobile_mb));

                        total_wifi_mb += wifi_mb;
                        total_mobile_mb += mobile_mb;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    dataFormate = this.dataFormate(0.0,0.0,0.0);

                }

                AppUsageItem row = new AppUsageItem();
                row.date_range = currentDateandTime;
                row.wifi_usage = dataFormate.get(0);
                row.mobile_usage = dataFormate.get(1);
                row.total_usage = dataFormate.get(2);
                row.isHeader = false;
                days.add(row);
            }
        }
        return days;
    }

    public AppUsageItem todayData()
    {
        Calendar calendar = Calendar.getInstance();   // this takes current date
        // Updates the date the live loop checks against.
        this.today = dateformat.format(calendar.getTime());


        double wifi_mb = 0;
        double mobile_mb = 0;
        List<String> dataFormate = new ArrayList();

        try {
            // Today's counters are stored as longs in bytes under "todaydata"; missing keys read
            // as 0.
            SharedPreferences sharedPreferences = this.mainActivity.getSharedPreferences("todaydata", Context.MODE_PRIVATE);

            wifi_mb = sharedPreferences.getLong("WIFI_DATA", 0) / (1024.0 * 1024.0);
            mobile_mb = sharedPreferences.getLong("MOBILE_DATA", 0) / (1024.0 * 1024.0);


        } catch (Exception ee) {
            ee.printStackTrace();
            Log.e("crashed", "hello");
        }

        dataFormate = this.dataFormate(wifi_mb,mobile_mb,(wifi_mb + mobile_mb));

        // Adds only the growth since the last call: last 100 MB, now 102 MB, so the total rises by
        // 2 MB.
        total_wifi_mb += wifi_mb - last_wifi_mb;
        total_mobile_mb += mobile_mb - last_mobile_mb;

        last_wifi_mb = wifi_mb;
        last_mobile_mb = mobile_mb;

        AppUsageItem row = new AppUsageItem();
        row.date_range = "Today";
        row.wifi_usage = dataFormate.get(0);
        row.mobile_usage = dataFormate.get(1);
        row.total_usage = dataFormate.get(2);
        row.isHeader = false;
        return row;
    }

    /**
     * Writes the same three strings (Wi‑Fi, mobile, total) to two sets of this fragment's views
     * and to the activity's three usage labels.
     */
    public void totalData()
    {
        List<String> dataFormate = this.dataFormate(total_wifi_mb,total_mobile_mb,(total_wifi_mb+total_mobile_mb));

        wifiUsageView.setText(dataFormate.get(0));
        mobileUsageView.setText(dataFormate.get(1));
        totalUsageView.setText(dataFormate.get(2));

        wifiTotalView.setText(dataFormate.get(0));
        mobileTotalView.setText(dataFormate.get(1));
        grandTotalView.setText(dataFormate.get(2));

        this.mainActivity.wifiUsageText.setText(dataFormate.get(0));
        this.mainActivity.mobileUsageText.setText(dataFormate.get(1));
        this.mainActivity.totalUsageText.setText(dataFormate.get(2));

    }

    /**
     * Picks the largest unit whose value is above 1: 1,572,864 bytes gives mb = 1.5, so "1.50 MB".
     * Exactly 1024 bytes gives kb = 1.0, not above 1, so "1024.00 Bytes".
     */
    public static String formatFileSize(long size)
    {
        double kb = size / 1024.0;
        double mb = ((size / 1024.0) / 1024.0);
        double gb = (((size / 1024.0) / 1024.0) / 1024.0);
        double tb = ((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0);

        DecimalFormat dec = new DecimalFormat("0.00");
        String fileSize = "";
        if (tb > 1) {
            fileSize = dec.format(tb).concat(" TB");
        } else if (gb > 1) {
            fileSize = dec.format(gb).concat(" GB");
        } else if (mb > 1) {
            fileSize = dec.format(mb).concat(" MB");
        } else if (kb > 1) {
            fileSize = dec.format(kb).concat(" KB");
        } else {
            fileSize = dec.format(size).concat(" Bytes");
        }

        return fileSize;
    }

    /**
     * Sums received and sent Wi‑Fi bytes over all buckets for one uid between the two times; the
     * result is [rx, tx], or empty when the query fails.
     */
    @TargetApi(23)
    public static List<Long> getWifiData(Calendar startCalendar, Calendar endCalendar, int uid, NetworkStatsManager networkStatsManager)
    {
        long rxBytes = 0;
        ArrayList<Long> list = new ArrayList<>();
        NetworkStats networkStats = null;
        try {
            // Null subscriber id, since Wi‑Fi stats are not tied to a SIM.
            networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, null, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), uid);
        } catch (SecurityException e) {
            // no access to the stats: an empty list is returned
        }
        if (networkStats != null) {
            long txBytes = 0;
            do {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);
                rxBytes += bucket.getRxBytes();
                txBytes += bucket.getTxBytes();
            } while (networkStats.hasNextBucket());
            // Closed before returning so the stats cursor is released.
            networkStats.close();
            list.add(rxBytes);
            list.add(txBytes);
        }
        return list;
    }

    /**
     * "#.##" prints at most two decimals and drops trailing zeros: 1.50 becomes "1.5", 0 becomes
     * "0".
     */
    private final DecimalFormat size_format = new DecimalFormat("#.##");

    /**
     * Removes "monthdata" keys from 39 to 999 days ago in one apply; entries up to 38 days old
     * stay, so the 30 shown days are never touched.
     */
    void clearOldEntries()
    {
        SharedPreferences sharedPreferences = this.mainActivity.getSharedPreferences("monthdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int i = 40; i <= 1000; i++) {


            String currentDateandTime;                                            // stores the date in String format.
            Calendar calendar = Calendar.getInstance();   // this takes current date
            // i = 40 gives 39 days back; i = 1000 gives 999 days back.
            calendar.add(Calendar.DAY_OF_MONTH, 1 - i);
            currentDateandTime = this.dateformat.format(calendar.getTime());
            if (sharedPreferences.contains(currentDateandTime)) {
                editor.remove(currentDateandTime);
            }
        }
        editor.apply();

    }

    /**
     * Returns three strings in the order Wi‑Fi, mobile, total; values below 1024 MB stay in MB,
     * others are divided by 1024, so 1536 MB becomes "1.5 GB".
     */
    public List<String> dataFormate(double wifi_mb,double mobile_mb,double total_mb)
    {
        List<String> dataFormate = new ArrayList<>();

        if (wifi_mb < 1024)
        {
            dataFormate.add(size_format.format(wifi_mb) + " MB");
        }
        else
        {
            dataFormate.add(size_format.format(wifi_mb / 1024.0) + " GB");
        }

        if (mobile_mb < 1024)
        {
            dataFormate.add(size_format.format(mobile_mb) + " MB");
        }
        else
        {
            dataFormate.add(size_format.format(mobile_mb / 1024.0) + " GB");
        }

        if (total_mb < 1024)
        {
            dataFormate.add(size_format.format(total_mb) + " MB");
        }
        else
        {
            dataFormate.add(size_format.format(total_mb / 1024.0) + " GB");
        }

        return dataFormate;
    }

    @Override
    public void   onPause() {
        super.onPause();
        // Only signals the loop; it ends after its current pass, without an interrupt.
        live_thread.setName("stopped");
    }

    @Override
    public void onResume() {
        super.onResume();
        DataService.trackTotalUsage=true;
        // Renaming back before the check lets a loop that has not yet seen "stopped" keep running
        // instead of having a second one started.
        if (live_thread != null)
            live_thread.setName("started");

        // A new thread is created only once the old loop has ended.
        if(!live_thread.isAlive()){
            liveData();
        }
        Log.d("DataUsage", "Resume");
        if (mAdapter != null) {
            // Redraws every row after resuming.
            mAdapter.notifyDataSetChanged();
        }
    }

    Gson gson = new Gson();
    {
        listType = new TypeToken<List<AppUsageModel>>(){}.getType();
    }
}
