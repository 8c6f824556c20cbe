/*
 * Event carrying a command packet that arrived as a broadcast; HealthService reads its "hb"
 * packets.
 */
package space.sdk.core.rac.entities.events;

import space.sdk.core.entities.events.Event;
import space.sdk.core.rac.entities.packet.CommandPacket;

public class BroadcastEvent implements Event<BroadcastEvent> {
	/**
	 * May be replaced through setPacket, so handlers later in the chain can see a different
	 * packet.
	 */
	private CommandPacket packet = null;

    public BroadcastEvent(CommandPacket packet) {
        this.packet = packet;
    }

    public CommandPacket getPacket() {
        return packet;
    }

    public void setPacket(CommandPacket packet) {
        this.packet = packet;
    }
}
