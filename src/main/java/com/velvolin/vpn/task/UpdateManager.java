/*
 * Checks the server for a newer version and posts a VersionEvent when the decrypted version code
 * is higher than the installed one. downloadApk queues the APK with the system DownloadManager and
 * registers downloadReceiver on the application context. When that download finishes, the receiver
 * starts installation only if the archive has this app's package name and signatures, then
 * unregisters itself. If queuing the download throws, the link is opened in a viewing activity
 * instead.
 */
package com.velvolin.vpn.task;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zhy.http.okhttp.callback.StringCallback;
import com.google.gson.Gson;
import com.velvolin.vpn.bean.NewVersion;
import com.velvolin.vpn.bean.ResponseResult;
import com.velvolin.vpn.event.VersionEvent;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.AppUtil;
import com.velvolin.vpn.util.ByteFormatter;
import com.velvolin.vpn.util.CryptoUtil;
import com.velvolin.vpn.util.HttpClient;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import okhttp3.Call;

public class UpdateManager extends AsyncTaskRunner {
    private volatile static UpdateManager instance;
    /**
     * Only the most recent download is tracked. Calling downloadApk again replaces this id and
     * apkFile.
     */
    private long downloadId;
    private File apkFile;
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long completeId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // DownloadManager broadcasts completion for every download, so the id filter
                // ignores downloads this class did not queue.
                if (completeId == downloadId) {
                    if (isSignedLikeThisApp(AppHolder.getAppContext(), apkFile.getAbsolutePath())) {
                        AppUtil.installApk(AppHolder.getAppContext(), apkFile.getAbsolutePath());
                    }
                    // The receiver is unregistered whether or not the APK passed the check, so
                    // each downloadApk call gets one completion.
                    AppHolder.getAppContext().getApplicationContext().unregisterReceiver(downloadReceiver);
                }
            }
        }
    };

    /**
     * Returns false when the archive cannot be parsed, has no signatures, names another package,
     * or the installed package is not found.
     */
    private static boolean isSignedLikeThisApp(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element in order, so both
            // need the same signatures in the same order.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    private UpdateManager() {
    }

    public void checkUpdate() {
        HttpClient.getVersion(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                if (!TextUtils.isEmpty(response)) {
                    Gson gson = new Gson();
                    ResponseResult body = gson.fromJson(response, ResponseResult.class);
                    if (body != null && !TextUtils.isEmpty(body.getData())) {
                        try {
                            // Decrypts the bytes of the data field with CryptoUtil's key, reads
                            // them as UTF-8, and parses the result as NewVersion JSON.
                            String decrypted = new String(CryptoUtil.decrypt(body.getData().getBytes(), ByteFormatter.toBytes(CryptoUtil.KEY)), "utf-8");
                            NewVersion version = gson.fromJson(decrypted, NewVersion.class);
                            // Only a strictly greater version code posts the event. An equal or
                            // older one does nothing.
                            if (version.getVc() > AppUtil.getVersionCode()) {
                                EventBus.getDefault().post(new VersionEvent(version));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        });
    }

    public void downloadApk(String link, String title) {
        // The file name comes from link.hashCode(), so the same link always maps to the same file,
        // for example -123.apk for a negative hash. It must match the destination set below,
        // because the receiver checks this path.
        apkFile = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS+"/"+link.hashCode()+".apk");
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
            request.setAllowedOverRoaming(true);
            String extension = MimeTypeMap.getFileExtensionFromUrl(link);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            request.setMimeType(mimeType);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, link.hashCode()+".apk");
            request.setTitle(title);
            // This second call replaces the visibility set earlier, so the notification also stays
            // after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager manager = (DownloadManager) AppHolder.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = manager.enqueue(request);
            // Registered after enqueue on the application context, so the receiver does not depend
            // on the caller's lifetime.
            AppHolder.getAppContext().getApplicationContext()
                    .registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(link);
            intent.setData(content_url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppHolder.getAppContext().startActivity(intent);
        }
        // The toast appears on both paths, including the fallback. Toast needs a Looper thread, so
        // this method is meant for the main thread.
        Toast.makeText(AppHolder.getAppContext(), "开始下载", Toast.LENGTH_SHORT).show();
    }
}
