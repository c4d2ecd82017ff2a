package com.velvolin.vpn.util;

import android.view.View;

import com.velvolin.vpn.ui.animation.ViewTransformer;

/**
 * Sends pivot changes to ViewTransformer when its isLegacy flag is set, and otherwise straight to
 * the View's own pivot setters.
 */
public class ViewPivotUtil {

    public static void setPivotX(View view, float i) {
        if (ViewTransformer.isLegacy) {
            ViewTransformer.getInstance(view).setPivotX(i);
        } else {
            PivotCompat.setPivotX(view, i);
        }
    }

    public static void setPivotY(View view, float i) {
        if (ViewTransformer.isLegacy) {
            ViewTransformer.getInstance(view).setPivotY(i);
        } else {
            PivotCompat.setPivotY(view, i);
        }
    }

    /**
     * Plain View setters used on the non-legacy path.
     */
    static final class PivotCompat {

        static void setPivotX(View view, float i) {
            view.setPivotX(i);
        }

        static void setPivotY(View view, float i) {
            view.setPivotY(i);
        }
    }

}
