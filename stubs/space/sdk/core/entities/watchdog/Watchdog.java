// Stand-in for the host SDK (space.sdk.core): marks a class the host's watchdog may look after.
package space.sdk.core.entities.watchdog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Watchdog {
}
