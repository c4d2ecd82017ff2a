/*
 * Runs a command from the app files directory on a guard thread and relaunches it whenever it
 * exits, until stop is called or a run lasts under one second. start blocks the caller on a
 * semaphore until the first launch succeeds or fails, and rethrows a launch IOException. The
 * callback fires on every relaunch but not on the first launch. The caller and the guard thread
 * share the process, the stop flag and the error through volatile fields.
 */
package com.talronia.tunnel;

import android.os.Build;

import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * 负责启动指定的进程，并在进程退出后重新启动
 */
public class GuardedProcess {

  private String[] command = null;

  private volatile Thread guardThread = null;

  private volatile Process process = null;

  private volatile boolean stopRequested = false;

  private volatile boolean restarting = false;

  private volatile IOException startError = null;

  public GuardedProcess(String[] command) {
    this.command = command;
  }

  public void stop() {
    stopRequested = true;
    if (guardThread != null) {
      guardThread.interrupt();
    }
    killProcess();
    try {
      if (guardThread != null) {
        guardThread.join();
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  private void killProcess() {
    if (process != null) {
      // Below Android N the two JniHelper calls, with a 500 ms wait, run before destroy; their
      // failures are only logged, so destroy still runs.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        try {
          JniHelper.terminate(process);
          JniHelper.waitFor(process, 500L);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      process.destroy();
    }
  }

  public GuardedProcess start(final RestartCallback callback) throws IOException {
    // 阻塞启动引用，直到进程已被启动
    final Semaphore semaphore = new Semaphore(1);
    try {
      // Taking the only permit here makes the acquire after the guard thread starts block until
      // that thread releases one.
      semaphore.acquire();
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    startError = null;
    guardThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          RestartCallback restartCallback = null;
          while (!stopRequested) {
            long startTime = System.currentTimeMillis();
            Logger.info("start: " + Arrays.toString(command));
            process = new ProcessBuilder(command)
              .redirectErrorStream(true)
              .directory(AppHolder.getAppContext().getFilesDir()).start();
            new InputStreamLogger(process.getInputStream(), "GuardedProcess").start();
            // The error stream is merged into the input stream, so this logger sees end of stream
            // at once and all output reaches the input logger.
            new ErrorStreamLogger(process.getErrorStream(), "GuardedProcess").start();
            // 首次启动不回调，之后每次重启都回调
            if (restartCallback == null) {
              restartCallback = callback;
            } else {
              restartCallback.onRestart();
            }
            semaphore.release();
            process.waitFor();
            synchronized (this) {
              if (restarting) {
                restarting = false;
              } else {
                // A run shorter than 1000 ms ends guarding: exiting after 300 ms stops the loop,
                // while exiting after 5 s relaunches the command. The check is skipped once when
                // restarting is set.
                if (System.currentTimeMillis() - startTime < 1000) {
                  Logger.info("GuardedProcess",
                    "process exit too fast, stop guarded thread: " + Arrays.toString(command));
                  stopRequested = true;
                }
              }
            }
          }
          semaphore.release();
        } catch (IOException e) {
          e.printStackTrace();
          startError = e;
        } catch (InterruptedException e) {
          e.printStackTrace();
          // The interrupt from stop breaks waitFor and lands here, so the child is also killed
          // from the guard thread.
          killProcess();
        } finally {
          semaphore.release();
        }
      }
    });
    guardThread.start();
    // 获取信号量，阻塞启动
    try {
      semaphore.acquire();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    if (startError != null) {
      throw startError;
    }
    return this;
  }

  public interface RestartCallback {

    void onRestart();

  }

}
