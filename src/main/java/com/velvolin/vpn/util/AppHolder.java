/*
 * Keeps the application context and the ObjectBox store in static fields for access across the
 * app. init must run before either getter, and each getter throws NullPointerException if its
 * field is still null.
 */
package com.velvolin.vpn.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.velvolin.vpn.model.MyObjectBox;

import io.objectbox.BoxStore;

public final class AppHolder {

    private static @SuppressLint("StaticFieldLeak")

    Context appContext;
    private static BoxStore boxStore;

    public static void init(Context context) {
        // Only the application context is stored, so an Activity passed in is not held by this
        // static field.
        appContext = context.getApplicationContext();
        // Each call to init builds a new store and replaces the previous reference.
        boxStore = MyObjectBox.builder()
                .androidContext(context)
                .build();

    }

    public static Context getAppContext() {

        if (appContext == null) {
            throw new NullPointerException("u should init first");
        }

        return appContext;
    }

    public static BoxStore getBoxStore() {

        if (boxStore == null) {
            throw new NullPointerException("u should init first, boxStore is null");
        }

        return boxStore;
    }
}
