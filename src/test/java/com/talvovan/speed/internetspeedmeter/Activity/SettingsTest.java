/*
 * Robolectric tests for the Settings screen, opened the way a user reaches it: through
 * MainActivity's settings menu item, with the intent that click started. They cover the
 * notification switch and its preference, and the clear-data dialog with its cancel and remove
 * buttons. They also cover the rating dialog that follows a removal and leaving the screen by Up
 * or Back.
 */
package com.talvovan.speed.internetspeedmeter.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.widget.ImageView;

import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.Service.DataService;
import com.talvovan.speed.internetspeedmeter.Utils.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;

    @Before
    public void setUp() {
        DataService.running = false;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens Settings from MainActivity's menu.
     */
    private Settings open() {
        // DataService.running is reset in setUp, because MainActivity is launched here only to
        // reach its menu.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Settings is built from the intent that MainActivity actually started, so the screen
        // receives the same intent it would get in the app.
        return Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private int switchImage(Settings settings) {
        // getCreatedFromResId gives the drawable resource the switch shows, so it can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) settings.findViewById(R.id.switchonoff)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationRowFlipsThePreferenceAndTheSwitch() {
        Settings settings = open();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Nothing is stored for notification_state yet, and the switch is expected to start in the
        // on image.
        assertEquals(R.drawable.switchon, switchImage(settings));

        settings.findViewById(R.id.setting_notification).performClick();
        // Each read uses the opposite of the expected value as its default, so an assertion holds
        // only if a value was really written.
        assertFalse(preferences.getBoolean("notification_state", true));
        assertEquals(R.drawable.switchoff, switchImage(settings));

        settings.findViewById(R.id.setting_notification).performClick();
        assertTrue(preferences.getBoolean("notification_state", false));
        assertEquals(R.drawable.switchon, switchImage(settings));
    }

    @Test
    public void clearDataEmptiesTheStoresOnlyOnRemove() {
        SharedPreferences today = app.getSharedPreferences("todaydata", 0);
        SharedPreferences month = app.getSharedPreferences("monthdata", 0);
        today.edit().putLong("WIFI_DATA", 5).commit();
        // One entry in each store, so finding both empty afterwards shows that todaydata and
        // monthdata were both cleared.
        month.edit().putString("01-Jan-2020", "{}").commit();
        Settings settings = open();

        settings.findViewById(R.id.setting_clear_data).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel must close the dialog and leave the stored data untouched.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(today.contains("WIFI_DATA"));

        settings.findViewById(R.id.setting_clear_data).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The latest alert is captured before remove, so the check below can tell that a new
        // alert, the rating dialog, appeared.
        Dialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.remove).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(today.getAll().isEmpty());
        assertTrue(month.getAll().isEmpty());
        assertEquals("Data Clear", ShadowToast.getTextOfLatestToast());
        assertNotSame(shownBefore, ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());
        assertTrue(AppController.wasRateUsDialogOpened());
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers a button's listener through a message on the main looper, so the
        // looper is idled before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void upAndBackClearTheTitleAndFinish() {
        Settings up = open();
        // android.R.id.home is the Up button in the action bar.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        // Both exits are expected to turn off the collapsing toolbar's title as well as finish.
        assertFalse(((CollapsingToolbarLayout) up.findViewById(R.id.collapsingToolbarLayout)).isTitleEnabled());

        Settings back = open();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertFalse(((CollapsingToolbarLayout) back.findViewById(R.id.collapsingToolbarLayout)).isTitleEnabled());
    }
}
