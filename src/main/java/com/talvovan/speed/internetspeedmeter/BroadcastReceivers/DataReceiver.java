/*
 * Starts DataService whenever any broadcast reaches this receiver, unless the service's static
 * running flag already reports that it is running.
 */
package com.talvovan.speed.internetspeedmeter.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvovan.speed.internetspeedmeter.Service.DataService;

public class DataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DataService.running) {
            context.startService(new Intent(context, DataService.class));
        }
    }
}
