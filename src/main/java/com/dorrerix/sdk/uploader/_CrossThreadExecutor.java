/*
 * Sends runnables either to a cached thread pool or to the main thread's Looper through a Handler.
 * init() creates both lazily and must run before dispatching; before it, or after release(), both
 * dispatch methods print a stack trace and drop the task, except that runInUiThread called on the
 * main thread still runs it directly.
 */
package com.dorrerix.sdk.uploader;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 调度任务到后台线程或主线程
 */
class _CrossThreadExecutor {

    private Handler mMainHandler;
    private ExecutorService mExecutorService;

    final void init() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }

        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
    }

    final void runInBackground(Runnable runnable) {
        if (mExecutorService == null) {
            new RuntimeException("Invoke 'init()' first!")
                    .printStackTrace();
        } else {
            synchronized (_CrossThreadExecutor.class) {
                if (mExecutorService != null) {
                    mExecutorService.execute(runnable);
                }
            }
        }
    }

    final void runInUiThread(Runnable runnable) {
        // Already on the main thread, the runnable runs synchronously before this method returns,
        // without the Handler, so this path works even before init().
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else if (mMainHandler == null) {
            new RuntimeException("Invoke 'init()' first!")
                    .printStackTrace();
        } else {
            synchronized (_CrossThreadExecutor.class) {
                if (mMainHandler != null) {
                    mMainHandler.post(runnable);
                }
            }
        }
    }

    void release() {
        mMainHandler = null;
        mExecutorService.shutdown();
        mExecutorService = null;
    }
}
