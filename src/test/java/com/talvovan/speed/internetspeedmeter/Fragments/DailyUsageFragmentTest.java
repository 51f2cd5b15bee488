/*
 * Robolectric tests for the daily usage page, run against stored data. setUp writes today's totals
 * to todaydata (3 MB Wi-Fi, 1 MB mobile) and three past days to monthdata, keyed by their
 * dd-MMM-yyyy dates. The tests check the list rows and totals, the formatting of sizes and speeds,
 * and the removal of old days at launch. They also check that totals survive the page being
 * rebuilt, and that the list keeps its order after the date changes while the fragment runs.
 */
package com.talvovan.speed.internetspeedmeter.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.Activity.MainActivity;
import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.Service.DataService;
import com.talvovan.speed.internetspeedmeter.Utils.SpeedDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DailyUsageFragmentTest {

    /**
     * MB is 1024 × 1024 bytes, the unit of the expected texts.
     */
    private static final long MB = 1024 * 1024;
    private SharedPreferences monthData;

    private static String daysAgo(int days) {
        // Dates use the default time zone and locale, in the same pattern as the monthdata keys
        // written in setUp.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("dd-MMM-yyyy").format(calendar.getTime());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        DataService.running = false;
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("todaydata", Context.MODE_PRIVATE).edit()
                .putString("today_date", daysAgo(0)).putLong("WIFI_DATA", 3 * MB).putLong("MOBILE_DATA", MB).commit();
        monthData = app.getSharedPreferences("monthdata", Context.MODE_PRIVATE);
        // Yesterday holds 10 MB of Wi-Fi. The entries 38 and 39 days back sit on either side of
        // the cleanup cutoff tested below.
        monthData.edit().putString(daysAgo(1), "{\"WIFI_DATA\":" + 10 * MB + ",\"MOBILE_DATA\":0}")
                .putString(daysAgo(38), "{\"WIFI_DATA\":0,\"MOBILE_DATA\":0}")
                .putString(daysAgo(39), "{\"WIFI_DATA\":0,\"MOBILE_DATA\":0}").commit();
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsTodayAndPastDaysWithTheirTotals() {
        MainActivity activity = launch();
        DailyUsageFragment fragment = (DailyUsageFragment) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.monthly_usage_recyclerView);

        // 32 rows, header included, even though only a few past days are stored, so the list
        // covers a fixed span of days rather than one row per stored entry.
        assertEquals(32, list.getAdapter().getItemCount());
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, header.findViewById(R.id.headerLayout).getVisibility());
        View today = list.findViewHolderForAdapterPosition(1).itemView;
        // Today's total is 3 + 1 = 4 MB.
        assertEquals(Arrays.asList("Today", "3 MB", "1 MB", "4 MB"), Arrays.asList(text(today, R.id.id_date),
                text(today, R.id.id_wifi), text(today, R.id.mobile), text(today, R.id.total)));
        View yesterday = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(daysAgo(1), text(yesterday, R.id.id_date));
        assertEquals("10 MB", text(yesterday, R.id.id_wifi));
        // Row 3 is two days back, which has no stored entry, so it shows 0 MB.
        assertEquals("0 MB", text(list.findViewHolderForAdapterPosition(3).itemView, R.id.total));

        // The Wi-Fi total is today plus yesterday, 3 + 10 = 13 MB. Adding today's 1 MB of mobile
        // gives 14 MB overall.
        assertEquals("13 MB", text(fragment.getView(), R.id.txt_wifi_total));
        assertEquals("14 MB", text(fragment.getView(), R.id.total_usage));
        assertEquals("1 MB", activity.mobileUsageText.getText().toString());

        // 2048 bytes per second falls in the KB band, 2048 / 1024 = 2 KB/s. 100 is below 1024, so
        // it prints as bytes.
        SpeedDataStore.speedIn = 2048;
        SpeedDataStore.speedOut = 100;
        fragment.setSpeed();
        assertEquals("2 KB/s", text(activity.getWindow().getDecorView(), R.id.text_download));
        assertEquals("100 B/s", text(activity.getWindow().getDecorView(), R.id.text_upload));
    }

    @Test
    public void dataFormateSwitchesToGigabytesFrom1024Megabytes() {
        DailyUsageFragment fragment = (DailyUsageFragment) launch().getSupportFragmentManager().getFragments().get(0);

        // 1023.5 stays in MB and 1024 becomes 1 GB. 2559.5 / 1024 ≈ 2.4995, which is shown as 2.5
        // GB.
        assertEquals(Arrays.asList("1023.5 MB", "1 GB", "2.5 GB"), fragment.dataFormate(1023.5, 1024, 2559.5));
    }

    @Test
    public void entriesFrom39DaysBackAreRemovedAtLaunch() {
        launch();

        // Day 38 is kept and day 39 removed, so the cutoff lies between them. Yesterday's entry
        // must survive as well.
        assertTrue(monthData.contains(daysAgo(38)));
        assertFalse(monthData.contains(daysAgo(39)));
        assertTrue(monthData.contains(daysAgo(1)));
    }

    @Test
    public void totalsStayTheSameAfterTheTabIsRebuilt() throws Exception {
        MainActivity activity = launch();
        // live_thread is private, so reflection reads the ticker thread started for the first
        // view.
        Field liveThread = DailyUsageFragment.class.getDeclaredField("live_thread");
        liveThread.setAccessible(true);
        Thread first = (Thread) liveThread.get(activity.getSupportFragmentManager().getFragments().get(0));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Going two pages away lets the pager's default offscreen limit of one destroy page 0's
        // view, and coming back rebuilds it.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        pager.setCurrentItem(0);
        // Idling runs the rebuilt view's queued work before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        DailyUsageFragment fragment = (DailyUsageFragment) activity.getSupportFragmentManager().getFragments().get(0);

        assertEquals("13 MB", text(fragment.getView(), R.id.txt_wifi_total));
        assertEquals("1 MB", activity.mobileUsageText.getText().toString());
        // The rebuilt view's ticker replaces the first one, which ends.
        first.interrupt();
        // join waits at most five seconds, so a thread that ignores the interrupt fails the
        // assertion instead of hanging the test.
        first.join(5000);
        assertFalse(first.isAlive());
    }

    @Test
    public void aNewDayKeepsTheHeaderAboveToday() throws Exception {
        MainActivity activity = launch();
        DailyUsageFragment fragment = (DailyUsageFragment) activity.getSupportFragmentManager().getFragments().get(0);
        Field today = DailyUsageFragment.class.getDeclaredField("today");
        today.setAccessible(true);
        // Setting the private date to yesterday makes the fragment's running ticker see a day
        // change.
        today.set(fragment, daysAgo(1));

        // Polls for up to 50 × 100 ms = 5 s, idling the main looper each time so posted updates
        // run, until the fragment's date reads today again.
        for (int wait = 0; wait < 50 && !daysAgo(0).equals(today.get(fragment)); wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.monthly_usage_recyclerView);
        // After the rollover the list must still have 32 rows: the header first, then Today, then
        // yesterday.
        assertEquals(32, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.headerLayout).getVisibility());
        assertEquals("Today", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.id_date));
        assertEquals(daysAgo(1), text(list.findViewHolderForAdapterPosition(2).itemView, R.id.id_date));
    }
}
