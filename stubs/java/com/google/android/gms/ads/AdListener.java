// Stands in for AdMob's AdListener (unserved play-services-ads); only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
