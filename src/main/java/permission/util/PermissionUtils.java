/*
 * Static checks for Android runtime permissions: whether a set of permissions is already granted,
 * whether any of them needs a rationale first, and whether the results of a request grant
 * everything.
 */
package permission.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {

    /**
     * The private constructor blocks instantiation, so only the static helpers can be used.
     */
    private PermissionUtils() {
    }

    /**
     * 所有权限都已授予时为 true
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first permission that is not granted. With no permissions passed, the loop
        // never runs and the answer is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 任一权限需要先向用户说明时为 true
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        // Returns true at the first permission that needs a rationale; an empty list gives false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 授权结果非空且全部为已授予时为 true
     */
    public static boolean verifyGranted(int... grantResults) {
        // Android delivers an empty result array when the request was interrupted. That case
        // counts as not granted, not as everything granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
