/*
 * Holds one cached thread pool for the process, created lazily and growing as needed. init() must
 * run before executeTaskByCachedExecutor, because the executor stays null until then.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool the local tasks run on.
 */
public class ThreadPoolManager {
    private ExecutorService cachedExecutor = null;

    private static class ThreadPoolManagerInstance {
        private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        return ThreadPoolManagerInstance.INSTANCE;
    }

    public synchronized void init() {
        // Repeated init() calls keep the same pool.
        if (cachedExecutor == null) {
            cachedExecutor = Executors.newCachedThreadPool();
        }
    }

    public synchronized void executeTaskByCachedExecutor(Runnable task) {
        cachedExecutor.execute(task);
    }
}
