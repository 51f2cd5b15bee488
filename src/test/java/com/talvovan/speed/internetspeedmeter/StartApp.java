/*
 * Command-line entry that runs one Robolectric test, Launch, through JUnitCore and prints what the
 * app shows. Launch builds MainActivity and starts DataService from the intent the activity asked
 * for. It lets three seconds of real time and main-looper work pass, then prints the toolbar
 * title, the tabs, the speed texts, the first fragment's visible texts, the drawer's version text
 * and each posted notification. Failures are printed as stack traces, and the process exit code is
 * 0 only when the test passed.
 */
package com.talvovan.speed.internetspeedmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.Activity.MainActivity;
import com.talvovan.speed.internetspeedmeter.Service.DataService;
import com.talvovan.speed.internetspeedmeter.data.usage.FakeNetworkStatsService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does what the launcher does, with Robolectric as the Android host, and prints what
 * the screen and the notification show. Run with: mvn -q test-compile exec:java
 */
public class StartApp {

    public static void main(String[] args) {
        // Set before JUnitCore builds the Robolectric runner, which reads this property to decide
        // whether to use its preinstrumented Android jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status lets a build tool or script tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {

        @Test
        public void launch() throws InterruptedException {
            // The host's network statistics service, which Robolectric does not publish.
            FakeNetworkStatsService.install();
            // setup takes the activity through create, start and resume, during which it requests
            // the service start read below.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent started = shadowOf(activity).getNextStartedService();
            // The service is built from the activity's own intent, so it receives whatever extras
            // the activity put in it.
            DataService service = Robolectric.buildService(DataService.class, started).create().startCommand(0, 1).get();
            // Real one-second sleeps let the service's background threads run on wall-clock time;
            // each idle then runs whatever has been queued on the main looper.
            for (int i = 0; i < 3; i++) {
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idle();
            }

            System.out.println("Toolbar: " + ((TextView) activity.findViewById(R.id.toolbarTitle)).getText());
            TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayouts);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // The selected tab is marked so the printout shows which page is current.
                System.out.println("Tab " + i + (tabs.getTabAt(i).isSelected() ? " (selected)" : "") + ": " + tabs.getTabAt(i).getText());
            }
            System.out.println("Speed: down " + ((TextView) activity.findViewById(R.id.text_download)).getText()
                    + ", up " + ((TextView) activity.findViewById(R.id.text_upload)).getText());
            System.out.println("Page:");
            // Prints the first fragment the manager holds, with a fixed two-space indent.
            printTexts(activity.getSupportFragmentManager().getFragments().get(0).getView(), "  ");
            System.out.println("Drawer: " + ((TextView) activity.findViewById(R.id.txt_app_version)).getText());

            NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }

        /**
         * Walks the view tree depth-first and prints each visible TextView's text. Any view that
         * is not VISIBLE is skipped with its whole subtree, and the indent stays the same at every
         * depth.
         */
        private static void printTexts(View view, String indent) {
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                System.out.println(indent + ((TextView) view).getText());
            } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i), indent);
                }
            }
        }
    }
}
