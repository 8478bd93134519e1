/*
 * Holds one process-wide single-thread executor, so tasks given to execute run one at a time, in
 * order, off the caller's thread.
 */
package com.adsdk.core.internal.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    static TaskExecutor getInstance() {
        return instance;
    }

    void execute(Runnable runnable) {
        this.executor.execute(runnable);
    }
}
