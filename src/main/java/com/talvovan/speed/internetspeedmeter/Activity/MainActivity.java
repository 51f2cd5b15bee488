/*
 * Hosts the app's main screen, a collapsing app bar, tabbed pager and side drawer, and routes
 * drawer taps to tab changes, sharing, rating and mail intents. onCreate records screen size,
 * starts DataService if its static running flag is false, then builds toolbar, tabs, drawer and
 * speed labels in that order. The order matters: setupDrawer passes the toolbar field, so
 * setupToolbar must run first. onClick needs tabManager, and updateSpeedText needs the labels
 * bound by bindSpeedTexts.
 */
package com.talvovan.speed.internetspeedmeter.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.Service.DataService;
import com.talvovan.speed.internetspeedmeter.Utils.AppController;
import com.talvovan.speed.internetspeedmeter.Utils.PermissionHelper;
import com.talvovan.speed.internetspeedmeter.Utils.TabUtils.tabs.TabManager;
import com.talvovan.speed.internetspeedmeter.Utils.drawer.DrawerHelper;
import com.talvovan.speed.internetspeedmeter.ads.AdManager;
import com.talvovan.speed.internetspeedmeter.usage.access.UsageAccessHelper;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Action string set on the intent that starts DataService from onCreate.
     */
    public static String startForegroundAction = "com.truiton.foregroundservice.action.startforeground";

    private AdManager adManager;
    private PermissionHelper permissionHelper;

    private DrawerHelper drawerManager;
    private TabManager tabManager;

    private Toolbar toolbar;
    private View appBarLayout;

    public TextView wifiUsageText, mobileUsageText, totalUsageText;
    private TextView downloadText, uploadText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        permissionHelper = new PermissionHelper(this);

        adManager = new AdManager(this);
        adManager.showRandomAd(3);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The raw display size in pixels is stored in shared static fields before the nav layout
        // width is computed from the design value 550.
        AppController.screenHeight = metrics.heightPixels;
        AppController.screenWidth = metrics.widthPixels;

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.nav_main_layout);
        mainLayout.getLayoutParams().width = AppController.scaleToScreen(550);

        wifiUsageText = (TextView) findViewById(R.id.txt_wifi_usage);
        mobileUsageText = (TextView) findViewById(R.id.txt_mobile_usage);
        totalUsageText = (TextView) findViewById(R.id.txt_total_usage);

        TextView versionTxt = (TextView) findViewById(R.id.txt_app_version);

        // Any failure reading the package info, such as a missing name, hides the version label
        // instead of showing an incomplete one.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTxt.setText("Version " + version);

        } catch (Exception e) {
            versionTxt.setVisibility(View.GONE);
        }

        // Only one branch runs on each launch: with the phone state check true it asks for usage
        // stats access, otherwise it shows a rating prompt.
        if (permissionHelper.checkReadPhoneStatePermission()) {
            permissionHelper.requestUsageStatsPermission();
        } else {
            adManager.showRandomRating(2);
        }

        // Guarded by the service's static flag, so reopening the activity while the service runs
        // sends no second start intent.
        if (!DataService.running) {
            Intent startIntent = new Intent(MainActivity.this, DataService.class);
            startIntent.setAction(startForegroundAction);
            startService(startIntent);
        }

        // setupToolbar assigns the toolbar field that setupDrawer reads, so these two calls cannot
        // swap places.
        setupToolbar();
        setupTabs();
        setupDrawer();
        bindSpeedTexts();

        try {
            // Keep the system bars and the app bar out of the exit transition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Slide slide = new Slide(Gravity.LEFT);
                slide.excludeTarget(android.R.id.navigationBarBackground, true);
                slide.excludeTarget(android.R.id.statusBarBackground, true);
                slide.excludeTarget(R.id.appBarLayout, true);
                getWindow().setExitTransition(slide);
            }
        }

        catch (Exception ex){

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as when the request is cancelled, leaves the saved permission
        // state unchanged.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant is acted on only for READ_PHONE_STATE_REQUEST, but a denial is saved
                // for any code.
                if (requestCode == PermissionHelper.READ_PHONE_STATE_REQUEST) {
                    AppController.savePhoneStatePermission(true);
                    UsageAccessHelper.grantUsageAccess(this);
                    permissionHelper.requestUsageStatsPermission();
                    Log.d("Permission Callback", "onRequestPermissionsResult: true");
                }

            } else {
                Log.d("Permission Callback", "onRequestPermissionsResult: false");
                AppController.savePhoneStatePermission(false);
            }
        }

    }

    /**
     * Each of the seven drawer rows reports to this activity's onClick, which tells them apart by
     * view id.
     */
    public void setupDrawer() {
        drawerManager = new DrawerHelper(this);
        drawerManager.setupDrawer(R.id.drawerLayout, toolbar);

        LinearLayout dataUsageLayout = (LinearLayout) findViewById(R.id.layout_datausage);
        LinearLayout speedTestLayout = (LinearLayout) findViewById(R.id.layout_speedtest);
        LinearLayout appUsageLayout = (LinearLayout) findViewById(R.id.layout_appusage);
        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.layout_share);
        LinearLayout suggestionLayout = (LinearLayout) findViewById(R.id.layout_suggestion);
        LinearLayout contactUsLayout = (LinearLayout) findViewById(R.id.layout_contactus);
        LinearLayout rateUsLayout = (LinearLayout) findViewById(R.id.layout_rateus);

        dataUsageLayout.setOnClickListener(this);
        speedTestLayout.setOnClickListener(this);
        appUsageLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        suggestionLayout.setOnClickListener(this);
        contactUsLayout.setOnClickListener(this);
        rateUsLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Failure here is only printed, so a tap still reaches the switch below even if the drawer
        // or ad call throws.
        try {
            drawerManager.mDrawerLayout.closeDrawer(Gravity.START);
            adManager.showRandomAd(5);

        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (view.getId()) {
            case R.id.layout_datausage:
                // The indexes are pager positions: 0 for data usage, and 1 for speed test and for
                // app usage.
                tabManager.getViewPager().setCurrentItem(0);
                break;

            case R.id.layout_speedtest:
            case R.id.layout_appusage:
                tabManager.getViewPager().setCurrentItem(1);
                break;

            case R.id.layout_share:
                shareApp();
                break;

            case R.id.layout_suggestion:
                // If no app accepts the mail intent, startActivity throws and the exception is
                // dropped, so the tap has no visible effect.
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.suggestion) + " :  Internet Speed Meter");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getDeviceInfo());

                    configureEmailIntent(emailIntent);
                    startActivity(emailIntent);

                } catch (Exception ignored) {
                }

                break;


            // Built the same way as the suggestion mail and differs only in the subject resource.
            case R.id.layout_contactus:
                try {
                    Intent contactIntent = new Intent(Intent.ACTION_SEND);
                    contactIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contactus) + ":  Internet Speed Meter");
                    contactIntent.putExtra(Intent.EXTRA_TEXT, getDeviceInfo());

                    configureEmailIntent(contactIntent);
                    startActivity(contactIntent);

                } catch (Exception ignored) {
                }
                break;

            case R.id.layout_rateus:
                rateApp();
                break;
        }
    }

    /**
     * Opens the store page for this app's own package id. Unlike the mail cases, this call is not
     * wrapped in a try.
     */
    public void rateApp() {
        String storeUrl = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(storeUrl));
        startActivity(intent);
    }

    /**
     * A chooser is shown, so the user picks a target on every share, even if a default handler
     * exists.
     */
    private void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Hey,Try This App");
        String storeUrl = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
        share.putExtra(Intent.EXTRA_TEXT, "Hey,Try This App, To manage for internet data. 'Internet Speed Meter' " + "\n\n " + storeUrl);
        startActivity(Intent.createChooser(share, "Share link!"));
    }

    /**
     * Adds a fixed recipient, the mail MIME type and a fixed app package. Restricting the package
     * means only that one app can resolve the intent.
     */
    public void configureEmailIntent(Intent intent) {
        try {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            intent.setType("message/rfc822");
            intent.setPackage("com.google.android.gm");

        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a body such as "Manufacturer: ACME \n Model: X1 \n SDK Version: 23 (6.0)" with three
     * trailing newlines, so the user types below it. On any exception it returns an empty string.
     */
    private static String getDeviceInfo() {
        try {
            String deviceInfo = "";

            deviceInfo += "Manufacturer: " + Build.MANUFACTURER.toUpperCase() + " " +
                    "\n Model: " + Build.MODEL +
                    "\n SDK Version: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")" +
                    "\n\n\n";

            return deviceInfo;

        } catch (Exception ignored) {
        }

        return "";
    }

    public void setupToolbar() {
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);

        // The title size depends on density band: 1.5 gives 12 × 1.5 = 18, 2.0 gives 8 × 2 = 16,
        // and 3.0 gives 6 × 3 = 18. A density below 1 or between 1.9 and 2 falls through to the 6×
        // branch. setTextSize(float) takes scaled pixels.
        if (getResources().getDisplayMetrics().density >= 1 && getResources().getDisplayMetrics().density <= 1.9) {
            toolbarTitle.setTextSize(12 * getResources().getDisplayMetrics().density);

        } else if (getResources().getDisplayMetrics().density >= 2 && getResources().getDisplayMetrics().density <= 2.9) {
            toolbarTitle.setTextSize(8 * getResources().getDisplayMetrics().density);

        } else {
            toolbarTitle.setTextSize(6 * getResources().getDisplayMetrics().density);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        // A transparent expanded title means the collapsing title is only seen once the listener
        // below sets text at full collapse.
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, R.color.transparent));

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        // Show the app name only while the app bar is fully collapsed
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean titleShown = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is read once, at the first offset callback, with -1 as the
                // not-yet-read marker.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }

                // verticalOffset runs from 0 when expanded down to minus the scroll range when
                // collapsed. With a range of 300, an offset of -300 gives 0 and shows the name.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(getResources().getString(R.string.app_name));
                    titleShown = true;

                } else if (titleShown) {
                    collapsingToolbar.setTitle("");
                    titleShown = false;
                }
            }
        });
    }

    /**
     * Must run before any drawer tap, since onClick moves this manager's pager.
     */
    public void setupTabs() {
        tabManager = new TabManager(this);
        tabManager.setup(R.id.tabLayouts, R.id.pager);
    }

    public void bindSpeedTexts() {
        downloadText = (TextView) findViewById(R.id.text_download);
        uploadText = (TextView) findViewById(R.id.text_upload);
    }

    /**
     * Needs bindSpeedTexts to have run. Before that, both label fields are null.
     */
    public void updateSpeedText(String downloadText, String uploadText) {
        this.downloadText.setText(downloadText);
        this.uploadText.setText(uploadText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_share:
                shareApp();
                break;

            case R.id.action_settings:
                startActivity(new Intent(this, Settings.class));
                break;
        }

        // Handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
