package com.inter.firesdklib.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {

    /**
     * Segment downloads block on the network for their whole run, so each gets its own thread.
     */
    public static final ExecutorService THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Runs its tasks one at a time, in submission order, on a thread of its own.
     */
    public static class SerialExecutor implements Executor {
        private final ExecutorService thread = Executors.newSingleThreadExecutor();

        @Override
        public void execute(Runnable runnable) {
            thread.execute(runnable);
        }
    }
}
