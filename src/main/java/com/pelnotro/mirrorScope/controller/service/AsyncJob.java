/*
 * Runs caller-supplied work either on a new background thread or on the Android main thread,
 * through two single-method callback interfaces. Each doInBackground call starts its own thread
 * with no pooling. doOnMainThread queues work on one shared Handler bound to the main Looper, so
 * jobs posted from any thread run on the main thread in posting order.
 */
package com.pelnotro.mirrorScope.controller.service;

import android.os.Handler;
import android.os.Looper;

/**
 * 后台任务与主线程任务：doInBackground在新线程中运行，doOnMainThread投递到主线程
 */
public class AsyncJob {

    /**
     * Built from getMainLooper rather than the current thread's looper, so it targets the main
     * thread even when this class is first used from a background thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 在新线程中执行 */
    public static void doInBackground(final OnBackgroundJob job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                job.doOnBackground();
            }
        }).start();
    }

    /** 在主线程中执行 */
    public static void doOnMainThread(final OnMainThreadJob job) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                job.doInUIThread();
            }
        });
    }

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface OnMainThreadJob {
        void doInUIThread();
    }
}
