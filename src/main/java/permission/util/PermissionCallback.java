/*
 * Receives the user's answer to a permission rationale dialog, either accepted or denied.
 */
package permission.util;

/**
 * 权限说明对话框的结果
 */
public interface PermissionCallback {

    void onRationaleAccepted();

    void onRationaleDenied();
}
