/*
 * Posts a progress event for the user step, then asks UserManager to load the user; InitSequence
 * advances only from the load callback, after the user has been logged.
 */
package com.velvolin.vpn.init;

import com.velvolin.vpn.bean.User;
import com.velvolin.vpn.event.TaskProgress;
import com.velvolin.vpn.task.AsyncTaskRunner;
import com.velvolin.vpn.task.InitSequence;
import com.velvolin.vpn.task.UserManager;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;
import com.orgvpn.R;

import org.greenrobot.eventbus.EventBus;

/**
 * 用户数据初始化
 */
public class UserInit implements InitStep {
    @Override
    public void execute() {
        //回调通知界面更新
        TaskProgress progress = new TaskProgress(R.id.init_config);
        progress.setName(AppHolder.getAppContext().getString(R.string.init_user));
        progress.setCount(10);
        EventBus.getDefault().post(progress);

        //异步获取用户信息
        UserManager.getInstance().loadUser(new AsyncTaskRunner.ResultCallback<User>() {
            // runNextStep sits inside onResult, so the following step waits until loadUser
            // delivers a user, on whatever thread AsyncTaskRunner calls back on.
            @Override
            public void onResult(User user) {
                Logger.info(user.toString());
                //进入下一个初始化步骤
                InitSequence.getInstance().runNextStep();
            }
        });
    }
}
