package com.talvovan.speed.internetspeedmeter.Utils;

import java.text.DecimalFormat;

/**
 * Bytes per second to text, in the bands of DataService's notification: B/s, KB/s and MB/s.
 */
public class SpeedFormatter {

    public static String formatSpeed(long speed) {
        if (speed < 1024) {
            return speed + " B/s";
        } else if (speed < 1024 * 1024) {
            return (speed / 1024) + " KB/s";
        }
        return new DecimalFormat("#.##").format(speed / (1024.0 * 1024)) + " MB/s";
    }
}
