/*
 * Shows a two-button alert that asks for a rating. The positive button opens this package's Play
 * Store web page, and Later only closes the alert.
 */
package com.talvovan.speed.internetspeedmeter.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the user to rate the app; the positive button opens its store page.
 */
public class RatingDialog {

    private final Context context;

    public RatingDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // The flag is saved before the alert appears, so it stays set even if the user picks Later
        // or dismisses the alert. AppController.wasRateUsDialogOpened reads it back.
        AppController.saveRateUsDialogOpened();
        new AlertDialog.Builder(context)
                .setTitle("Rate us")
                .setMessage("Do you like this app? Please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The link is built from the running package name, so it follows the
                        // application id.
                        String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
