/*
 * Command handler for "reboot" that runs a forced OS reboot through the command-line helper and
 * returns no reply packet.
 */
package space.sdk.core.rac.commands;

import java.io.IOException;

import space.sdk.core.entities.command.Command;
import space.sdk.core.rac.entities.command.CommandInterface;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;
import space.sdk.core.utils.CliUtil;

@Command(name = "reboot")
public class Reboot implements CommandInterface {
	@Override
	public ReplyPacket handle(CommandPacket commandPacket) {
		System.out.println("Rebooting OS w/ reboot -f...");
		try {
			CliUtil.exec("reboot -f");
		} catch (IOException e) {
			// If the command cannot be started, the trace is printed and the handler still returns
			// normally.
			e.printStackTrace();
		}
		return null;
	}
}
