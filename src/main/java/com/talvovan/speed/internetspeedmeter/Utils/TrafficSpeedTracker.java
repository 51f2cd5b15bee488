package com.talvovan.speed.internetspeedmeter.Utils;

import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures the bytes the device received and sent between two calls.
 */
public class TrafficSpeedTracker {

    private static long lastRxBytes = -1;
    private static long lastTxBytes = -1;

    /**
     * Returns [rx, tx] since the previous call. The first call only records the counters and
     * returns [0, 0].
     */
    public static List<Long> measureTraffic() {
        long rxBytes = TrafficStats.getTotalRxBytes();
        long txBytes = TrafficStats.getTotalTxBytes();

        List<Long> traffic = new ArrayList<>();
        if (lastRxBytes < 0 || lastTxBytes < 0) {
            traffic.add(0L);
            traffic.add(0L);
        } else {
            // A counter that went back, as after a reset, counts as no traffic.
            traffic.add(Math.max(0, rxBytes - lastRxBytes));
            traffic.add(Math.max(0, txBytes - lastTxBytes));
        }
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;
        return traffic;
    }
}
