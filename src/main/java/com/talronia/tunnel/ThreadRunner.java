/*
 * Runs tasks on one shared cached thread pool, which reuses idle threads and starts new ones when
 * all are busy, so tasks do not queue behind each other.
 */
package com.talronia.tunnel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程执行任务
 */
public class ThreadRunner {

  private static final ExecutorService executor = Executors.newCachedThreadPool();

  public static void execute(Runnable runnable) {
    executor.execute(runnable);
  }
}
