/*
 * Runs a short queue of steps on the runner's pool, one per runNextStep call. When the queue is
 * empty, it posts ServerListRefreshedEvent. restart rebuilds the queue with a single
 * SsListPingLoader and starts it, so a full cycle takes two runNextStep calls.
 */
package com.velvolin.vpn.task;

import com.velvolin.vpn.event.ServerListRefreshedEvent;
import com.velvolin.vpn.init.InitStep;
import com.velvolin.vpn.init.SsListPingLoader;
import com.velvolin.vpn.util.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.LinkedList;

/**
 * 重新执行一组处理步骤，全部完成后发送完成事件
 */
public class ProcessSequence extends AsyncTaskRunner {
    private volatile static ProcessSequence instance;
    private LinkedList<InitStep> steps;

    public static ProcessSequence getInstance() {
        if (instance == null) {
            synchronized (ProcessSequence.class) {
                if (instance == null) {
                    instance = new ProcessSequence();
                }
            }
        }
        return instance;
    }

    private ProcessSequence() {
    }

    /**
     * Any steps not yet run are dropped, because the queue is cleared before the loader is added.
     */
    public void restart() {
        if (this.steps != null) {
            this.steps.clear();
            this.steps.add(new SsListPingLoader());
        } else {
            this.steps = new LinkedList<>();
            this.steps.add(new SsListPingLoader());
        }
        runNextStep();
    }

    public void runNextStep() {
        Computation computation = new Computation() {
            @Override
            public Object compute() {
                // steps stays null until the first restart. A runNextStep call before that throws
                // here, and doInBackground catches and logs the exception.
                InitStep nextStep = steps.poll();
                if (nextStep != null) {
                    Logger.log("开始处理process");
                    nextStep.execute();
                } else {
                    Logger.log("哈哈，所有process处理完成");
                    EventBus.getDefault().post(new ServerListRefreshedEvent());
                }
                return null;
            }
        };
        runTask(computation, null);
    }

}
