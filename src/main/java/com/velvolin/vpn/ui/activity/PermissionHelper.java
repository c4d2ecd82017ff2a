/*
 * Runs WelcomeActivity's storage-permission flow. If write access is already held it starts init.
 * Otherwise it either shows the activity's rationale dialog or asks the system directly. System
 * results come back through handlePermissionResult, which starts init on a grant or reports
 * denial. The rationale path goes through a callback that holds the activity only weakly.
 */
package com.velvolin.vpn.ui.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permission.util.PermissionCallback;
import permission.util.PermissionUtils;

import java.lang.ref.WeakReference;

final class PermissionHelper {

    private static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * handlePermissionResult matches this code, and any other request code falls through the
     * switch with no effect.
     */
    private static final int REQUEST_STORAGE = 0;

    static void requestStoragePermission(WelcomeActivity activity) {
        if (PermissionUtils.hasPermissions(activity, storagePermissions)) {
            activity.startInit();
        } else if (PermissionUtils.shouldShowRationale(activity, storagePermissions)) {
            activity.showPermissionRationale(new WeakPermissionCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, REQUEST_STORAGE);
        }
    }

    static void handlePermissionResult(WelcomeActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                if (PermissionUtils.verifyGranted(grantResults)) {
                    activity.startInit();
                } else {
                    activity.onStoragePermissionDenied();
                }
                break;
        }
    }

    /**
     * Holds the activity weakly, so a dialog answer that arrives after the activity is gone does
     * nothing instead of touching a dead screen.
     */
    private static final class WeakPermissionCallback implements PermissionCallback {

        private final WeakReference<WelcomeActivity> activityRef;

        private WeakPermissionCallback(WelcomeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onRationaleAccepted() {
            WelcomeActivity activity = activityRef.get();
            if (activity != null) {
                // Accepting the rationale makes the same request as the direct path, so the
                // outcome still reaches handlePermissionResult.
                ActivityCompat.requestPermissions(activity, storagePermissions, REQUEST_STORAGE);
            }
        }

        @Override
        public void onRationaleDenied() {
            WelcomeActivity activity = activityRef.get();
            if (activity != null) {
                activity.onStoragePermissionDenied();
            }
        }

    }


}
