/*
 * Sets a view's pivot point, choosing on each call. When ViewTransformer.isLegacy is true it uses
 * the ViewTransformer instance obtained for that view; otherwise it uses the View's own pivot
 * setters.
 */
package com.velvolin.vpn.util;

import android.view.View;

import com.velvolin.vpn.ui.animation.ViewTransformer;

public class ViewPivotUtil {

    public static void setPivotX(View view, float pivotX) {
        if (ViewTransformer.isLegacy) {
            ViewTransformer.getInstance(view).setPivotX(pivotX);
        } else {
            PivotCompat.setPivotX(view, pivotX);
        }
    }

    public static void setPivotY(View view, float pivotY) {
        if (ViewTransformer.isLegacy) {
            ViewTransformer.getInstance(view).setPivotY(pivotY);
        } else {
            PivotCompat.setPivotY(view, pivotY);
        }
    }

    /**
     * A thin wrapper around View.setPivotX and setPivotY, reached only on the non-legacy branch.
     */
    static final class PivotCompat {

        static void setPivotX(View view, float pivotX) {
            view.setPivotX(pivotX);
        }

        static void setPivotY(View view, float pivotY) {
            view.setPivotY(pivotY);
        }
    }

}
