// Stand-in for the host SDK (space.sdk.core): takes each packet that an adapter receives.
package space.sdk.core.entities.comm;

public interface MessageHandler {

    boolean route(Packet packet);
}
