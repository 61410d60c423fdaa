// Stand-in for the IntelliJ Platform API, which the host IDE provides: only what CodeDiary calls.
package com.intellij.openapi.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Application {
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "ApplicationImpl pooled thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public Future<?> executeOnPooledThread(Runnable action) {
        return this.pool.submit(action);
    }

    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(this.services.get(serviceClass));
    }

    /** What the IDE does for each applicationService that a plugin.xml declares. */
    public void registerService(Object service) {
        this.services.put(service.getClass(), service);
    }
}
