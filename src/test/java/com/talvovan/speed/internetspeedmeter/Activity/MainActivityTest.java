/*
 * Robolectric tests that launch MainActivity fully and check what the launch and its callbacks
 * leave behind. They cover the tabs, the version text, the DataService start, permission requests,
 * the preferences written after a phone-state result, and where the drawer rows and the menu lead.
 * Shadows for permissions, app ops, subscriptions and telephony are configured before launch.
 * Started intents are popped and read in the order they were queued.
 */
package com.talvovan.speed.internetspeedmeter.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.design.widget.TabLayout;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.CustomViews.CustomTabLayout;
import com.talvovan.speed.internetspeedmeter.Fragments.DailyUsageFragment;
import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.Service.DataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // DataService.running is static and outlives a test, so each test resets it to false.
        DataService.running = false;
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible, so everything those callbacks do has happened before the test reads it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences controllerPrefs() {
        return app.getSharedPreferences("AppController", Context.MODE_PRIVATE);
    }

    @Test
    public void launchShowsTabsVersionAndStartsDataService() {
        MainActivity activity = launch();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayouts);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Data Usage", tabs.getTabAt(0).getText());
        // The pager builds page 0 at launch, so the first attached fragment is the daily usage
        // page.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof DailyUsageFragment);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.txt_app_version)).getText().toString());

        // getNextStartedService pops the queue, so a second call would return the next start
        // instead.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DataService.class.getName(), started.getComponent().getClassName());
        assertEquals(MainActivity.startForegroundAction, started.getAction());
        // Without the phone-state permission, it is asked for with the code that the result acts on.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void tabLayoutWithoutAFontNameTakesTheDefaultFont() {
        // An attribute set with no attributes gives the layout no font name. The test only checks
        // that adding a tab then works.
        CustomTabLayout tabs = new CustomTabLayout(launch(), Robolectric.buildAttributeSet().build());
        tabs.addTab(tabs.newTab().setText("Data Usage"));
        assertEquals(1, tabs.getTabCount());
    }

    @Test
    public void grantedPhoneStateWritesSimsAndOpensUsageAccess() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED leaves usage access ungranted, so the usage-access settings page gets
        // opened, and the test can check for that.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        SubscriptionManager subscriptions = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // Two subscriptions in slots 0 and 1 make UsageAccessHelper mark both slots ready and
        // IsDualSim true.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyManager simOne = new TelephonyManager(app, 1);
        shadowOf(simOne).setSubscriberId("310260000000001");
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, simOne);
        // Subscription 2's manager is given no subscriber id, which is why ImsiSimTwo reads back
        // as null below.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(2, new TelephonyManager(app, 2));
        MainActivity activity = launch();
        // The launch itself, with the permission granted, already asked for usage access.
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // 101 is PermissionHelper.READ_PHONE_STATE_REQUEST. The assertions below expect a granted
        // result to save the flag, record the SIMs and ask for usage access again.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(controllerPrefs().getBoolean("phone_state_permission", false));
        SharedPreferences sims = app.getSharedPreferences("MultipleSim", 0);
        assertTrue(sims.getBoolean("IsDualSim", false));
        assertTrue(sims.getBoolean("IsSimTwoReady", false));
        assertEquals("310260000000001", sims.getString("ImsiSimOne", null));
        assertNull(sims.getString("ImsiSimTwo", null));
        // This second settings start comes from the result callback, because the start made during
        // launch was already popped above.
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deniedPhoneStateSavesFalse() {
        MainActivity activity = launch();
        // The flag is set to true with commit, and the read below uses a default of true, so
        // getting false proves the denied result wrote false.
        controllerPrefs().edit().putBoolean("phone_state_permission", true).commit();

        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(controllerPrefs().getBoolean("phone_state_permission", true));
    }

    @Test
    public void drawerRowsAndMenuNavigate() {
        MainActivity activity = launch();
        // Discards the first activity start left by the launch, so each later read sees the intent
        // from the click just before it.
        shadowOf(activity).getNextStartedActivity();

        activity.findViewById(R.id.layout_appusage).performClick();
        // The App Usage row moves the pager to page 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        activity.findViewById(R.id.layout_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT, and its text holds a store link
        // with this package's id.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + app.getPackageName()));

        activity.findViewById(R.id.layout_rateus).performClick();
        // Rate us opens the same store URL that RatingDialog builds.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
