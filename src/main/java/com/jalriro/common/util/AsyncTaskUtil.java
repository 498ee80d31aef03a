/*
 * Runs a BackgroundTask's work on a worker thread and returns its result through the activity,
 * with an optional progress dialog. Each entry point builds a TaskRunner from TaskOptions and
 * launches it at once. The calling thread runs onStart and shows the dialog, and a thread from the
 * runner's own pool runs doInBackground. finish then dismisses the dialog and calls onResult
 * through ThreadUtil.runOnUi. Before each stage the runner checks that it was not cancelled and
 * that its activity is still alive; if either check fails, the later stages are skipped, including
 * onResult and the dialog dismissal.
 */
package com.jalriro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.res.Ids;

public class AsyncTaskUtil {

    /**
     * Defaults: the dialog is shown, it is not cancelable and the message is null. execute passes
     * the options through unchanged, so callers fill them in before calling.
     */
    public static class TaskOptions {
        public boolean showDialog=true;
        public String message;
        public boolean cancelable=false;
    }

    public static abstract class BackgroundTask {
        /**
         * Runs on the thread that launched the task, before any dialog is shown and before
         * doInBackground starts; the default does nothing.
         */
        public void onStart(TaskRunner taskRunner) {

        }
        /**
         * Runs on a pool thread; whatever it returns, an exception object included, is passed
         * unchanged to onResult.
         */
        public abstract Object doInBackground(TaskRunner taskRunner);
        public abstract void onResult(Object resultObj);
    }

    /**
     * Sleeps on a worker thread with no dialog. The task runs only when the sleep ends normally:
     * on interruption the exception is returned and onResult skips the task. It also never runs if
     * the activity is gone or destroyed by then.
     */
    public static void runAfterDelay(Activity activity, int delayMilliSec, Runnable task) {
        executeSilently(activity, new BackgroundTask() {
            @Override
            public Object doInBackground(TaskRunner taskRunner) {
                try {
                    Thread.sleep(delayMilliSec);
                } catch(InterruptedException e) {
                    return e;
                }
                return null;
            }
            @Override
            public void onResult(Object resultObj) {
                if(resultObj==null) {
                    task.run();
                }
            }
        });
    }

    public static void execute(Activity activity, TaskOptions taskOptions, BackgroundTask task) {
        TaskRunner.launch(new TaskRunner(activity, taskOptions, task));
    }

    public static void executeSilently(Activity activity,
                                       BackgroundTask task) {
        TaskOptions options=new TaskOptions();
        options.showDialog=false;
        TaskRunner.launch(new TaskRunner(activity, options, task));
    }

    public static void executeWithMessage(Activity activity, String message,
                                          BackgroundTask task) {
        TaskOptions options=new TaskOptions();
        options.showDialog=true;
        options.message = message;
        TaskRunner.launch(new TaskRunner(activity, options, task));
    }

    /**
     * Holds the state of one launch; each entry point creates a new runner for every call. The
     * activity is held through a WeakReference, so a pending task does not keep it strongly
     * reachable.
     */
    public static class TaskRunner {
        private BackgroundTask callback;
        private TaskOptions options;
        private Dialog dialog;
        private TextView messageView;
        /**
         * Each runner has its own cached pool. shutdown lets a task that is already running
         * finish, so a cancellation is only seen by the isActive check after doInBackground
         * returns.
         */
        private ExecutorService executor = Executors.newCachedThreadPool();
        /**
         * Volatile because the dialog's cancel listener writes it while the pool thread reads it
         * in isActive.
         */
        private volatile boolean cancelled=false;

        private WeakReference<Activity> activityRef;

        static void launch(TaskRunner runner) {
            runner.startTask();
        }

        public TaskRunner(Activity activity, TaskOptions options, BackgroundTask callback){
            activityRef=new WeakReference<>(activity);
            this.options=options;
            this.callback = callback;
        }

        private boolean isActive(){
            if(cancelled){
                return false;
            }
            Activity activity = activityRef.get();
            return activity != null && !activity.isDestroyed();
        }

        /**
         * Checks isActive both before and after doInBackground. A result from a run that was
         * cancelled, or whose activity was destroyed or collected, is therefore dropped, along
         * with the dialog dismissal.
         */
        private void runTask() {
            if(isActive()) {
                Object result = callback.doInBackground(this);
                if(isActive()) {
                    ThreadUtil.runOnUi(activityRef.get(), ()->finish(result));
                }
            }
        }

        private void finish(Object result) {
            if(options.showDialog) {
                if (dialog != null) {
                    DialogHelper.dismiss(dialog);
                }
            }
            callback.onResult(result);
        }

        private void startTask(){
            if(!isActive()){
                return;
            }

            callback.onStart(this);

            // The dialog is created before the work is queued, so it is on screen while
            // doInBackground runs. Cancelable dialogs get a listener that marks the runner
            // cancelled and shuts down its pool.
            if(options.showDialog) {
                if(options.cancelable) {
                    dialog = DialogHelper.showProgress(activityRef.get(), options.message, true,
                            new DialogInterface.OnCancelListener(){
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    cancelled=true;
                                    if(!executor.isShutdown()) {
                                        executor.shutdown();
                                        Log.d(AsyncTaskUtil.class.getSimpleName(),"后台任务停止");
                                    }
                                }
                            });
                }
                else {
                    dialog = DialogHelper.showProgress(activityRef.get(), options.message, false, null);
                }
                // messageView is looked up inside the dialog's decor view by the Ids.message id.
                // dialog must be non-null here, so showProgress has to return a dialog.
                messageView= dialog.getWindow().getDecorView().findViewById(Ids.message);
                DialogHelper.show(dialog);
            }

            // Queued last, so onStart and the dialog are set up before any background code runs.
            executor.execute(()->runTask());
        }
    }
}
