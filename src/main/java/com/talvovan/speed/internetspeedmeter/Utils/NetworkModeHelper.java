/*
 * Turns the active network into a state string and, for Wi-Fi or mobile, adds a display name.
 * getConnectionInfo builds on getConnectionState, which reads the active network from
 * ConnectivityManager through activeNetwork. A connected network that is neither Wi-Fi nor mobile
 * yields other_network.
 */
package com.talvovan.speed.internetspeedmeter.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells which network is active: "wifi_enabled", "mobile_enabled", or "disconnected".
 */
public class NetworkModeHelper {

    public static String getConnectionState(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A null active network (no network at all) and a network that is not yet connected both
        // count as disconnected.
        if (info == null || !info.isConnected()) {
            return "disconnected";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi_enabled";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile_enabled";
        }
        return "other_network";
    }

    /**
     * Element 0 is the state; Wi-Fi adds "WiFi" and the SSID, mobile adds the operator name.
     */
    public static List<String> getConnectionInfo(Context context) {
        List<String> info = new ArrayList<>();
        String state = getConnectionState(context);
        info.add(state);
        // Only the Wi-Fi and mobile states add elements, so disconnected and other_network give a
        // one-element list. Callers must check the size before reading index 1.
        if (state.equals("wifi_enabled")) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            info.add("WiFi");
            // The SSID arrives wrapped in double quotes, so "Home" with its quotes becomes Home.
            info.add(wifi.getConnectionInfo().getSSID().replace("\"", ""));
        } else if (state.equals("mobile_enabled")) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            info.add(telephony.getNetworkOperatorName());
        }
        return info;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
