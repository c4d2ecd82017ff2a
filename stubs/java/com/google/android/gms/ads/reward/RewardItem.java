// Stands in for AdMob's RewardItem (unserved play-services-ads); only the members the app calls.
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
