/*
 * An ad listener whose overrides all do nothing. Subclasses such as the one in AdManager override
 * only the events they act on.
 */
package com.talvovan.speed.internetspeedmeter.ads;

import android.content.Context;

public class AdCallback extends com.google.android.gms.ads.AdListener {

    private Context context;

    public AdCallback(Context context) {
        this.context=context;
    }

    @Override
    public void a() {
    }

    @Override
    public void onAdFailedToLoad(int i) {
        // Load errors are not handled.
    }

    @Override
    public void b() {
    }

    @Override
    public void c() {
    }

    @Override
    public void d() {
    }

}
