// Stand-in for the host SDK (space.sdk.core): marks a class whose @EventHandler methods take events.
package space.sdk.core.entities.events;

public interface EventInterface {
}
