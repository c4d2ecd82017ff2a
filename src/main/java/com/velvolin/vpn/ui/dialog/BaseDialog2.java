package com.velvolin.vpn.ui.dialog;

import android.app.Activity;
import android.support.v7.app.AppCompatDialog;

/**
 * 指定主题的对话框基类，其余与 BaseDialog 相同
 */
public class BaseDialog2 extends AppCompatDialog {

    protected Activity activity;

    public BaseDialog2(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    @Override
    public void cancel() {
        try {
            // As in BaseDialog: nothing happens when the activity is null or finishing.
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
