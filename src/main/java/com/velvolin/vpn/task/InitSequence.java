/*
 * Runs a fixed queue of initialization steps one at a time on the runner's pool. When the queue is
 * empty, it posts a TaskProgress with R.id.init_completed and count 100. Each runNextStep call
 * handles exactly one step, so it must be called once per step and once more to post the
 * completion event. The single instance and its queue are shared by all callers.
 */
package com.velvolin.vpn.task;

import com.velvolin.vpn.event.TaskProgress;
import com.velvolin.vpn.init.AclConfigInit;
import com.velvolin.vpn.init.DeviceLogInit;
import com.velvolin.vpn.init.InitStep;
import com.velvolin.vpn.init.SsListPingLoaderLite;
import com.velvolin.vpn.init.UserInit;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;
import com.orgvpn.R;

import org.greenrobot.eventbus.EventBus;

import java.util.LinkedList;

/**
 * 依次执行各初始化步骤，全部完成后发送初始化完成事件
 */
public class InitSequence extends AsyncTaskRunner {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static InitSequence instance;
    private LinkedList<InitStep> steps;

    public static InitSequence getInstance() {
        if (instance==null) {
            synchronized (InitSequence.class) {
                if (instance==null) {
                    instance = new InitSequence();
                }
            }
        }
        return instance;
    }

    /**
     * Steps are taken from the head, so DeviceLogInit runs first and SsListPingLoaderLite last.
     * The queue is never refilled, so a second start after completion only posts the completion
     * event again.
     */
    private InitSequence() {
        this.steps = new LinkedList<>();
        steps.add(new DeviceLogInit());
        steps.add(new UserInit());
        steps.add(new AclConfigInit());
        steps.add(new SsListPingLoaderLite());

    }

    public void start() {
        runNextStep();
    }

    public void runNextStep() {
        Computation computation = new Computation() {
            @Override
            public Object compute() {
                // poll removes the step, so no step runs twice. With four steps, the fifth call
                // takes the else branch.
                InitStep nextStep = steps.poll();
                if (nextStep!=null) {
                    nextStep.execute();
                } else {
                    Logger.log("所有process处理完成");
                    TaskProgress progress = new TaskProgress(R.id.init_completed);
                    progress.setCount(100);
                    progress.setName(AppHolder.getAppContext().getString(R.string.init_completed));
                    EventBus.getDefault().post(progress);
                }
                return null;
            }
        };
        runTask(computation, null);
    }

}
