// Stand-in for the host SDK (space.sdk.core): a part the host's watchdog looks after.
package space.sdk.core.entities.watchdog;

public interface WatchdogInterface {
}
