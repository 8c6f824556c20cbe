/*
 * Event wrapping a command packet for reply handling; the packet can be replaced through
 * setCommandPacket.
 */
package space.sdk.core.rac.entities.events;

import space.sdk.core.entities.events.Event;
import space.sdk.core.rac.entities.packet.CommandPacket;

public class ReplyEvent implements Event<ReplyEvent> {
	private CommandPacket commandPacket;

    public ReplyEvent(CommandPacket commandPacket) {
        this.commandPacket = commandPacket;
    }

    public CommandPacket getCommandPacket() {
        return commandPacket;
    }

    public void setCommandPacket(CommandPacket commandPacket) {
        this.commandPacket = commandPacket;
    }
}
