/*
 * Holds the one User for the app and stores it as JSON in two copies: user.txt in the app files
 * dir and user.txt under .orgVPN on external storage. loadUser reads the external copy first, then
 * the private one, and creates a user with a random device id when neither can be read. Every
 * change to points goes through saveUser, which writes both copies on the background pool. Point
 * changes also post PointChangedEvent. signIn keeps the streak and total sign-in counters in
 * preferences on a separate thread and calls back on the main thread.
 */
package com.velvolin.vpn.task;

import android.os.Environment;

import com.google.gson.Gson;
import com.velvolin.vpn.OrganicApplication;
import com.velvolin.vpn.bean.User;
import com.velvolin.vpn.event.VPNEvent;
import com.velvolin.vpn.event.PointChangedEvent;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.DateUtil;
import com.velvolin.vpn.util.Logger;
import com.velvolin.vpn.util.PrefUtils;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class UserManager extends AsyncTaskRunner {
    private volatile static UserManager instance;
    private String deviceId;
    private User user;
    private Set<String> pendingUploads = new HashSet<>();

    private UserManager() {
    }

    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    public User getUser() {
        return this.user;
    }

    /**
     * The callback receives the User on the main thread, and the same object is also kept in the
     * user field.
     */
    public void loadUser(ResultCallback<User> callback) {
        Computation computation = new Computation() {
            @Override
            public Object compute() {
                return readUser();
            }

            public User readUser() {
                Logger.log("1. 加载/sdcard/.orgVPN/user.json; 2. 加载私有目录下的user.json");
                File appUserPath = new File(AppHolder.getAppContext().getFilesDir(), "user.txt");
                File sdUserPath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + ".orgVPN", "user.txt");
                String json;

                // The external copy wins. If it exists but cannot be read, the private copy is
                // tried next.
                if (sdUserPath.exists()) {
                    try {
                        json = FileUtils.readFileToString(sdUserPath, "utf-8");
                        // Gson returns null for an empty file, so an empty but existing file
                        // yields a null user and no new user is created.
                        user = new Gson().fromJson(json, User.class);
                        return user;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (appUserPath.exists()) {
                    try {
                        json = FileUtils.readFileToString(appUserPath, "utf-8");
                        user = new Gson().fromJson(json, User.class);
                        return user;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reached only when neither file could be read.
                if (user == null) {
                    createUser();
                }

                return user;
            }

        };
        runTask(computation, callback);
    }

    /**
     * The user is read when the task runs, not when saveUser is called. The private copy is
     * written first, and if that throws, the external copy is skipped.
     */
    public void saveUser() {
        runTask(new Computation() {
            @Override
            public Object compute() {
                Logger.log("Create User：\n" + user);

                User user = UserManager.this.user;
                File appUserPath = new File(AppHolder.getAppContext().getFilesDir(), "user.txt");
                File sdUserPath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + ".orgVPN", "user.txt");

                Gson gson = new Gson();
                String json = gson.toJson(user);

                try {
                    FileUtils.writeStringToFile(appUserPath, json, "utf-8");
                    FileUtils.writeStringToFile(sdUserPath, json, "utf-8");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }, null);
    }

    public void createUser() {
        Logger.log("1, 创建用户对象; 2. 推送创建的用户信息到服务器.");
        // A UUID with dashes removed gives a 32-character hex id.
        deviceId = UUID.randomUUID().toString().replace("-", "");
        user = new User(deviceId);
        // Saving is asynchronous, but the user field is set right away, so callers can use it at
        // once.
        saveUser();
    }

    public void consumePoints(int point) {
        if (user == null) {
            Logger.warn("mUser is null");
        } else {
            // The check is strictly greater. With 10 points, consuming 4 leaves 6 with no
            // VPNEvent. Consuming 10 sets 0 and posts VPNEvent(3).
            if (user.getPoint() > point) {
                user.setPoint(user.getPoint() - point);
            } else {
                user.setPoint(0);
                EventBus.getDefault().post(new VPNEvent(3));
            }

            // The event is posted on both branches, after the new value is set.
            EventBus.getDefault().post(new PointChangedEvent(user.getPoint()));
            saveUser();
        }

    }

    /**
     * Ignored silently when no user is loaded, unlike consumePoints, which logs a warning.
     */
    public void addPoints(int point) {
        if (user != null) {
            user.setPoint(user.getPoint() + point);
            EventBus.getDefault().post(new PointChangedEvent(user.getPoint()));
            saveUser();
        }
    }

    /**
     * 签到：更新连续签到次数、总签到次数和最后签到时间，完成后在主线程回调
     */
    public void signIn(final SignInCallback callback ) {
        // Runs on a plain thread rather than the runner's pool, and waits 500 ms before reading
        // preferences.
        Thread signInThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int seriesCounts = PrefUtils.getInt(AppHolder.getAppContext(), "key_last_sign_in_counts", 0);
                int totalCounts = PrefUtils.getInt(AppHolder.getAppContext(), "key_last_sign_in_total_counts", 0);
                long time = PrefUtils.getLong(AppHolder.getAppContext(), "key_last_sign_in_time", 0L);
                // The streak continues if the last sign-in was today or yesterday, so a second
                // sign-in on the same day also raises it. For example, 3 becomes 4, while 7 stays
                // at 7. Otherwise the streak resets to 1.
                if (DateUtil.isToday(time) || DateUtil.isYesterday(time)) {
                    if (seriesCounts < 7) {
                        PrefUtils.putInt(AppHolder.getAppContext(), "key_last_sign_in_counts", ++seriesCounts);
                    } else {
                        //连续签到次数上限为7
                        PrefUtils.putInt(AppHolder.getAppContext(), "key_last_sign_in_counts", 7);
                    }
                } else {
                    PrefUtils.putInt(AppHolder.getAppContext(), "key_last_sign_in_counts", 1);
                }
                // The total goes up on every call, including repeated sign-ins on the same day.
                PrefUtils.putInt(AppHolder.getAppContext(), "key_last_sign_in_total_counts", ++totalCounts);
                PrefUtils.putLong(AppHolder.getAppContext(), "key_last_sign_in_time", System.currentTimeMillis());

                OrganicApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // callback must not be null. It runs on the main thread after all
                        // preferences are written.
                        callback.onComplete();
                    }
                });
            }
        });
        signInThread.start();
    }

    public  interface SignInCallback {
        void onComplete();
    }
}
