// Stands in for AdMob's RewardedVideoAd (unserved play-services-ads): a load is loaded at the next main-loop turn, show plays the whole ad at once.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** Reports the load later on the main thread, as the real SDK does. */
    public void loadAd(String adUnitId, AdRequest request) {
        // Ignores the ad unit id and never fails, unlike the real SDK.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (listener == null) {
            return;
        }
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        // A fixed reward; the real one comes from the ad unit's settings.
        listener.onRewarded(new RewardItem() {
            @Override
            public String getType() {
                return "coins";
            }

            @Override
            public int getAmount() {
                return 10;
            }
        });
        listener.onRewardedVideoAdClosed();
    }
}
