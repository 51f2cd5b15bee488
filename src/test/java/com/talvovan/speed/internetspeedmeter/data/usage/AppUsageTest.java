/*
 * Robolectric tests of per-app data usage. setUp installs the fake network statistics service and
 * stores today's date so no rollover happens; it also installs three packages with uids 10101 to
 * 10103, the last flagged as system. Tests give the fake per-uid byte counts, run
 * AppDataUsageTracker.collectAppUsage and read the saved models back from "todaydata". They check
 * the Wi-Fi pair [rx + tx, tx], one such pair per SIM for mobile data, the AppUsageFragment list
 * and its text formats, the fragment's reload thread across pause and resume, day rollover, and
 * the usage-access panel.
 */
package com.talvovan.speed.internetspeedmeter.data.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.Activity.MainActivity;
import com.talvovan.speed.internetspeedmeter.Fragments.AppUsageFragment;
import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.Service.DataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUsageTest {

    private Application app;
    private SharedPreferences todayData;

    @Before
    public void setUp() {
        DataService.running = false;
        app = RuntimeEnvironment.getApplication();
        // install also clears any byte counts left from an earlier test.
        FakeNetworkStatsService.install();
        todayData = app.getSharedPreferences("todaydata", 0);
        // Storing today's date keeps collectAppUsage from treating the saved state as a past day.
        todayData.edit().putString("today_date", new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime())).commit();
        // The uids are the keys the fake statistics service matches usage on.
        install("org.example.reader", "Reader", 10101, 0);
        install("org.example.video", "Video", 10102, 0);
        install("org.example.system", "System", 10103, ApplicationInfo.FLAG_SYSTEM);
    }

    private void install(String packageName, String label, int uid, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Fakes a connected active network of the given ConnectivityManager type, Wi-Fi or mobile.
     */
    private void connect(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sets the usage-stats app op for this app's own uid; MODE_ALLOWED grants access and
     * MODE_IGNORED withholds it.
     */
    private void allowUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Reloads the saved list from todayData on each call and returns the model for the package, or
     * null if it has none.
     */
    private AppUsageModel saved(String packageName) {
        for (AppUsageModel model : new AppDataUsageTracker(app).loadSavedUsage(todayData)) {
            if (packageName.equals(model.getPackageName())) {
                return model;
            }
        }
        return null;
    }

    private Fragment appUsageTab(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppUsageFragment) {
                return fragment;
            }
        }
        // Throws instead of returning null, so a missing tab fails with a clear message.
        throw new AssertionError("no app usage tab");
    }

    @Test
    public void collectedWifiUsageIsListedByUsage() {
        connect(ConnectivityManager.TYPE_WIFI);
        allowUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Reader receives 3000 and sends 1000 bytes on Wi-Fi; Video 1 MiB and 512 KiB.
        FakeNetworkStatsService.setUsage("wifi", 10101, 3000, 1000);
        FakeNetworkStatsService.setUsage("wifi", 10102, 1024 * 1024, 512 * 1024);

        new AppDataUsageTracker(app).collectAppUsage();

        // Two entries are saved; the System package has no bytes set.
        assertEquals(2, new AppDataUsageTracker(app).loadSavedUsage(todayData).size());
        // Each pair is [rx + tx, tx].
        assertEquals(List.of(4000L, 1000L), saved("org.example.reader").getWifiUsage());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = appUsageTab(activity).getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.appUsageLayout).getVisibility());
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.app_usage_recyclerView);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // Video is listed first, with 1048576 + 524288 = 1572864 bytes, against Reader's 4000.
        assertEquals("Video", ((TextView) first.findViewById(R.id.app_name)).getText().toString());
        // 1572864 / 1048576 = 1.50 MB.
        assertEquals("Wifi : 1.50 MB", ((TextView) first.findViewById(R.id.wifi_usage)).getText().toString());
        // An app with no mobile bytes shows zero formatted in bytes.
        assertEquals("Mobile : 0.00 B", ((TextView) first.findViewById(R.id.mobile_usage)).getText().toString());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        // Reader's 4000 bytes / 1024 = 3.906, shown as 3.91 KB.
        assertEquals("Wifi : 3.91 KB", ((TextView) second.findViewById(R.id.wifi_usage)).getText().toString());
    }

    /**
     * Interrupts the thread and requires it to end within five seconds.
     */
    private static void assertEnds(Thread thread) throws InterruptedException {
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void periodicReloadsStopWhileTheScreenIsPausedAndRestartOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment tab = appUsageTab(controller.get());
        // Left before the first reload, 5 seconds after the tab's view was created.
        controller.pause();
        // The paused fake clock is moved five seconds on before the fragment's liveThread field is
        // read by reflection and stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEnds(ReflectionHelpers.<Thread>getField(tab, "liveThread"));

        controller.resume();
        // Resuming stores a fresh, running thread in the same field.
        Thread resumed = ReflectionHelpers.getField(tab, "liveThread");
        assertTrue(resumed.isAlive());
        controller.pause();
        assertEnds(resumed);
    }

    @Test
    public void mobileUsageIsQueriedPerSim() {
        // Dual-SIM data is read from the MultipleSim preferences; each SIM's subscriber id keys
        // its own usage in the fake service.
        connect(ConnectivityManager.TYPE_MOBILE);
        app.getSharedPreferences("MultipleSim", 0).edit().putBoolean("IsDualSim", true)
                .putString("ImsiSimOne", "001").putString("ImsiSimTwo", "002").commit();
        FakeNetworkStatsService.setUsage("001", 10101, 300, 200);
        FakeNetworkStatsService.setUsage("002", 10101, 70, 30);

        new AppDataUsageTracker(app).collectAppUsage();

        // Pairs follow SIM order: SIM one 300 + 200 = 500 and 200, then SIM two 70 + 30 = 100 and
        // 30.
        assertEquals(List.of(500L, 200L, 100L, 30L), saved("org.example.reader").getMobileUsage());
    }

    @Test
    public void laterDualSimPassesReplaceEachSimsPairAndKeepWifiUsage() {
        connect(ConnectivityManager.TYPE_WIFI);
        FakeNetworkStatsService.setUsage("wifi", 10101, 3000, 1000);
        // A first pass on Wi-Fi saves Reader's Wi-Fi pair [4000, 1000].
        new AppDataUsageTracker(app).collectAppUsage();
        connect(ConnectivityManager.TYPE_MOBILE);
        app.getSharedPreferences("MultipleSim", 0).edit().putBoolean("IsDualSim", true)
                .putString("ImsiSimOne", "001").putString("ImsiSimTwo", "002").commit();
        FakeNetworkStatsService.setUsage("001", 10101, 300, 200);
        FakeNetworkStatsService.setUsage("002", 10101, 70, 30);

        // Three mobile passes must leave the list at one pair per SIM instead of appending a new
        // pair each time.
        for (int pass = 0; pass < 3; pass++) {
            new AppDataUsageTracker(app).collectAppUsage();
        }

        assertEquals(List.of(500L, 200L, 100L, 30L), saved("org.example.reader").getMobileUsage());
        // The Wi-Fi pair from the first pass survives the later mobile passes.
        assertEquals(List.of(4000L, 1000L), saved("org.example.reader").getWifiUsage());
    }

    @Test
    public void trafficCountersStartTheOtherNetworksListOfARestoredApp() {
        // Saved on mobile data only, so its Wi-Fi list is absent from the JSON.
        todayData.edit().putString("appusage", "[{\"packageName\":\"org.example.reader\",\"mobileUsage\":[5,6]}]").commit();
        AppUsageModel restored = saved("org.example.reader");

        // Below API 23, the tracker counts TrafficStats deltas on the active network.
        restored.trackWifiTraffic("NotFirstTime");

        // The absent Wi-Fi list starts as the pair [0, 0], while the mobile pair read from the
        // JSON stays untouched.
        assertEquals(List.of(0L, 0L), restored.getWifiUsage());
        assertEquals(List.of(5L, 6L), restored.getMobileUsage());
    }

    @Test
    public void newDayArchivesTheAppList() {
        // A past date with saved apps and totals makes the next pass roll the day over.
        todayData.edit().putString("today_date", "01-Jan-2020").putString("appusage", "[{\"packageName\":\"org.example.reader\"}]")
                .putLong("WIFI_DATA", 100).putLong("MOBILE_DATA", 200).commit();

        new AppDataUsageTracker(app).collectAppUsage();

        // The day's app list is archived under the date followed by ".appusage".
        String archived = app.getSharedPreferences("monthdata", 0).getString("01-Jan-2020.appusage", "");
        assertTrue(archived.contains("org.example.reader"));
        // Before DataService's next sample, the day's totals are archived here.
        assertEquals("{\"WIFI_DATA\":100,\"MOBILE_DATA\":200}", app.getSharedPreferences("monthdata", 0).getString("01-Jan-2020", ""));
        // The app list is cleared from todaydata and the stored date moves on, so the next day
        // starts empty.
        assertFalse(todayData.contains("appusage"));
        assertFalse("01-Jan-2020".equals(todayData.getString("today_date", null)));
    }

    @Test
    public void withoutUsageAccessThePermissionPanelAsksForIt() {
        allowUsageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = appUsageTab(activity).getView();
        // Drains every activity start made during launch, so the next one read comes from the
        // click below.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the launch started
        }

        // Without usage access the panel asking for it is shown and the usage list is hidden.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.permission_layout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.appUsageLayout).getVisibility());
        tab.findViewById(R.id.txt_allow_permission).performClick();
        // The click opens the system's usage-access settings screen.
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
