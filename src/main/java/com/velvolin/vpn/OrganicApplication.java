/*
 * Application entry point: onCreate registers the application with AppHolder and then initialises
 * ad banners, and runOnUiThread lets any thread run code on the main looper.
 */
package com.velvolin.vpn;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.velvolin.vpn.manager.AdManager;
import com.velvolin.vpn.util.AppHolder;

public class OrganicApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first, because the static helpers get their context from
        // AppHolder.getAppContext.
        AppHolder.init(this);
        AdManager.getInstance().initBanners();
    }

    /**
     * 在主线程执行：已在主线程时立即执行，否则投递到主线程
     */
    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs inline, keeping order with the caller, while a post
        // would run it later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
