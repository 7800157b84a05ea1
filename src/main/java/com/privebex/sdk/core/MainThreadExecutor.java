/*
 * Provides two queues: the main looper, through a new Handler on each call, and one background
 * thread named sdk-io.
 */
package com.privebex.sdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Runs work on the main looper or on the SDK's one background thread. */
public final class MainThreadExecutor {
    /**
     * A single thread runs io tasks one at a time in submission order; as a daemon it does not
     * keep the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "sdk-io");
            t.setDaemon(true);
            return t;
        }
    });

    private MainThreadExecutor() {}

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static void io(Runnable r) { IO.execute(r); }
}
