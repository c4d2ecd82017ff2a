/*
 * Prepares the files a connection needs during start-up: a JSON list of installed apps matched by
 * bundled package rules, copies of the bundled acl files, and the ss_list and ss_key files.
 * execute runs the two copy steps synchronously on the calling thread, then chooses how to get
 * ss_list and ss_key. If ss_list already exists, InitSequence advances at once and a server fetch
 * refreshes both files in the background. If not, the sequence waits until the fetch or, when the
 * fetch fails, the asset fallback has written both files. Each stage posts a TaskProgress event on
 * the default EventBus for the init_config view.
 */
package com.velvolin.vpn.init;

import android.content.res.AssetManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.velvolin.vpn.bean.PackageNameRule;
import com.velvolin.vpn.bean.ResponseResult;
import com.velvolin.vpn.event.TaskProgress;
import com.velvolin.vpn.task.InitSequence;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.AppUtil;
import com.velvolin.vpn.util.HttpClient;
import com.velvolin.vpn.util.Logger;
import com.velvolin.vpn.util.PackageMatcher;
import com.orgvpn.R;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 代理应用列表、Acl配置文件和线路配置的初始化
 */
public class AclConfigInit implements InitStep {
    /**
     * copyAclFiles returns a boolean that is ignored here, so a failed acl copy does not stop
     * start-up.
     */
    @Override
    public void execute() {
        //生成需要走代理的应用列表
        copyProxyApps();
        //拷贝acl规则文件
        copyAclFiles();
        //获取线路和密码
        if (new File(AppHolder.getAppContext().getFilesDir(), "ss_list").exists()) {
            // Only ss_list is tested, so this branch is taken even when ss_key is missing; the
            // ping step later checks for both files.
            Logger.info("ss_list is exits");
            //本地已有线路配置，直接进入下一步
            InitSequence.getInstance().runNextStep();
            //异步从服务器更新线路配置
            Logger.info("Asynchronous update ss_list");
            // runNextStep comes first, so the next step reads the files already on disk; a later
            // successful response overwrites them afterwards.
            fetchSsList(false);
        } else {
            // Nothing here advances the sequence; in this path only the success branch of
            // onResponse and copySsListFromAsset call runNextStep.
            fetchSsList(true);
        }
    }

    /**
     * 用asset中的规则匹配已安装的应用，生成需要走代理的应用列表
     */
    private void copyProxyApps() {
        TaskProgress progress = new TaskProgress(R.id.init_config);
        progress.setName(AppHolder.getAppContext().getString(R.string.init_proxy_app_list));
        progress.setCount(5);
        EventBus.getDefault().post(progress);

        // The list is generated once: when proxy_apps.txt exists, this step leaves it unchanged,
        // so apps installed later are not matched here.
        File file = new File(AppHolder.getAppContext().getFilesDir(), "proxy_apps.txt");
        if (!file.exists()) {
            //获取当前手机中安装App情况，为了模糊匹配出可用的规则
            List<AppUtil.AppInfo> listAppInfo = AppUtil.getInstalledApps();
            try {
                List<String> listProxyApp = new ArrayList<>();
                File local = new File(AppHolder.getAppContext().getFilesDir(), "packagename_need_vpn_4_zh.txt");
                // The bundled rule file is copied into the files directory, replacing any earlier
                // copy, and then read back from there as UTF-8.
                FileUtils.copyInputStreamToFile(AppHolder.getAppContext().getAssets().open("packagename_need_vpn_4_zh.txt"), local);
                String rawData = FileUtils.readFileToString(local, "utf-8");
                PackageNameRule rule = new Gson().fromJson(rawData, PackageNameRule.class);
                // Every installed app is tried against every pattern; 40 apps and 3 patterns give
                // 120 match calls, and an app matched by two patterns is added twice.
                for (AppUtil.AppInfo appInfo : listAppInfo) {
                    for (String item : rule.getPacakgename()) {
                        if (PackageMatcher.match(item, appInfo.getPackageName())) {
                            listProxyApp.add(appInfo.getPackageName());
                        }
                    }
                }
                // Stored as a JSON array of package names; if nothing matches, the file holds [].
                FileUtils.writeStringToFile(new File(AppHolder.getAppContext().getFilesDir(), "proxy_apps.txt"),
                        new Gson().toJson(listProxyApp), "utf-8");
            } catch (Exception ex) {
                // Any failure, such as a missing asset or rule JSON that parses to null, leaves
                // proxy_apps.txt unwritten, so the next run tries again.
                ex.printStackTrace();
            }
        }
    }
    /**
     * 把asset/acl目录下的文件拷贝到应用私有目录
     */
    public boolean copyAclFiles() {
        TaskProgress progress = new TaskProgress(R.id.init_config);
        progress.setName(AppHolder.getAppContext().getString(R.string.init_acl_config));
        progress.setCount(5);
        EventBus.getDefault().post(progress);

        AssetManager assetManager = AppHolder.getAppContext().getAssets();
        String[] files = null;
        try {
            // Names come back relative to acl, hence the acl/ prefix when opening and the bare
            // name when writing; a listing failure leaves files null and the method returns false.
            files = assetManager.list("acl");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (files != null) {
            File filesDir = AppHolder.getAppContext().getFilesDir();
            // One 4 KB buffer is reused for every file, since each copy finishes before the next
            // starts.
            byte[] buffer = new byte[4 * 1024];
            for (String filename : files) {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = assetManager.open("acl/" + filename);
                    // Opened without append, so an existing file of the same name is truncated and
                    // rewritten.
                    fileOutputStream = new FileOutputStream(filesDir.getAbsolutePath() + "/" + filename);
                    int bytesRead = 0;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // The finally block still closes both streams before this return, and the
                    // remaining files are skipped.
                    return false;
                } finally {
                    // Each close has its own try, so a failure closing the input still lets the
                    // output close.
                    if (inputStream != null)
                        try {
                            inputStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    if (fileOutputStream != null)
                        try {
                            fileOutputStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                }
                Logger.info("copy %s success", filename);
            }
            // An empty acl directory also gives true, with zero files copied.
            return true;
        }
        return false;
    }

    /**
     * 从服务器更新线路配置文件
     * @param isForce  本地没有线路文件时为true，需要在拿到配置后进入下一步
     */
    private void fetchSsList(final boolean isForce) {
        Logger.info("fetch ss_list info from server, isForce=" + isForce);
        final File ssListFile = new File(AppHolder.getAppContext().getFilesDir(), "ss_list");
        final File ssKeyFile = new File(AppHolder.getAppContext().getFilesDir(), "ss_key");
        HttpClient.post(new com.zhy.http.okhttp.callback.StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Both callbacks log a request_config analytics event whose response attribute
                // tells success from failure.
                Answers.getInstance().logCustom(new CustomEvent("request_config").putCustomAttribute("response", "fail"));
                Logger.error(e.getMessage());
                //请求失败且本地没有文件时，用asset中自带的配置
                if (isForce) {
                    copySsListFromAsset(ssListFile, ssKeyFile);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                Answers.getInstance().logCustom(new CustomEvent("request_config").putCustomAttribute("response", "success"));
                Logger.info(response);
                // The data and key fields are stored exactly as received; the ping loaders later
                // decrypt them.
                ResponseResult result = new Gson().fromJson(response, ResponseResult.class);
                try {
                    // Both files are written before runNextStep so the next step finds them; if
                    // either write throws, the catch below falls back to the asset copy.
                    FileUtils.writeStringToFile(ssListFile, result.getData(), "utf-8");
                    FileUtils.writeStringToFile(ssKeyFile, result.getKey(), "utf-8");
                    if (isForce) {
                        // The sequence is advanced before this progress event is posted.
                        InitSequence.getInstance().runNextStep();
                        TaskProgress progress = new TaskProgress(R.id.init_config);
                        progress.setName(AppHolder.getAppContext().getString(R.string.init_copy_config_web));
                        progress.setCount(20);
                        EventBus.getDefault().post(progress);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // As when the request fails: without a local list, fall back to the asset's.
                    if (isForce) {
                        copySsListFromAsset(ssListFile, ssKeyFile);
                    }
                }
            }
        });
    }

    /**
     * 从Asset目录里取出自带的默认线路配置文件
     */
    private void copySsListFromAsset(File ssListFile, File ssKeyFile) {
        Logger.info("copy ss_list file from asset");
        try {
            // Both assets are opened before any file is touched, so a missing asset throws before
            // anything is written.
            InputStream ssListStream = AppHolder.getAppContext().getAssets().open("ss_list");
            InputStream ssKeyStream = AppHolder.getAppContext().getAssets().open("ss_key");
            if (!ssListFile.exists()) {
                ssListFile.createNewFile();
            }
            if (!ssKeyFile.exists()) {
                ssKeyFile.createNewFile();
            }
            FileUtils.copyInputStreamToFile(ssListStream, ssListFile);
            FileUtils.copyInputStreamToFile(ssKeyStream, ssKeyFile);
            // Reached only after both copies succeed; an IOException earlier skips it and leaves
            // the sequence where it was.
            InitSequence.getInstance().runNextStep();
            TaskProgress progress = new TaskProgress(R.id.init_config);
            progress.setName(AppHolder.getAppContext().getString(R.string.init_copy_config_asset));
            progress.setCount(20);
            EventBus.getDefault().post(progress);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
