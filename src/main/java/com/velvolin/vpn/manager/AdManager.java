/*
 * Singleton that owns the app's AdMob ads: one rewarded video ad, plus one interstitial ad for
 * each non-reward key in unitIds. Interstitials exist only after initBanners has initialized
 * MobileAds and built them. Until then showBanner and loadBanner find nothing and do nothing.
 * Rewarded-ad progress is reported as LoadStateEvent posts on the default EventBus, and a granted
 * reward adds points through UserManager. Closing any ad starts a reload, so the next show call
 * has a chance to find one ready.
 */
package com.velvolin.vpn.manager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.velvolin.vpn.config.LoadState;
import com.velvolin.vpn.event.LoadStateEvent;
import com.velvolin.vpn.task.UserManager;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;
import com.velvolin.vpn.util.RandomUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

public class AdManager {

    /**
     * Volatile so that under double-checked locking another thread never sees a half-built
     * instance.
     */
    private volatile static AdManager instance;

    private com.google.android.gms.ads.reward.RewardedVideoAd rewardAd;
    /**
     * Keyed by the same logical keys as unitIds, except unit_reward, which is never added here.
     */
    private HashMap<String, InterstitialAd> bannerAds = new HashMap<>();
    /**
     * "unit_box" and "unit_proxy_test" map to the same unit id, yet initBanners still builds a
     * separate InterstitialAd for each key.
     */
    private HashMap<String, String> unitIds = new HashMap<>();

    /**
     * Passed to MobileAds.initialize in initBanners.
     */
    private String appId = "YOUR_ADMOB_APP_ID";

    private AdManager() {
        unitIds.put("unit_box", "YOUR_AD_UNIT_ID_1");
        unitIds.put("unit_checkin", "YOUR_AD_UNIT_ID_2");
        unitIds.put("unit_connected", "YOUR_AD_UNIT_ID_3");
        unitIds.put("unit_proxy_test", "YOUR_AD_UNIT_ID_1");

        unitIds.put("unit_reward", "YOUR_AD_UNIT_ID_4");

    }

    /**
     * The first null check skips the lock once the instance exists. The second, inside the lock,
     * stops two threads that both passed the first check from each building an instance.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * The listener is registered before the first load so that no load callback is missed. Each
     * call fetches the ad instance again and replaces the listener.
     */
    public void initRewardAd() {
        rewardAd = MobileAds.getRewardedVideoAdInstance(AppHolder.getAppContext());
        rewardAd.setRewardedVideoAdListener(new com.google.android.gms.ads.reward.RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoAdLoaded() {
                Logger.info("Admob  视屏广告加载完成");
                EventBus.getDefault().post(new LoadStateEvent(LoadState.Prepared));
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Logger.info("Admob  打开视屏广告");
            }

            @Override
            public void onRewardedVideoStarted() {
                Logger.info("Admob  开始播放视屏广告");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Logger.info("Admob  需要判断一下用户是否看完了广告, 没看完就给个最低积分意思意思一下就好了");
                // Reloads right after closing so a later showRewardAd can find an ad ready.
                // loadRewardAd does nothing if one is already loaded.
                loadRewardAd();
            }

            @Override
            public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
                Logger.info("Admob  rewardItem.getAmount = " + rewardItem.getAmount() + ", rewardItem.getType = " + rewardItem.getType());
                // The points come from RandomUtil.nextInt(150, 700), not from rewardItem's amount.
                UserManager.getInstance().addPoints(RandomUtil.nextInt(150, 700));
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Logger.info("播视屏时离开APP");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Logger.info("Admob  加载失败, 失败代码：" + errorCode );
                // Nothing retries here; the next showRewardAd call asks for a new load.
                EventBus.getDefault().post(new LoadStateEvent(LoadState.Failed));
            }
        });
        loadRewardAd();
    }

    /**
     * Needs rewardAd to be non-null; it is only called after initRewardAd has assigned it.
     * Preparing is posted only when a load is actually requested.
     */
    private void loadRewardAd() {
        if (!rewardAd.isLoaded()) {
            EventBus.getDefault().post(new LoadStateEvent(LoadState.Preparing));
            Logger.info("Admob 视频广告加载……");
            rewardAd.loadAd(unitIds.get("unit_reward"), new AdRequest.Builder().build());
        }
    }

    /**
     * Three cases. If no ad exists, it only initializes and starts a load, so nothing is shown and
     * the caller must try again after Prepared arrives. If an ad is loaded, it shows it. Otherwise
     * it requests another load.
     */
    public void showRewardAd() {
        Logger.info("触发视频广告展示");
        if (rewardAd == null) {
            Logger.info("mRewardedVideoAd==null, 需要先初始化");
            initRewardAd();
        } else if (rewardAd.isLoaded()) {
            Logger.info("广告展示");
            rewardAd.show();
        } else {
            Logger.error("广告都没有准备好呀");
            // 重新加载一下
            loadRewardAd();
        }
    }

    /**
     * Each interstitial starts loading as soon as it is created and is stored under its key.
     * Calling this again replaces the stored ads with new ones.
     */
    public void initBanners() {
        MobileAds.initialize(AppHolder.getAppContext(), appId);
        for (final HashMap.Entry<String, String> entry : unitIds.entrySet()) {
            // 视屏广告单独处理
            if (entry.getKey().equals("unit_reward")) {
                continue;
            }
            InterstitialAd adView = new InterstitialAd(AppHolder.getAppContext());
            adView.setAdUnitId(entry.getValue());
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    // Uses the key captured from this loop entry, so each ad reloads its own slot
                    // when closed.
                    loadBanner(entry.getKey());
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
            bannerAds.put(entry.getKey(), adView);
        }
    }


    private void loadBanner(String key) {
        Logger.info(key);
        // Null when initBanners has not run or the key is unknown or unit_reward; in those cases
        // nothing happens.
        InterstitialAd adView = bannerAds.get(key);
        // Requests a load only when the ad is neither loading nor loaded.
        if (adView != null && !adView.isLoading() && !adView.isLoaded()) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }


    /**
     * When the ad is not ready, nothing is shown this time. The load started here only helps a
     * later call.
     */
    public void showBanner(String key) {
        Logger.info(key);
        InterstitialAd adView = bannerAds.get(key);
        if (adView != null && adView.isLoaded()) {
            adView.show();
        } else {
            loadBanner(key);
        }
    }



}
