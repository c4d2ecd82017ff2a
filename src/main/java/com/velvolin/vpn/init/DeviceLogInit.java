/*
 * Writes a small feedback log with the app version, OS version and device model to log.txt in a
 * .orgVPN folder on external storage, then advances InitSequence; a TaskProgress event is posted
 * first for the init screen.
 */
package com.velvolin.vpn.init;

import android.os.Environment;

import com.velvolin.vpn.event.TaskProgress;
import com.velvolin.vpn.task.InitSequence;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.AppUtil;
import com.velvolin.vpn.util.DeviceInfo;
import com.orgvpn.R;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;

public class DeviceLogInit implements InitStep {
    @Override
    public void execute() {
        //回调通知界面更新
        TaskProgress progress = new TaskProgress(R.id.init_config);
        progress.setName(AppHolder.getAppContext().getString(R.string.init_feedback_file));
        progress.setCount(5);
        EventBus.getDefault().post(progress);

        //在外部存储中生成一份带版本和设备信息的log文件
        File feedbackLog = new File(Environment.getExternalStorageDirectory()
                .getPath() + File.separator +".orgVPN", "log.txt");
        StringBuilder logBuffer = new StringBuilder();
        logBuffer.append("App Version: ").append(AppUtil.getVersionName()).append("\n");
        logBuffer.append("OS Version: ").append(DeviceInfo.getOsVersion()).append("\n");
        logBuffer.append("Device: ").append(DeviceInfo.getDeviceModel()).append("\n");

        try {
            // The false flag means overwrite, so each run replaces the earlier contents; a failed
            // write is only printed, and runNextStep still runs, so this step cannot stall
            // start-up.
            FileUtils.writeStringToFile(feedbackLog, logBuffer.toString(), "utf-8", false);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        //log初始化完成，通知InitSequence开始下一个初始化步骤
        InitSequence.getInstance().runNextStep();
    }
}
