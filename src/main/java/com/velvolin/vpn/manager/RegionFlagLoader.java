/*
 * Singleton that decodes region flag PNGs from the app's assets, at region/<code>.png, into
 * Bitmaps. A null or empty code falls back to region/DEFAULT.png, which is read once and then
 * served from bitmapCache. A missing asset or read error is printed and gives null, so callers
 * must handle a null Bitmap.
 */
package com.velvolin.vpn.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.velvolin.vpn.util.AppHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class RegionFlagLoader {

    /**
     * Filled by both load methods, keyed by flag code or by "DEFAULT".
     */
    private Map<String, Bitmap> bitmapCache = new HashMap<>();

    private RegionFlagLoader() {}

    private static volatile RegionFlagLoader instance;

    public static RegionFlagLoader getInstance() {
        if (instance == null) {
            synchronized (RegionFlagLoader.class) {
                if (instance == null) {
                    instance = new RegionFlagLoader();
                }
            }
        }
        return instance;
    }

    public Bitmap loadFlag(String code) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(code)) {
            // 国旗代码为空时, 用默认国旗
            bitmap = loadDefaultFlag();
        } else {
            try {
                InputStream ims = AppHolder.getAppContext().getAssets().open("region/" + code + ".png");
                bitmap = BitmapFactory.decodeStream(ims);
                // Stores the decoded bitmap under its code, replacing any earlier entry for the
                // same code.
                bitmapCache.put(code, bitmap);
                ims.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }


    private Bitmap loadDefaultFlag() {
        Bitmap bitmap = null;
        // Uses containsKey rather than a null check. If a decode once returned null, that null was
        // cached and is returned here without another asset read.
        if (bitmapCache.containsKey("DEFAULT")) {
            bitmap = bitmapCache.get("DEFAULT");
        } else {
            try {
                InputStream ims = AppHolder.getAppContext().getAssets().open("region/DEFAULT.png");
                bitmap = BitmapFactory.decodeStream(ims);
                bitmapCache.put("DEFAULT", bitmap);
                // 关闭它
                ims.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

}
