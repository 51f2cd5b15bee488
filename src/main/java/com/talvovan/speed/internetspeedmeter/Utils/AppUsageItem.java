package com.talvovan.speed.internetspeedmeter.Utils;

/**
 * One row of the data usage list: a date with its Wi-Fi, mobile and total texts, or the header.
 */
public class AppUsageItem {

    public String date_range;
    public String wifi_usage;
    public String mobile_usage;
    public String total_usage;
    public boolean isHeader;
}
