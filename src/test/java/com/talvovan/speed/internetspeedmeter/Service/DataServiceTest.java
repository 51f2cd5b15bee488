/*
 * Robolectric tests of DataService's sampling. Each test starts the service, stops its two
 * background threads, then calls updateTraffic or updateNotification itself. It checks
 * notification 5000, SpeedDataStore's speeds, and the totals kept in the "todaydata" and
 * "monthdata" preferences. setUp fakes a connected Wi-Fi network named HomeNet and sets
 * TrafficStats totals to 1000 received and 500 sent bytes; tests raise these totals to create a
 * per-sample delta. Further tests cover day rollover, including one triggered in the middle of an
 * AppDataUsageTracker pass, thread cleanup on task removal and destroy, and the service starting
 * at boot.
 */
package com.talvovan.speed.internetspeedmeter.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.talvovan.speed.internetspeedmeter.Utils.SpeedDataStore;
import com.talvovan.speed.internetspeedmeter.data.usage.AppDataUsageTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    private Application app;
    private SharedPreferences todayData;

    @Before
    public void setUp() {
        // The static running flag is cleared here and again in tearDown, so no test sees another's
        // value.
        DataService.running = false;
        app = RuntimeEnvironment.getApplication();
        // Per-day state lives here under the keys the tests use: today_date, WIFI_DATA,
        // MOBILE_DATA and appusage.
        todayData = app.getSharedPreferences("todaydata", Context.MODE_PRIVATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as connected Wi-Fi, so samples are counted toward
        // WIFI_DATA and the title names the Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The SSID carries the surrounding quotes Android reports; the expected notification title
        // shows HomeNet without them.
        shadowOf(wifiInfo).setSSID("\"HomeNet\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Baseline totals. The first test samples once before recording wifiBefore, so whatever
        // that first sample adds is left out of the checked delta.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(500);
    }

    @After
    public void tearDown() {
        DataService.running = false;
    }

    /**
     * Starts the service as MainActivity does, then stops its sampling threads so that the test
     * drives each sample itself.
     */
    private DataService start() throws InterruptedException {
        // startCommand(0, 1) passes no flags and start id 1, the path by which the sampling
        // threads are created.
        DataService service = Robolectric.buildService(DataService.class).create().startCommand(0, 1).get();
        for (Thread thread : new Thread[]{service.notificationThread, service.appUsageThread}) {
            thread.setName("stopped");
            thread.interrupt();
            // Each thread gets up to 30 seconds to end after its interrupt; the assert ensures no
            // background sample races the test's direct calls.
            thread.join(30000);
            assertFalse(thread.isAlive());
        }
        return service;
    }

    private Notification posted(DataService service) {
        // Reads the notification posted with id 5000; the shadow returns null when none is
        // showing, which the switched-off test relies on.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5000);
    }

    private int icon(String name) {
        // Resolves a drawable's id from its name; getIdentifier yields 0 for an unknown name,
        // which would then fail the icon comparisons.
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    @Test
    public void sampleShowsSpeedInNotificationAndAddsToTodaysWifi() throws Exception {
        // Presetting 5 MiB (5242880 bytes) of Wi-Fi yields the "Wifi: 5MB" text checked below.
        todayData.edit().putLong("WIFI_DATA", 5 * 1024 * 1024).commit();
        DataService service = start();
        service.updateTraffic();
        long wifiBefore = todayData.getLong("WIFI_DATA", 0);

        // Raising received bytes by 2048 and sent bytes by 1024 gives one sample's delta: speedIn
        // 2048, speedOut 1024, total 3072.
        ShadowTrafficStats.setTotalRxBytes(1000 + 2048);
        ShadowTrafficStats.setTotalTxBytes(500 + 1024);
        service.updateTraffic();

        assertEquals(2048, SpeedDataStore.speedIn);
        assertEquals(1024, SpeedDataStore.speedOut);
        assertEquals(wifiBefore + 3072, todayData.getLong("WIFI_DATA", 0));
        Notification notification = posted(service);
        // The title's speed is the combined 3072 bytes divided by 1024, so 3 KB/s, and the icon is
        // the matching k3 drawable.
        assertEquals("Speed 3 KB/s WiFi HomeNet", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Wifi: 5MB   Mobile: 0MB", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(icon("k3"), notification.getSmallIcon().getResId());
    }

    @Test
    public void eachSpeedBandHasItsIcon() throws Exception {
        DataService service = start();
        // Each speed is paired with the icon name expected for its band; the name doubles as the
        // assertion message, so a failure shows which band broke.
        long[] speeds = {500, 5000, 2500000, 15000000, 30000000};
        String[] names = {"b0", "k4", "m23", "mm14", "mmm20"};
        for (int i = 0; i < speeds.length; i++) {
            service.updateNotification(speeds[i]);
            assertEquals(names[i], icon(names[i]), posted(service).getSmallIcon().getResId());
        }
        // The last speed set was 30000000 B/s; 30000000 / 1048576 = 28.61 MB/s to two decimals.
        assertEquals("Speed 28.61 MB/s WiFi HomeNet", posted(service).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void notificationIsCancelledWhenSwitchedOff() throws Exception {
        DataService service = start();
        service.updateNotification(100);
        assertNotNull(posted(service));

        // Turning the notification_state default preference off makes the next updateNotification
        // remove the notification instead of posting it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_state", false).commit();
        service.updateNotification(100);

        assertNull(posted(service));
    }

    @Test
    public void newDayArchivesTheTotalsAndRestarts() throws Exception {
        DataService service = start();
        // A stored date in the past makes the next sample treat the day as over.
        todayData.edit().putString("today_date", "01-Jan-2020").putLong("WIFI_DATA", 100).putLong("MOBILE_DATA", 200)
                .putString("appusage", "[{\"packageName\":\"org.example.reader\"}]").commit();
        service.updateTraffic();

        // monthdata keeps each archived day under its date as a JSON object of the day's totals.
        JSONObject archived = new JSONObject(app.getSharedPreferences("monthdata", Context.MODE_PRIVATE).getString("01-Jan-2020", "{}"));
        assertEquals(100, archived.getLong("WIFI_DATA"));
        assertEquals(200, archived.getLong("MOBILE_DATA"));
        // today_date is rewritten to the current date in the same dd-MMM-yyyy format.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime()), todayData.getString("today_date", null));
        assertEquals(0, todayData.getLong("MOBILE_DATA", 0));
        // Before the app usage tracker's next pass, the day's app list is archived here.
        assertEquals("[{\"packageName\":\"org.example.reader\"}]",
                app.getSharedPreferences("monthdata", Context.MODE_PRIVATE).getString("01-Jan-2020.appusage", ""));
    }

    @Test
    public void aDayIsArchivedOnceWhenTheSampleRollsItOverInsideATrackerPass() throws Exception {
        DataService service = start();
        todayData.edit().putString("today_date", "01-Jan-2020").putLong("WIFI_DATA", 3145728).putLong("MOBILE_DATA", 1048576).commit();
        // The service's sample runs right after the tracker's pass has read the stored date.
        boolean[] sampled = {false};
        // A dynamic proxy forwards every SharedPreferences call to todayData. After the first
        // forwarded call whose first argument is "today_date", it runs one service sample, putting
        // the rollover between the tracker's date read and the rest of its pass.
        SharedPreferences hooked = (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
                new Class<?>[]{SharedPreferences.class}, (proxy, method, args) -> {
                    Object value = method.invoke(todayData, args);
                    // args is null for calls without arguments, such as edit(), so it is checked
                    // first; the flag makes the sample run only once.
                    if (args != null && "today_date".equals(args[0]) && !sampled[0]) {
                        sampled[0] = true;
                        service.updateTraffic();
                    }
                    return value;
                });
        // The wrapper hands the hooked preferences to the tracker only for "todaydata"; every
        // other name goes to the real application.
        new AppDataUsageTracker(new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return name.equals("todaydata") ? hooked : super.getSharedPreferences(name, mode);
            }
        }).collectAppUsage();

        // Proves the hook fired, so the rollover really happened inside the tracker's pass.
        assertTrue(sampled[0]);
        // The entry must still hold the totals from before the rollover, 3145728 and 1048576 bytes
        // (3 MiB and 1 MiB), so a second archive of the restarted totals would fail this check.
        assertEquals("{\"WIFI_DATA\":3145728,\"MOBILE_DATA\":1048576}",
                app.getSharedPreferences("monthdata", Context.MODE_PRIVATE).getString("01-Jan-2020", ""));
    }

    /**
     * Waits out at most one ten-second pause, in case the interrupt lands in a usage collection.
     */
    private static void assertEnds(Thread thread) throws InterruptedException {
        thread.interrupt();
        thread.join(15000);
        // The thread's name is the failure message, telling which sampling thread is still
        // running.
        assertFalse(thread.getName(), thread.isAlive());
    }

    @Test
    public void taskRemovalAndDestroyLeaveNoSamplingThreadsBehind() throws Exception {
        // The controller is kept so that the later startCommand and destroy reach this same
        // service instance.
        ServiceController<DataService> controller = Robolectric.buildService(DataService.class).create().startCommand(0, 1);
        DataService service = controller.get();
        Thread notificationThread = service.notificationThread;
        Thread appUsageThread = service.appUsageThread;

        // The app is swiped from recents: the restart it asks for reaches the same instance.
        service.onTaskRemoved(null);
        // onTaskRemoved asks for DataService to be started again; getNextStartedService reads and
        // consumes that request.
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Delivering the restart as start id 2 to the same instance must end both threads from the
        // first start.
        controller.startCommand(0, 2);
        assertEnds(notificationThread);
        assertEnds(appUsageThread);

        // The restart stored a new, running notification thread in the same field.
        Thread restarted = service.notificationThread;
        assertTrue(restarted.isAlive());
        controller.destroy();
        assertEnds(restarted);
        // appUsageThread is read after destroy, so it checks whichever thread the field holds at
        // that point.
        assertEnds(service.appUsageThread);
    }

    @Test
    public void bootStartsDataService() {
        // Robolectric delivers the broadcast to receivers declared in the manifest once the main
        // looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DataService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request and does not create the service, so running
        // stays false.
        assertFalse(DataService.running);
    }
}
