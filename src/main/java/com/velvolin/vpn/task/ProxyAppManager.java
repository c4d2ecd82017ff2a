/*
 * Keeps the package names of apps chosen for proxying. They are stored as a JSON array in
 * proxy_apps.txt in the app's files dir and cached in memory after the first read or write.
 * loadProxyApps and loadAppsWithSelection build AppInfo lists on the background pool, sort them
 * selected-first, and deliver them to the callback on the main thread. saveSelection stores the
 * chosen names through setProxyApps in the background.
 */
package com.velvolin.vpn.task;

import com.google.gson.Gson;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.AppUtil;
import com.velvolin.vpn.util.AppUtil.AppInfo;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProxyAppManager extends AsyncTaskRunner {
    private volatile static ProxyAppManager instance;
    /**
     * Null until the file has been read successfully or setProxyApps has run. After that,
     * getProxyApps returns this list without reading the file again.
     */
    private List<String> proxyApps;

    private ProxyAppManager() {
    }

    public static ProxyAppManager getInstance() {
        if (instance==null) {
            synchronized (ProxyAppManager.class) {
                if (instance==null) {
                    instance = new ProxyAppManager();
                }
            }
        }
        return instance;
    }

    public void loadProxyApps(ResultCallback<List<AppInfo>> callback) {
        Computation computation = new Computation() {
            @Override
            public Object compute() {
                return collectProxyApps();
            }

            public List<AppInfo> collectProxyApps() {
                List<String> proxyApps = getProxyApps();
                List<AppInfo> apps = new ArrayList<>();
                for (String packageName : proxyApps) {
                    apps.add(AppUtil.getAppInfo(packageName));
                }
                return sortSelectedFirst(apps);
            }
        };
        runTask(computation, callback);
    }

    //把已被选择的应用排列然后置顶
    private List<AppInfo> sortSelectedFirst(List<AppInfo> apps) {
        List<AppInfo> appsSelected = new ArrayList<>();
        List<AppInfo> appsNotSelected = new ArrayList<>();
        for (AppInfo app : apps) {
            if (app.isProxied()) {
                appsSelected.add(app);
            } else {
                appsNotSelected.add(app);
            }
        }
        Collections.sort(appsSelected);
        Collections.sort(appsNotSelected);
        // The selected list is reused as the result, with the unselected apps appended after it.
        appsSelected.addAll(appsNotSelected);
        return appsSelected;
    }

    public void loadAppsWithSelection(ResultCallback<List<AppInfo>> callback) {
        Computation computation = new Computation() {
            @Override
            public Object compute() {
                return collectAppsWithSelection();
            }

            public List<AppInfo> collectAppsWithSelection() {
                List<String> proxyApps = getProxyApps();
                List<AppInfo> apps = AppUtil.getInstalledApps();
                for (AppInfo app : apps) {
                    // Each lookup is a linear search of the saved list, so the cost grows with
                    // installed apps times saved apps.
                    if (proxyApps.contains(app.getPackageName())) {
                        app.setProxied(true);
                    } else {
                        app.setProxied(false);
                    }
                }
                return sortSelectedFirst(apps);
            }
        };
        runTask(computation, callback);
    }

    /**
     * The cache and file are updated only when the background computation runs, not when this
     * method returns.
     */
    public void saveSelection(final List<AppInfo> selection) {
        runTask(new Computation() {
            @Override
            public Object compute() {
                List<String> proxyApps = new ArrayList<>();
                for (AppInfo app : selection) {
                    proxyApps.add(app.getPackageName());
                }
                setProxyApps(proxyApps);
                return null;
            }
        }, null);
    }

    public List<String> getProxyApps() {
        if (this.proxyApps != null) {
            return this.proxyApps;
        }
        File appsFile = new File(AppHolder.getAppContext().getFilesDir(), "proxy_apps.txt");
        Gson gson = new Gson();
        try {
            String json = FileUtils.readFileToString(appsFile, "utf-8");
            // Passing the raw ArrayList class makes Gson build a plain ArrayList, whose JSON
            // string elements come back as Strings.
            ArrayList<String> apps = gson.fromJson(json, new ArrayList<String>().getClass());
            //过滤掉已卸载的应用
            this.proxyApps = new ArrayList<>();
            // Packages that are no longer installed are dropped from the cache but stay in the
            // file until the next setProxyApps.
            for (String packageName : apps) {
                if (AppUtil.isInstalled(packageName)) {
                    this.proxyApps.add(packageName);
                }
            }
        } catch (IOException e) {
            // If the read fails, the cache stays null, so the next call tries the file again.
            e.printStackTrace();
        }
        // Without the file (e.g. before the start has built it) no app is proxied yet.
        return this.proxyApps != null ? this.proxyApps : new ArrayList<String>();
    }

    /**
     * The caller's list object becomes the cache. If the write fails, memory and file disagree
     * until the next successful save.
     */
    public void setProxyApps(List<String> proxyApps) {
        File appsFile = new File(AppHolder.getAppContext().getFilesDir(), "proxy_apps.txt");
        this.proxyApps = proxyApps;

        Gson gson = new Gson();
        String json = gson.toJson(this.proxyApps);
        try {
            FileUtils.writeStringToFile(appsFile, json, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
