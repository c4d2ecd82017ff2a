package com.velvolin.vpn.ui.dialog;

import android.app.Activity;

/**
 * 指定主题的对话框基类，其余与 BaseDialog 相同
 */
public class BaseDialog2 extends BaseDialog {

    public BaseDialog2(Activity activity, int theme) {
        super(activity, theme);
    }
}
