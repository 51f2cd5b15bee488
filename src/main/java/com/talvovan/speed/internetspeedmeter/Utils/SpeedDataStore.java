package com.talvovan.speed.internetspeedmeter.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The last second's speeds, in bytes per second, and their recent history. DataService writes
 * them; the data usage tab reads them.
 */
public class SpeedDataStore {

    public static final int HISTORY_SIZE = 60;

    public static long speedIn = 0;
    public static long speedOut = 0;

    public static List<Long> rxSpeedHistory = new ArrayList<>();
    public static List<Long> txSpeedHistory = new ArrayList<>();

    public static boolean initialized = false;

    /**
     * Fills both histories with HISTORY_SIZE zeros.
     */
    public static void initHistory() {
        rxSpeedHistory.clear();
        txSpeedHistory.clear();
        for (int i = 0; i < HISTORY_SIZE; i++) {
            rxSpeedHistory.add(0L);
            txSpeedHistory.add(0L);
        }
        initialized = true;
    }
}
