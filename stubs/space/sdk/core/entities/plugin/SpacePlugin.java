// Stand-in for the host SDK (space.sdk.core): the base class of a plug-in.
package space.sdk.core.entities.plugin;

public abstract class SpacePlugin {

    public abstract void onEnable();

    public abstract void onDisable();
}
