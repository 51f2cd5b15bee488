// Stand-in for the ad service's listener (the ad service is not rebuilt): the members that
// AdManager and AdCallback call, under the names they call. No ad ever loads, so none is called.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The ad has loaded. */
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
