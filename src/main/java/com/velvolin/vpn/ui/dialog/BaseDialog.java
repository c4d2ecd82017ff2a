/*
 * Base dialog that keeps its owning activity and guards show, dismiss and cancel. Each runs only
 * while the activity is non-null and not finishing, and any exception is printed instead of
 * propagated. The one-argument constructor takes its theme from the activity's alertDialogTheme
 * attribute.
 */
package com.velvolin.vpn.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import com.orgvpn.R;

/**
 * 对话框的基类
 */
public class BaseDialog extends android.support.v7.app.AppCompatDialog {

    protected Activity activity;

    public BaseDialog(Activity activity) {
        super(activity, resolveThemeId(activity));
        this.activity = activity;
    }

    /**
     * 指定主题的对话框
     */
    public BaseDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    /**
     * If the attribute does not resolve, resourceId keeps its initial value 0, which is what gets
     * passed as the theme.
     */
    static int resolveThemeId(Context context) {
        TypedValue resolvedAttr = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, resolvedAttr, true);
        return resolvedAttr.resourceId;
    }

    @Override
    public void cancel() {
        try {
            // A call skipped here is silent, so callers cannot tell whether the dialog actually
            // changed state.
            if (activity != null && !activity.isFinishing()) {
                super.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        try {
            if (activity != null && !activity.isFinishing()) {
                super.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        try {
            if (activity != null && !activity.isFinishing()) {
                super.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
