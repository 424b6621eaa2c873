package com.esri.gw.security;

import java.util.concurrent.ScheduledThreadPoolExecutor;

// Stand-in for the gateway program's task scheduler: a scheduled pool of daemon threads.
public class AsyncExecutor extends ScheduledThreadPoolExecutor {

    public AsyncExecutor(int threads) {
        super(threads, task -> {
            Thread thread = new Thread(task, "gw-async");
            thread.setDaemon(true);
            return thread;
        });
    }
}
