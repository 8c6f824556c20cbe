/*
 * Event wrapping a command packet that handlers can read or replace through the getter and setter.
 */
package space.sdk.core.rac.entities.events;

import space.sdk.core.entities.events.Event;
import space.sdk.core.rac.entities.packet.CommandPacket;

public class CommEvent implements Event<CommEvent> {
    private CommandPacket commandPacket;

    public CommEvent(CommandPacket commandPacket) {
        this.commandPacket = commandPacket;
    }

    public CommandPacket getCommandPacket() {
        return commandPacket;
    }

    public void setCommandPacket(CommandPacket commandPacket) {
        this.commandPacket = commandPacket;
    }
}
