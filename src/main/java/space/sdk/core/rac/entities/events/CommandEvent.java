/*
 * Event wrapping a single command packet, which listeners can read and replace in place.
 */
package space.sdk.core.rac.entities.events;

import space.sdk.core.entities.events.Event;
import space.sdk.core.rac.entities.packet.CommandPacket;

public class CommandEvent implements Event<CommandEvent> {
	private CommandPacket packet = null;

    public CommandEvent(CommandPacket packet) {
        this.packet = packet;
    }

    public CommandPacket getPacket() {
        return packet;
    }

    public void setPacket(CommandPacket packet) {
        this.packet = packet;
    }
}
