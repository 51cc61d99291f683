// Stand-in for the platform core's ThreadUtils: work runs on real worker threads, side by side.
package com.amazon.whisperlink.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "WhisperLinkWorker");
        t.setDaemon(true);
        return t;
    });

    public static void runInWorker(Runnable work) {
        WORKERS.execute(work);
    }

    /** Sleeps for the time given; an interrupt ends the sleep early and is kept. */
    public static void sleepQuitely(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
