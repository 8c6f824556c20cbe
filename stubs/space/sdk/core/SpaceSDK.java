// Stand-in for the host SDK (space.sdk.core), which is not in this repository: the host's part of starting a plug-in.
package space.sdk.core;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.reflections.Reflections;

import space.sdk.core.entities.events.EventInterface;
import space.sdk.core.entities.plugin.SpacePlugin;
import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.service.ConfigService;

public class SpaceSDK {

    private static SpaceSDK instance;

    private final Injector injector = Guice.createInjector();

    /** Registered event listeners; Event.call delivers to their @EventHandler methods. */
    public final List<EventInterface> listeners = new CopyOnWriteArrayList<>();

    public static synchronized SpaceSDK getInstance() {
        if (instance == null) {
            instance = new SpaceSDK();
        }
        return instance;
    }

    public Injector getInjector() {
        return injector;
    }

    public static <T> T inject(Class<T> type) {
        return getInstance().getInjector().getInstance(type);
    }

    public static String getApid() {
        return inject(ConfigService.class).getValue("uuid");
    }

    /** Starts the plug-in class named by the first argument, as the host does. */
    public static void main(String[] args) throws Exception {
        SpaceSDK sdk = getInstance();
        Class<?> pluginClass = Class.forName(args[0]);
        SpacePlugin plugin = (SpacePlugin) sdk.injector.getInstance(pluginClass);
        Reflections reflections = new Reflections(pluginClass.getPackage().getName());

        for (Class<? extends EventInterface> c : reflections.getSubTypesOf(EventInterface.class)) {
            sdk.listeners.add(sdk.injector.getInstance(c));
        }

        plugin.onEnable();

        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4);
        for (Class<?> c : reflections.getTypesAnnotatedWith(ScheduleTask.class)) {
            ScheduleTask schedule = c.getAnnotation(ScheduleTask.class);
            NebulaTask task = (NebulaTask) sdk.injector.getInstance(c);
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    task.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, schedule.delay(), schedule.period(), TimeUnit.MILLISECONDS);
        }
    }
}
