// Stand-in for the host SDK (space.sdk.core): the name, first delay and period (ms) of a task.
package space.sdk.core.entities.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScheduleTask {

    String name();

    long delay();

    long period();
}
