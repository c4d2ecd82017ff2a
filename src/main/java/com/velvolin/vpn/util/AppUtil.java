/*
 * Static helpers over the PackageManager of AppHolder's context, so AppHolder must be initialised
 * before anything except installApk and getDownloadDir. getInstalledApps and getAppInfo both build
 * AppInfo through toAppInfo, which reads the label and icon. The version helpers share
 * getPackageInfo and turn its null result into an empty name or 0. installApk opens the system
 * installer for a file path, and getDownloadDir names the public Downloads folder.
 */
package com.velvolin.vpn.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用信息工具：已安装应用、本应用版本、安装 APK
 */
public class AppUtil {

    /**
     * 已安装应用的信息，按应用名排序
     */
    public static class AppInfo implements Comparable<AppInfo> {
        private String packageName;
        private String label;
        private Drawable icon;
        /**
         * False on creation and changed only by callers, such as the picker dialog.
         */
        private boolean proxied;

        public AppInfo(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getLabel() {
            return label;
        }

        public Drawable getIcon() {
            return icon;
        }

        public boolean isProxied() {
            return proxied;
        }

        public void setProxied(boolean proxied) {
            this.proxied = proxied;
        }

        @Override
        public int compareTo(AppInfo other) {
            // The comparison ignores case, so "apple" sorts before "Banana".
            return label.compareToIgnoreCase(other.label);
        }
    }

    private static AppInfo toAppInfo(PackageManager pm, ApplicationInfo info) {
        // String.valueOf turns the CharSequence label into a String, and a null label into the
        // text "null".
        return new AppInfo(info.packageName, String.valueOf(pm.getApplicationLabel(info)), pm.getApplicationIcon(info));
    }

    public static List<AppInfo> getInstalledApps() {
        PackageManager pm = AppHolder.getAppContext().getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        // Flag 0 asks for basic info only. The list comes back in the package manager's order, not
        // sorted, so callers that want name order must sort it using AppInfo's compareTo.
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            apps.add(toAppInfo(pm, info));
        }
        return apps;
    }

    /**
     * 未安装时以包名为名、系统默认图标返回
     */
    public static AppInfo getAppInfo(String packageName) {
        PackageManager pm = AppHolder.getAppContext().getPackageManager();
        try {
            return toAppInfo(pm, pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return new AppInfo(packageName, packageName, pm.getDefaultActivityIcon());
        }
    }

    public static boolean isInstalled(String packageName) {
        try {
            // Only whether the lookup throws matters; the returned PackageInfo is discarded.
            AppHolder.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(String packageName) {
        // Gives the same result as isInstalled.
        return isInstalled(packageName);
    }

    public static String getPackageName() {
        return AppHolder.getAppContext().getPackageName();
    }

    private static PackageInfo getPackageInfo() {
        try {
            // Flag 0 requests only the basic fields, which include versionName and versionCode.
            return AppHolder.getAppContext().getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 本应用的版本名，取不到时返回空字符串
     */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        // The empty string covers only a failed lookup, because versionName itself can be null.
        return info == null ? "" : info.versionName;
    }

    /**
     * 本应用的版本号，取不到时返回 0
     */
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 打开系统安装界面安装指定路径的 APK
     */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a file Uri whose package-archive MIME type lets the system route it to the
        // installer.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Needed because the context may not be an Activity, and starting an activity from any
        // other context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 公共下载目录的路径
     */
    public static String getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }
}
