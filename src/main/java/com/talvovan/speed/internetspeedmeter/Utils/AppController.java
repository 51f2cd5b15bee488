package com.talvovan.speed.internetspeedmeter.Utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application. It keeps the screen size that MainActivity measures and the flags of the
 * permission and rating prompts.
 */
public class AppController extends Application {

    public static int screenWidth;
    public static int screenHeight;

    private static AppController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Scales a size given for a 720-pixel-wide design to the screen width.
     */
    public static int scaleToScreen(int size) {
        return size * screenWidth / 720;
    }

    public static void savePhoneStatePermission(boolean granted) {
        preferences().edit().putBoolean("phone_state_permission", granted).apply();
    }

    public static boolean wasRateUsDialogOpened() {
        return preferences().getBoolean("rate_us_dialog_opened", false);
    }

    static void saveRateUsDialogOpened() {
        preferences().edit().putBoolean("rate_us_dialog_opened", true).apply();
    }

    private static SharedPreferences preferences() {
        return instance.getSharedPreferences("AppController", Context.MODE_PRIVATE);
    }
}
