/*
 * Contract for a command: it turns a command packet into a reply, or null when nothing should be
 * sent.
 */
package space.sdk.core.rac.entities.command;

import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;

public interface CommandInterface {
	ReplyPacket handle(CommandPacket packet);
}
