/*
 * Builds and shows a credit result dialog for one award. It formats the amount as "+N", fills the
 * total line from the user's current points through an HTML string resource, sets an optional
 * message, and shows a banner ad whenever the dialog goes away.
 */
package com.velvolin.vpn.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import com.velvolin.vpn.manager.AdManager;
import com.velvolin.vpn.task.UserManager;
import com.velvolin.vpn.util.AppHolder;
import com.orgvpn.R;

public class CreditDialogLauncher {

    /**
     * 显示一个带红包和烟花动画的积分结果对话框
     */
    public static void show(Activity act, long credit, boolean canDismiss, String message) {
        CreditResultDialog dialog = new CreditResultDialog(act, R.style.dialog_untran, canDismiss);
        dialog.setAnimationSource(AnimationSource.Newspager);
        // Runs on every dismissal, whether from the get button, the close area or, when
        // canDismiss is true, the back key.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                AdManager.getInstance().showBanner("unit_box");
            }
        });
        // The total is read from the user manager at this moment, so points added after this call
        // do not appear in the dialog.
        dialog.setAmountAndTotal("+"+String.valueOf(credit)
                , Html.fromHtml(AppHolder.getAppContext().getResources()
                        .getString(R.string.credit_result_total,
                                String.valueOf(UserManager.getInstance().getUser().getPoint()))));
        // A null or empty message leaves the dialog to fall back on its default success text.
        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        }
        dialog.show();
    }
}
