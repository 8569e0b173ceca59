package com.peldafen.passenger.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread, or on it, now or after a delay in milliseconds. A scheduler
 * thread holds the delayed background runs and hands them to a worker pool when due, so a blocking
 * job does not hold up the others. cancel drops the pending runs of a runnable from both queues.
 */
public class BackgroundExecutor {

    private static final ExecutorService sWorkers = Executors.newCachedThreadPool();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static Handler sScheduler;

    /**
     * Lazily starts one scheduler thread the first time it is needed. Synchronized so that two
     * threads calling at once cannot start two loopers.
     */
    private static synchronized Handler getScheduler() {
        if (sScheduler == null) {
            HandlerThread thread = new HandlerThread("BackgroundExecutor");
            thread.start();
            sScheduler = new Handler(thread.getLooper());
        }
        return sScheduler;
    }

    public static void executeOnBackground(Runnable runnable) {
        executeOnBackground(runnable, 0);
    }

    public static void executeOnBackground(final Runnable runnable, long delayMs) {
        // The caller's runnable is the message token, so cancel can find this wrapper by it.
        // removeCallbacks(runnable) alone would not match the wrapper.
        getScheduler().postAtTime(new Runnable() {
            @Override
            public void run() {
                // The scheduler thread only hands the job to the pool, so it stays free to
                // dispatch other due runs.
                sWorkers.execute(runnable);
            }
        }, runnable, android.os.SystemClock.uptimeMillis() + delayMs);
    }

    public static void executeOnMainThread(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    public static void executeOnMainThread(Runnable runnable, long delayMs) {
        sMainHandler.postDelayed(runnable, delayMs);
    }

    public static void cancel(Runnable runnable) {
        if (runnable != null) {
            // This removes only runs still waiting. A run already handed to sWorkers goes ahead.
            getScheduler().removeCallbacksAndMessages(runnable);
            sMainHandler.removeCallbacks(runnable);
        }
    }
}
