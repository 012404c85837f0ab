/*
 * Runs one unit of work on a pool thread and reports its end on the main thread. execute moves the
 * status from PENDING to RUNNING, gives the parameters to the worker and submits the FutureTask to
 * the pool for mName. The worker calls doInBackground, and the future's done hook posts a
 * TaskResult to the shared main-looper handler, which marks the task FINISHED (what 1) or calls
 * onCancelled (what 3).
 */
package com.ellaza.android.sdkota.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Single-use task. doInBackground runs on the pool registered for mName, and completion is
 * reported on the main looper through one handler shared by all tasks.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    /***
     * 标志task的名字
     */
    private final String mName;

    /**
     * Volatile because execute writes it on the caller's thread while markFinished writes it on
     * the main thread.
     */
    private volatile TaskStatus mStatus = TaskStatus.PENDING;

    /**
     * Built when the class loads, on the main looper, so every task's completion is handled on the
     * main thread whichever thread called execute.
     */
    private static final BackgroundTask.TaskHandler sHandler = new BackgroundTask.TaskHandler(Looper.getMainLooper());
    private final BackgroundTask.WorkerCallable<Params, Result> mWorker;
    private final FutureTask<Result> mFuture;
    /***
     * 执行task任务的类
     */
    public BackgroundTask(String name) {
        this.mName = name;
        mWorker = new BackgroundTask.WorkerCallable<Params, Result>() {
            @Override
            public Result call() {
                Object result = null;

                try {
                    // Lowers the priority of the pool thread running this task, so the background
                    // work yields to the UI thread.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    result = BackgroundTask.this.doInBackground(this.params);
                } catch (Exception e) {
                    // Any Exception from doInBackground ends here, so call returns null and done
                    // still reports a normal completion (what 1) with a null result.
                    e.printStackTrace();
                }
                return (Result) result;
            }
        };

        this.mFuture = new FutureTask<Result>(mWorker) {
            @Override
            public void done() {
                Object result = null;
                try {
                    result = this.get();
                } catch (InterruptedException e) {
                    // 被中断时按空结果处理
                } catch (ExecutionException e) {
                    // Because call catches every Exception, only an Error thrown by doInBackground
                    // reaches here; the rethrow happens on the thread that completed the future,
                    // and no message is posted.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // Cancellation posts what 3 with a null data array, so the handler must not
                    // read data in that case.
                    BackgroundTask.getHandler().obtainMessage(3, new BackgroundTask.TaskResult(BackgroundTask.this, (Object[]) null))
                            .sendToTarget();
                    return;
                } catch (Throwable t) {
                    throw new RuntimeException("An error occured while executing doInBackground()", t);
                }
                // Varargs wraps result into a one-element array, which is why the handler reads
                // data[0].
                getHandler().obtainMessage(1,
                        new BackgroundTask.TaskResult(BackgroundTask.this, result)).sendToTarget();
            }
        };
    }


    /***
     *  改变Task状态
     */
    public static void markFinished(BackgroundTask task, Object result) {
        // Runs on the main thread for what 1. execute rejects FINISHED, so the task cannot be run
        // again.
        task.mStatus = TaskStatus.FINISHED;
    }

    /***
     * Handler消息对象
     */
    public static TaskHandler getHandler() {
        return sHandler;
    }

    /**
     * A second call throws IllegalStateException whether the first run is still going or has
     * finished.
     */
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        if (mStatus != TaskStatus.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:" +
                            " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:" +
                            " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }
        mStatus = TaskStatus.RUNNING;
        // Set before submission so the pool thread that runs call sees these parameters.
        mWorker.params = params;
        ExecutorPool.getExecutor(mName).execute(mFuture);
        return this;
    }

    public abstract Result doInBackground(Params... params);

    public static void onProgressUpdate() {
    }

    public void onCancelled() {
    }

    public static class TaskHandler extends Handler {
        public TaskHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            BackgroundTask.TaskResult result = (BackgroundTask.TaskResult) msg.obj;
            switch (msg.what) {
                case 1:
                    // There is only one result
                    BackgroundTask.markFinished(result.task, result.data[0]);
                    break;
                case 2:
                    BackgroundTask.onProgressUpdate();
                    break;
                case 3:
                    // The status is left RUNNING here, so a later execute still throws the
                    // already-running error.
                    result.task.onCancelled();
                default:
                    break;
            }
        }
    }
    /**
     * Carries the task and its payload: data is {result} for what 1 and null for what 3.
     */
    public static class TaskResult<Data> {
        public final BackgroundTask task;
        public final Data[] data;

        public TaskResult(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    public abstract static class WorkerCallable<Params, Result>
            implements Callable<Result> {
        public Params[] params;
    }

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED;
        public static BackgroundTask.TaskStatus[] copyValues() {
            return values().clone();
        }
    }
}
