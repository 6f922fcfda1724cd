// Stand-in for Firebase Messaging's ExecutorFactory: the executors it asks its factory for.
package com.google.firebase.messaging.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ExecutorFactory {
    void executeOneOff(String moduleName, String threadName, ThreadPriority priority, Runnable runnable);

    ScheduledExecutorService newScheduledThreadPool(int poolSize, ThreadPriority priority);

    ExecutorService newSingleThreadExecutor(ThreadPriority priority);

    ExecutorService newThreadPool(ThreadPriority priority);

    Future submitOneOff(String moduleName, String threadName, ThreadPriority priority, Runnable runnable);

    ExecutorService newSingleThreadExecutor(ThreadFactory threadFactory, ThreadPriority priority);

    ExecutorService newThreadPool(ThreadFactory threadFactory, ThreadPriority priority);

    ScheduledExecutorService newScheduledThreadPool(int poolSize, ThreadFactory threadFactory, ThreadPriority priority);

    ExecutorService newThreadPool(int maxConcurrency, ThreadPriority priority);

    ExecutorService newThreadPool(int maxConcurrency, ThreadFactory threadFactory, ThreadPriority priority);
}
