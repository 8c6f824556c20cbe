// Stand-in for the host SDK (space.sdk.core): named threads of the host.
package space.sdk.core.service;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class ThreadService {

    private final Map<String, Thread> threads = new ConcurrentHashMap<>();

    public void runDedicatedThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        threads.put(name, thread);
        thread.start();
    }

    public boolean isRunning(String name) {
        return threads.containsKey(name) && threads.get(name).isAlive();
    }

    public void killThread(String name) {
        threads.remove(name).interrupt();
    }
}
