/*
 * Launch screen that shows initialization progress and moves on to MainActivity when it finishes.
 * onCreate applies the no-title theme, starts Crashlytics reporting through Fabric, and registers
 * on the default EventBus. initData hands control to PermissionHelper, which calls back into
 * startInit, showPermissionRationale or onStoragePermissionDenied. startInit starts InitSequence,
 * whose TaskProgress events move the bar and status text until a completed or failed event
 * arrives.
 */
package com.velvolin.vpn.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.velvolin.vpn.event.TaskProgress;
import com.velvolin.vpn.task.InitSequence;
import com.velvolin.vpn.ui.base.BaseActivity;
import com.velvolin.vpn.util.Logger;
import com.orgvpn.R;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permission.util.PermissionCallback;

public class WelcomeActivity extends BaseActivity {

    private ProgressBar progressBar;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it applies before any layout is inflated.
        setTheme(R.style.AppTheme_NoTitle);
        super.onCreate(savedInstanceState);

        /** Initialize the Fabric with the provided Activity. **/
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        EventBus.getDefault().register(this);
    }
    @Override
    protected void initView() {
        progressBar = findView(R.id.progress_init);
        statusText = findView(R.id.tv_init);
    }

    @Override
    protected void initData() {

        PermissionHelper.requestStoragePermission(this);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_welcome;
    }

    /**
     * Protected access also gives package access, so PermissionHelper, in the same package, can
     * call this once storage permission is held.
     */
    protected void startInit() {
        InitSequence.getInstance().start();
    }

    protected void showPermissionRationale(PermissionCallback callback) {
        showRationaleDialog(R.string.permission_storage_rationale, callback);
    }

    protected void onStoragePermissionDenied() {
        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
        // Without storage access init never starts. The screen closes after the toast.
        finish();
    }

    /**
     * Not cancelable, so the dialog ends only through Allow or Deny, and the callback gets one of
     * its two calls.
     */
    private void showRationaleDialog(int messageResId, final PermissionCallback callback) {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onRationaleAccepted();
                    }
                })
                .setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onRationaleDenied();
                    }
                })
                .setCancelable(false)
                .setMessage(messageResId)
                .show();
    }


    private void goToMain() {

        Logger.log("从Welcome进入Main");

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // Finishing means back from MainActivity does not return to this screen.
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards every result. PermissionHelper acts only on its own request code.
        PermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaskProgress tp) {
        switch (tp.getId()) {
            //进度
            case R.id.init_config:
                statusText.setText(tp.getName());
                // Config steps add their count to the bar's current value, so steps of 20 and then
                // 30 leave the bar at 50.
                int progress = progressBar.getProgress() + tp.getCount();
                progressBar.setProgress(progress);
                break;
            //完成
            case R.id.init_completed:
                statusText.setText(tp.getName());
                // Completion sets an absolute value instead of adding to it, then leaves for
                // MainActivity at once.
                progressBar.setProgress(tp.getCount());
                goToMain();
                break;
            //失败
            case R.id.init_failed:
                // On failure the screen stays open with red text, and nothing here retries or
                // navigates away.
                statusText.setTextColor(Color.RED);
                statusText.setText(R.string.init_failed);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

}
