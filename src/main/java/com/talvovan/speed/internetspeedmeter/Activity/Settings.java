/*
 * Shows a settings screen with two rows: one toggles a stored notification flag, and one clears
 * saved usage data after a confirmation dialog. The flag lives in the default shared preferences
 * under "notification_state" and defaults to true. Clearing empties the "todaydata" and
 * "monthdata" preference files, then opens a rating dialog. Back and the up button close the
 * screen the same way.
 */
package com.talvovan.speed.internetspeedmeter.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvovan.speed.internetspeedmeter.R;
import com.talvovan.speed.internetspeedmeter.Utils.RatingDialog;

public class Settings extends AppCompatActivity {

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private RelativeLayout notificationRow, clearDataRow;
    private Dialog confirmationDialog;
    /**
     * Set in setupSettingsItems and read again by the toggle listener on every tap.
     */
    SharedPreferences preferences;
    private ImageView switchImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The screen slides in from the bottom on Lollipop and later. The system bar backgrounds
        // are excluded, so they stay still.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide(Gravity.BOTTOM);
            slide.excludeTarget(android.R.id.navigationBarBackground, true);
            slide.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(slide);
        }

        setupSettingsItems();
    }

    private void setupSettingsItems() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        switchImage = (ImageView) findViewById(R.id.switchonoff);
        notificationRow = (RelativeLayout) findViewById(R.id.setting_notification);
        clearDataRow = (RelativeLayout) findViewById(R.id.setting_clear_data);

        // A missing key counts as on, so the switch shows on at first launch.
        if (preferences.getBoolean("notification_state", true)) {
            switchImage.setImageResource(R.drawable.switchon);

        } else {
            switchImage.setImageResource(R.drawable.switchoff);
        }

        notificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old value is read, its inverse is written, and the icon follows the inverse.
                // If it was true, false is stored and the off icon is shown. Because the icon uses
                // the local value, it does not wait on the async apply.
                Boolean notification_state = preferences.getBoolean("notification_state", true);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("notification_state", !notification_state);
                editor.apply();

                if (!notification_state) {
                    switchImage.setImageResource(R.drawable.switchon);

                } else {
                    switchImage.setImageResource(R.drawable.switchoff);
                }
            }
        });

        clearDataRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDataDialog();
            }
        });
    }

    /**
     * A new dialog is built on each call and replaces the field, so the cancel and remove handlers
     * dismiss the latest one.
     */
    public void showClearDataDialog() {
        confirmationDialog = new Dialog(this);
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setContentView(R.layout.dialog_confirmation);

        Window window = confirmationDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        confirmationDialog.show();

        // The buttons are looked up in the dialog's own content view, which setContentView filled
        // above.
        Button cancel = (Button) confirmationDialog.findViewById(R.id.cancel);
        Button remove = (Button) confirmationDialog.findViewById(R.id.remove);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmationDialog.dismiss();
            }
        });

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the daily and monthly preference files are cleared entirely, every key in
                // them, not selected entries.
                SharedPreferences clearTodayData = getSharedPreferences("todaydata", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = clearTodayData.edit();
                editor.clear();
                editor.commit();
                editor.apply();

                SharedPreferences clearMonthData = getSharedPreferences("monthdata", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = clearMonthData.edit();
                editor2.clear();
                editor2.commit();
                editor2.apply();

                Toast.makeText(Settings.this, "Data Clear", Toast.LENGTH_LONG).show();
                confirmationDialog.dismiss();

                // The rating dialog opens only after a clear, never after cancel.
                RatingDialog rate = new RatingDialog(Settings.this);
                rate.show();
            }
        });
    }


    /**
     * Hardware back clears and disables the collapsing title before finishing with the exit
     * transition, the same steps as the up button below.
     */
    @Override
    public void onBackPressed() {
        collapsingToolbar.setTitle("");
        collapsingToolbar.setTitleEnabled(false);
        supportFinishAfterTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                collapsingToolbar.setTitle("");
                collapsingToolbar.setTitleEnabled(false);
                supportFinishAfterTransition();
                break;
        }

        // After finishing on up, the superclass still receives the item, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

}
