/*
 * Robolectric tests of the app list on the third page of MainActivity's pager. setUp installs
 * three fake packages that differ in requested permission and system flag. The tests assert that
 * only the user app requesting INTERNET is listed, and that the row's switch flips a stored killed
 * state read back through KillAppHelper and InternetAppScanner. They also check that the choice
 * survives row recycling during a scroll. Each test builds its own activity through openList,
 * after setUp has reset the static service flag and made AsyncTask work run inline.
 */
package com.talvovan.speed.internetspeedmeter.InternetController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.SpannedString;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.Activity.MainActivity;
import com.talvovan.speed.internetspeedmeter.Fragments.AppDataControllerFragment;
import com.talvovan.speed.internetspeedmeter.InternetController.data.InternetAppScanner;
import com.talvovan.speed.internetspeedmeter.InternetController.data.KillAppHelper;
import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.Service.DataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InternetControllerTest {

    private Application app;

    @Before
    public void setUp() {
        // DataService.running is static and outlives a single test, so it is reset before each
        // one.
        DataService.running = false;
        app = RuntimeEnvironment.getApplication();
        // Work queued through AsyncTask now runs on the calling thread instead of a background
        // executor, so results are in place without waiting on other threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A styled label, as an app's resources may give it.
        install("org.example.reader", new SpannedString("Reader"), 0, Manifest.permission.INTERNET);
        // Requests only CAMERA, so the INTERNET filter must leave it out.
        install("org.example.offline", "Offline", 0, Manifest.permission.CAMERA);
        // Requests INTERNET but carries FLAG_SYSTEM, so the list's count of one also shows that
        // system apps are dropped.
        install("org.example.system", "System", ApplicationInfo.FLAG_SYSTEM, Manifest.permission.INTERNET);
    }

    /**
     * Registers a package with the shadow package manager, requesting exactly one permission;
     * nonLocalizedLabel gives the label directly, so no string resource is needed.
     */
    private void install(String packageName, CharSequence label, int flags, String permission) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[]{permission};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Runs MainActivity through create, start and resume, moves the pager to index 2, then
     * advances the main looper so the page's setup runs. The loop keeps the last
     * AppDataControllerFragment found, and returns null if none is attached.
     */
    private RecyclerView openList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // idleFor moves the fake clock forward one second, running tasks posted with delays inside
        // that window as well as those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppDataControllerFragment) {
                list = (RecyclerView) fragment.getView().findViewById(R.id.app_usage_recyclerView);
            }
        }
        return list;
    }

    @Test
    public void listsUserAppsWithInternetAndTheSwitchSavesTheChoice() {
        RecyclerView list = openList();

        // Of the three packages only Reader qualifies: Offline lacks INTERNET and System is
        // flagged as a system app.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // toString turns the displayed CharSequence into a String, so the check holds even though
        // the label was installed as a SpannedString.
        assertEquals("Reader", ((TextView) row.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals("org.example.reader", ((TextView) row.findViewById(R.id.tvPackge)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.switchon).getVisibility());

        // The first click on the switch container marks Reader as killed; the next click undoes
        // it.
        row.findViewById(R.id.switchrel).performClick();

        assertTrue(new KillAppHelper(app).isPackageKilled("org.example.reader"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.switchoff).getVisibility());
        // The toast text is built from the app's label, here "Reader".
        assertEquals("Reader has revoked background Internet Permission!", ShadowToast.getTextOfLatestToast());
        // Index 0 is Reader, the only app the scanner lists here.
        assertFalse(new InternetAppScanner(app).getInternetApps().get(0).enabled);

        row.findViewById(R.id.switchrel).performClick();
        assertFalse(new KillAppHelper(app).isPackageKilled("org.example.reader"));
    }

    @Test
    public void scrollingKeepsTheUsersChoice() {
        // Thirty extra apps make the list longer than the screen, so scrolling detaches Reader's
        // row and rebinds it later.
        for (int i = 0; i < 30; i++) {
            install("org.example.app" + i, "App " + i, 0, Manifest.permission.INTERNET);
        }
        // Reader starts out killed, so the click below turns it back on.
        new KillAppHelper(app).addPackage("org.example.reader");
        RecyclerView list = openList();
        // Reader's position is searched for, since the test does not assume the list's order.
        int reader = 0;
        while (!"Reader".equals(((TextView) list.findViewHolderForAdapterPosition(reader).itemView.findViewById(R.id.tvAppName)).getText().toString())) {
            reader++;
        }
        list.findViewHolderForAdapterPosition(reader).itemView.findViewById(R.id.switchrel).performClick();

        // Scrolling to the end and back, with the looper idled after each move so layout runs,
        // forces Reader's row to be recycled and bound again.
        list.scrollToPosition(30);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new KillAppHelper(app).isPackageKilled("org.example.reader"));
        // The rebound row still shows the on switch, matching the stored choice rather than the
        // row's starting state.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(reader).itemView.findViewById(R.id.switchon).getVisibility());
    }
}
