/*
 * Runs as a foreground service that samples traffic speed once a second and per-app usage every
 * ten seconds, each on its own thread. Each speed sample updates SpeedDataStore, refreshes the
 * ongoing notification, and adds to today's Wi-Fi or mobile total in the todaydata preferences;
 * when the date changes, the day's totals and app list are archived in monthdata and todaydata is
 * reset. The static running flag keeps one pair of sampling threads per process across repeated
 * starts. Destroying the service or removing its task ends the threads by renaming them and
 * immediately starts the service again.
 */
package com.talvovan.speed.internetspeedmeter.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.talvovan.speed.internetspeedmeter.Activity.MainActivity;
import com.talvovan.speed.internetspeedmeter.InternetController.data.KillAppHelper;
import com.talvovan.speed.internetspeedmeter.Utils.NetworkModeHelper;
import com.talvovan.speed.internetspeedmeter.Utils.SpeedDataStore;
import com.talvovan.speed.internetspeedmeter.Utils.TrafficSpeedTracker;
import com.talvovan.speed.internetspeedmeter.data.usage.AppDataUsageTracker;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class DataService extends Service {
    /**
     * Static so it holds across service instances in one process; set before the threads start and
     * cleared in onDestroy and onTaskRemoved, which then restart the service.
     */
    public static boolean running = false;
    Notification notification;
    /**
     * The same id serves startForeground and every notify, so each update replaces the foreground
     * notification instead of adding another.
     */
    int notificationId = 5000;
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    Thread notificationThread;
    Thread appUsageThread;
    static NotificationManager notificationManager;
    static int updateCount = 0;
    private static long previousRxBytes = 0;
    private static long previousTxBytes = 0;
    /**
     * Written by screenReceiver and read by the sampling thread in updateNotification; while false
     * the notification is not refreshed, but sampling and counting go on.
     */
    boolean screenOn = true;
    private KillAppHelper killAppHelper;
    private AppDataUsageTracker networkTracker;
    /**
     * When false, updateTraffic skips the notification refresh but still stores speeds and adds to
     * the daily totals.
     */
    public static boolean trackTotalUsage = true;

    @Override
    public void onCreate() {
        super.onCreate();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            killAppHelper = new KillAppHelper(getApplicationContext());
        } catch (Exception e) {

        }

        // Replaced on every start command; AppUsageTask reads this field on each pass, so it uses
        // whichever tracker was created last.
        networkTracker = new AppDataUsageTracker(getApplicationContext());


        SharedPreferences todayData =
                getSharedPreferences("todaydata", Context.MODE_PRIVATE);

        // Seeds the stored date on first run so updateTraffic's date check has a real date to
        // compare; without it the first sample would read empty and go straight to the rollover
        // branch.
        if (!todayData.contains("today_date")) {
            SharedPreferences.Editor editor = todayData.edit();
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String date = simpleDateFormat.format(calendar.getTime());
            editor.putString("today_date", date);
            editor.apply();
        }


        // A further start command while running skips this block, so the existing threads keep
        // going and no second pair starts.
        if (!running) {


            running = true;
            notificationThread = new Thread(new NotificationTask(startId));
            notificationThread.setName("showNotification");
            notificationThread.start();

            appUsageThread = new Thread(new AppUsageTask(startId));
            appUsageThread.setName("showAppUsage");
            appUsageThread.start();

            // The history lists must exist before storeSpeed shifts them, which is also why
            // storeSpeed checks initialized.
            if (!SpeedDataStore.initialized)
                SpeedDataStore.initHistory();


        }

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Registered on every start command; the try keeps a failure here from stopping the
            // foreground setup below.
            registerReceiver(screenReceiver, filter);
        } catch (Exception e) {

        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // updateNotification later reuses this builder, changing its title, text and icon each
        // second.
        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setContentTitle("Getting data...");

        notification = notificationBuilder.build();

        startForeground(notificationId, notification);

        // START_STICKY asks the system to recreate the service after its process is killed,
        // possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * Runs updateTraffic, then pauses about one second, until stopSampling renames its thread away
     * from showNotification.
     */
    final class NotificationTask implements Runnable {

        int threadId;

        NotificationTask(int threadId) {
            this.threadId = threadId;
        }


        @Override
        public void run() {
            // wait requires holding the monitor; since no other code holds this task object,
            // nothing notifies it and wait(1000) acts as a one-second pause.
            synchronized (this) {
                while (Thread.currentThread().getName() == "showNotification") {
                    updateTraffic();
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }


        }
    }

    private int pendingCount = 0;


    /**
     * Same scheme as NotificationTask, but calls collectAppUsage every ten seconds until its
     * thread is renamed.
     */
    final class AppUsageTask implements Runnable {

        int threadId;



        AppUsageTask(int threadId) {
            this.threadId = threadId;
        }


        @Override
        public void run() {
            synchronized (this) {
                while (Thread.currentThread().getName() == "showAppUsage") {

                    networkTracker.collectAppUsage();


                    try {

                        wait(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("[BroadcastReceiver]", "MyReceiver");

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i("[BroadcastReceiver]", "Screen ON");
                screenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i("[BroadcastReceiver]", "Screen OFF");
                screenOn = false;
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the restart below so the new instance's onStartCommand starts a fresh
        // pair of threads.
        running = false;
        Log.d("DataService", "onDestroy: " + running);
        stopSampling();

        try {
            // Unregistering a receiver that was never registered throws, which the try absorbs.
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {

        }

        try {
            if (!running) {
                Intent intent = new Intent(getApplicationContext(), DataService.class);
                getApplicationContext().startService(intent);

            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        running = false;
        Log.d("DataService", "onTaskRemoved: " + running);
        stopSampling();

        try {

            if (!running) {
                Intent intent = new Intent(getApplicationContext(), DataService.class);
                getApplicationContext().startService(intent);

            }
        } catch (Exception e) {

        }

    }

    /**
     * Ends this instance's sampling threads after their current pause, so that the restart
     * requested next runs the only pair.
     */
    private void stopSampling() {
        if (notificationThread != null)
            notificationThread.setName("stopped");
        if (appUsageThread != null)
            appUsageThread.setName("stopped");
    }

    /**
     * Called once a second by NotificationTask: reads the connection state and latest down and up
     * speeds, stores them, optionally refreshes the notification, adds the total to today's Wi-Fi
     * or mobile counter, and handles the day rollover.
     */
    public void updateTraffic() {

        String traffic = NetworkModeHelper.getConnectionState(getApplicationContext());

        List<Long> speedList = TrafficSpeedTracker.measureTraffic();
        Long rxDownSpeed = 0L;
        Long txUpSpeed = 0L;

        // A null list or one shorter than two falls back to zero for both speeds.
        try {
            rxDownSpeed = speedList.get(0);
            txUpSpeed = speedList.get(1);

        } catch (Exception e) {
            rxDownSpeed = 0L;
            txUpSpeed = 0L;
        }


        long totalSpeed = rxDownSpeed + txUpSpeed;


        storeSpeed(rxDownSpeed, txUpSpeed);


        if (trackTotalUsage) {

            updateNotification(totalSpeed);

        }
        long mobileData = 0;
        long wifiData = 0;

        // Only the active network type gets the sample; any other connection state adds zero to
        // both counters.
        if (traffic.equals("wifi_enabled")) {
            wifiData = totalSpeed;
        } else if (traffic.equals("mobile_enabled")) {
            mobileData = totalSpeed;
        }


        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        String date = simpleDateFormat.format(calendar.getTime());

        SharedPreferences todayData =
                getSharedPreferences("todaydata", Context.MODE_PRIVATE);


        String todaysDate = todayData.getString("today_date", "empty");

        // Same day: adds this sample to the stored totals, for example 1000 plus a stored 5000
        // gives 6000 under WIFI_DATA on Wi-Fi.
        if (todaysDate.equals(date)) {

            long previousMobileData = todayData.getLong("MOBILE_DATA", 0);
            long previousWifiData = todayData.getLong("WIFI_DATA", 0);

            SharedPreferences.Editor todayEdit = todayData.edit();

            todayEdit.putLong("MOBILE_DATA", mobileData + previousMobileData);
            todayEdit.putLong("WIFI_DATA", wifiData + previousWifiData);
            todayEdit.apply();

        } else {


            //new day , new data
            // Under the same lock as AppDataUsageTracker's rollover, so whichever comes second
            // finds the new date and leaves the archive alone.
            synchronized (AppDataUsageTracker.class) {
                if (!todaysDate.equals(todayData.getString("today_date", "empty")))
                    return;
                try {
                    // The old day's totals go into monthdata under the old date as a JSON object
                    // with WIFI_DATA and MOBILE_DATA; this sample itself is added to neither day.
                    JSONObject todayDatajson = new JSONObject();


                    todayDatajson.put("WIFI_DATA", todayData.getLong("WIFI_DATA", 0));
                    todayDatajson.put("MOBILE_DATA", todayData.getLong("MOBILE_DATA", 0));


                    SharedPreferences monthData = getSharedPreferences("monthdata", Context.MODE_PRIVATE);
                    SharedPreferences.Editor monthDataEdit = monthData.edit();
                    monthDataEdit.putString(todaysDate, todayDatajson.toString());
                    // The day's app list too, as AppDataUsageTracker archives it, since the clear
                    // below removes it when this sample comes before the tracker's next pass.
                    monthDataEdit.putString(todaysDate + ".appusage", todayData.getString("appusage", "[]"));
                    monthDataEdit.apply();


                    SharedPreferences.Editor todayEdit = todayData.edit();
                    // An editor applies clear before its puts, so every todaydata key, including
                    // the totals and appusage, is removed while the new today_date survives and
                    // the new day starts at zero.
                    todayEdit.clear();
                    todayEdit.putString("today_date", date);
                    todayEdit.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }


    }


    /**
     * Picks a drawable named by speed band, formats the speed as the title and the daily totals as
     * the text, then shows or cancels the notification according to the notification_state
     * preference.
     */
    public void updateNotification(long totalSpeed) {

        List<String> netInfo = NetworkModeHelper.getConnectionInfo(getApplicationContext());


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean showNotification = prefs.getBoolean("notification_state", true);

        String bigNotificationText = buildTrafficText();
        String notificationIconName = "0";
        // Icon names by band: below 1024 B/s the integer division gives 0, so b0; 5000 gives k4;
        // 2621440 gives m25; 15 MB/s gives mm15; above 20 MB/s gives mmm20.
        if (totalSpeed < 1024) {
            int band = (int) totalSpeed / 1024;
            int scale = 10;
            notificationIconName = "b" + band * scale;
        } else if (totalSpeed >= 1024 && totalSpeed < 1024 * 1024) {
            int band = (int) totalSpeed / 1024;
            notificationIconName = "k" + band;

        } else if (totalSpeed >= 1024 * 1024 && totalSpeed < 10 * 1024 * 1024) {
            // tenths of a megabyte
            int band = (int) (totalSpeed / (1024 * 1024 / 10.0));
            notificationIconName = "m" + band;
        } else if (totalSpeed >= 10 * 1024 * 1024 && totalSpeed <= 20 * 1024 * 1024) {
            // The cast applies to totalSpeed before dividing; values up to 20 MB/s fit in an int,
            // so the result is whole megabytes from 10 to 20.
            int band = (int) totalSpeed / (1024 * 1024);
            notificationIconName = "mm" + band;

        } else if (totalSpeed > 20 * 1024 * 1024) {
            notificationIconName = "mmm20";
        }


        int resourceId = this.getResources().getIdentifier(notificationIconName, "drawable", getPackageName());

        Log.d("DataService", "showNotification: " + resourceId);


        String networkType = "";


        // The first entry is the connection state; Wi-Fi joins entries 1 and 2 into the suffix,
        // mobile uses entry 1, and any other state leaves it empty.
        if (netInfo.get(0).equals("wifi_enabled")) {
            networkType = netInfo.get(1) + " " + netInfo.get(2);
        } else if (netInfo.get(0).equals("mobile_enabled")) {
            networkType = netInfo.get(1);
        }


        DecimalFormat formatter = new DecimalFormat("#.##");

        String speedFormattedNotification = "";

        // Title examples: 800 gives Speed 800 B/s, 1536 gives Speed 1 KB/s after integer division,
        // and 3145728 gives Speed 3 MB/s, with up to two decimals.
        if (totalSpeed < (1024)) {
            speedFormattedNotification = "Speed " + totalSpeed + " B/s " + networkType;
        } else if (totalSpeed < (1024 * 1024)) {
            // kb
            totalSpeed /= 1024;
            speedFormattedNotification = "Speed " + totalSpeed + " KB/s " + networkType;
        } else {
            double data = (totalSpeed / (1024.0 * 1024));
            // bytes now in Megabytes
            speedFormattedNotification = "Speed " + (formatter.format(data) + " MB/s " + networkType);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        try {
            notificationBuilder
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(speedFormattedNotification)
                    .setContentText(bigNotificationText)
                    .setSmallIcon(resourceId);
        } catch (Exception e) {

        }


        try {
            // With the preference off each call cancels the notification; with it on, nothing is
            // posted while the screen is off.
            if (showNotification) {
                if (screenOn)
                    notificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                notificationManager.cancel(notificationId);
            }
        } catch (Exception e) {
            

        }
    }

    /**
     * Formats today's stored totals, each switching to GB at 1024 MB; for example 1610612736 bytes
     * of Wi-Fi gives Wifi: 1.5GB.
     */
    public String buildTrafficText() {


        SharedPreferences todayData =
                getSharedPreferences("todaydata", Context.MODE_PRIVATE);

        long mobileData = todayData.getLong("MOBILE_DATA", 0);
        long wifiData = todayData.getLong("WIFI_DATA", 0);


        String bigNotificationText = "";


        DecimalFormat formatter = new DecimalFormat("#.##");


        double wifiDataDouble = wifiData / (1024.0 * 1024);
        double mobileDataDouble = mobileData / (1024.0 * 1024);
        // bytes now in Megabytes

        if (wifiDataDouble < 1024.0) {
            bigNotificationText += "Wifi: " + formatter.format(wifiDataDouble) + "MB  ";
        } else {
            bigNotificationText += "Wifi: " + formatter.format(wifiDataDouble / 1024) + "GB  ";

        }

        if (mobileDataDouble < 1024.0) {

            bigNotificationText += " Mobile: " + formatter.format(mobileDataDouble) + "MB";
        } else {

            bigNotificationText += " Mobile: " + formatter.format(mobileDataDouble / 1024) + "GB";
        }

        return bigNotificationText;
    }

    // keeps the latest speeds and shifts them into the speed history
    public void storeSpeed(Long rxDown, Long txUp) {


        try {
            SpeedDataStore.speedIn = rxDown;
            SpeedDataStore.speedOut = txUp;

            if (SpeedDataStore.initialized) {
                // Dropping the oldest entry before appending keeps each history list at the same
                // length, so readers see a fixed window of recent one-second samples.
                SpeedDataStore.rxSpeedHistory.remove(0);
                SpeedDataStore.txSpeedHistory.remove(0);
                SpeedDataStore.rxSpeedHistory.add(rxDown);
                SpeedDataStore.txSpeedHistory.add(txUp);
            }

        } catch (Exception e) {

        }

    }


}
