/*
 * Command handler for "ping": prints a line to stdout, bumps the shared static ping counter on the
 * message handler and returns no reply packet.
 */
package space.sdk.core.rac.commands;

import space.sdk.core.entities.command.Command;
import space.sdk.core.rac.RACMessageHandler;
import space.sdk.core.rac.entities.command.CommandInterface;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;

@Command(name = "ping")
public class PingCommand implements CommandInterface {

    @Override
    public ReplyPacket handle(CommandPacket commandPacket) {
        System.out.println("PONG!");
        RACMessageHandler.pings++;
        return null;
    }

}
