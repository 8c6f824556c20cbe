/*
 * Command handler for "hb": writes the packet's data into the health service's map under the
 * sender's id and sends nothing back.
 */
package space.sdk.core.rac.commands;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.command.Command;
import space.sdk.core.rac.entities.command.CommandInterface;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;

/**
 * Stores the heartbeat data of the sender in the health service.
 */
@Command(name = "hb")
public class HSCommand implements CommandInterface {
    @Override
    public ReplyPacket handle(CommandPacket commandPacket) {
        // Map put replaces any earlier entry for the same sender, so only the latest heartbeat per
        // sender is kept.
        SpaceSDK.inject(HealthService.class).getHsMap().put(commandPacket.from, commandPacket.data);

        return null;
    }
}
