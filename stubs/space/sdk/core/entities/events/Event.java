// Stand-in for the host SDK (space.sdk.core): an event delivered to the registered listeners.
package space.sdk.core.entities.events;

import java.lang.reflect.Method;

import space.sdk.core.SpaceSDK;

public interface Event<T> {

    /** Delivers this event, in the caller's thread, to each @EventHandler method that takes it. */
    default void call() {
        for (EventInterface listener : SpaceSDK.getInstance().listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(this)) {
                    try {
                        method.invoke(listener, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
