package com.jalriro.common.util;

import java.util.concurrent.ExecutorService;

/**
 * Thread pool helpers.
 */
public final class ExecutorUtil {

    /**
     * Stops a pool: queued jobs are dropped and running ones interrupted. A null pool is ignored.
     */
    public static void shutdown(ExecutorService executor) {
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
