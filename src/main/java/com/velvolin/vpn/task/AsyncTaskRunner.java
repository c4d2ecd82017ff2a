/*
 * Runs each Computation on a private pool of two threads through AsyncTask and hands the result to
 * a ResultCallback on the main thread. runTaskWithId posts the submission to the UI thread,
 * because AsyncTask must be started there. onPreExecute adds each task to the shared runningTasks
 * list, and onPostExecute or onCancelled removes it again. cancelTask uses that list to stop tasks
 * by id. Subclasses submit their work through runTask or runTaskWithId.
 */
package com.velvolin.vpn.task;

import android.os.AsyncTask;

import com.velvolin.vpn.OrganicApplication;
import com.velvolin.vpn.util.ErrorLogger;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AsyncTaskRunner {
    private ThreadPoolExecutor executor;
    private final List<BackgroundTask> runningTasks = new Vector<>();

    public AsyncTaskRunner() {
        // Core size and max size are both 2 and the queue is unbounded, so at most two
        // computations run at once per runner and later ones wait in FIFO order.
        executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets even the two core threads exit after 30 idle seconds, so an idle runner holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
    }

    protected void runTask(Computation computation, ResultCallback callback) {
        // Id -1 marks untagged tasks, so cancelTask(-1) would cancel every task started through
        // runTask.
        runTaskWithId(computation, callback, -1, false);
    }

    protected void runTaskWithId(final Computation computation, final ResultCallback callback, final int taskId, final boolean cancelExisting) {
        // The submission runs later on the main thread, so the new task may not yet be in
        // runningTasks when this method returns.
        OrganicApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (runningTasks) {
                        if (cancelExisting) {
                            // Cancelling happens before the new task is created, so the new task
                            // cannot be cancelled by its own request.
                            AsyncTaskRunner.this.cancelTask(taskId);
                        }

                        BackgroundTask task = null;
                        try {
                            task = new BackgroundTask();
                            task.taskId = taskId;
                            // Computation and callback travel as the two AsyncTask params, and
                            // doInBackground reads them back by position.
                            task.executeOnExecutor(executor, computation, callback);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            try {
                                if (task != null) {
                                    synchronized (runningTasks) {
                                        // If executeOnExecutor threw after onPreExecute had
                                        // already added the task, this removal keeps a task that
                                        // will never finish out of the list.
                                        runningTasks.remove(task);
                                    }
                                }
                            } catch (Exception e2) {
                                ErrorLogger.log(e2);
                            }
                        }
                    }
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        });

    }

    /**
     * cancel(true) interrupts the worker thread. The task is removed later, in onCancelled on the
     * main thread, not during this loop over the Vector.
     */
    protected void cancelTask(int taskId) {
        synchronized (runningTasks) {
            for (BackgroundTask task : runningTasks) {
                if (task.taskId == taskId) {
                    task.cancel(true);
                }
            }
        }
    }

    /**
     * isRunning is true only from the start of doInBackground until one of the completion
     * callbacks resets it.
     */
    protected class BackgroundTask extends AsyncTask {
        public int taskId = -1;
        public boolean isRunning;
        private Computation computation;
        private ResultCallback callback;

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                isRunning = true;
                // Needs exactly two params in order. With any other count, both fields stay null,
                // null is returned and no callback fires.
                if (objects.length == 2) {
                    computation = (Computation) objects[0];
                    callback = (ResultCallback) objects[1];

                    if (computation != null) {
                        return computation.compute();
                    }
                }
            } catch (Exception e) {
                // A failing compute is logged and null is returned, so the callback still runs
                // with null and cannot tell failure from a null result.
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                isRunning = false;
                synchronized (runningTasks) {
                    runningTasks.add(this);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        protected void onCancelled() {
            try {
                isRunning = false;
                synchronized (runningTasks) {
                    runningTasks.remove(this);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                isRunning = false;
                synchronized (runningTasks) {
                    runningTasks.remove(this);
                }
                // callback is null when runTask was given null, as the sequences in this package
                // do.
                if (this.callback != null) {
                    callback.onResult(o);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    public interface Computation<T> {
        T compute();
    }
}
