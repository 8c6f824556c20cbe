/*
 * Holds a registry of named command handlers and dispatches incoming command packets to them,
 * sending any reply back through the communication service. init() fills the registry by scanning
 * the plugin package for classes annotated with Command and instantiating each one, then accepts
 * this plugin's own UUID as a target. handleCommand runs a handler only when the packet's command
 * name is registered and its destination is null or one of the accepted UUIDs; other packets are
 * dropped silently. Further names can be added with register and addUUID after init().
 */
package space.sdk.core.rac.entities.command;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.reflections.Reflections;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.command.Command;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;
import space.sdk.core.service.CommService;
import space.sdk.core.service.LogServiceOld;
import space.sdk.core.service.Service;

@Singleton
public class CommandHandler implements Service<CommandHandler> {
	/**
	 * Destination UUIDs this handler answers to; a packet whose "to" is not in here and not null
	 * is ignored.
	 */
	private LinkedList<String> acceptedUUIDs = new LinkedList<>();
	private HashMap<String, CommandInterface> commands = new HashMap<>();
    private final LogServiceOld ls = SpaceSDK.getInstance().getInjector().getInstance(LogServiceOld.class);

    @Inject
    CommService commService;

    @Override
	public void init() {
        System.out.println(ls.info("---- Command Handler"));
		// Only classes under RacPlugin's package are found, so annotated commands elsewhere are
		// never loaded automatically.
		Reflections reflections = new Reflections(RacPlugin.class.getPackage().getName());
		Set<Class<?>> cmdClasses = reflections.getTypesAnnotatedWith(Command.class);
		for (Class<?> c : cmdClasses) {
			Command command = c.getAnnotation(Command.class);
			if (command != null) {
				try {
                    System.out.println(ls.info("Autoload Command " + command.name() +"..."));
					// newInstance needs an accessible no-argument constructor, and the cast fails
					// with a ClassCastException for a class that does not implement
					// CommandInterface.
					register(command.name(), (CommandInterface) c.newInstance());
				} catch (InstantiationException | IllegalAccessException e) {
                    ls.fatal(ExceptionUtils.getStackTrace(e));
					e.printStackTrace();
				}
			}
		}
		// Added after the scan, so the plugin's own UUID is accepted once init() has run.
		acceptedUUIDs.add(RacPlugin.uuid);
	}

	public void handleCommand(CommandPacket packet) {
		if (commands.containsKey(packet.cmd)){
			// A null destination counts as addressed to everyone.
			if (acceptedUUIDs.contains(packet.to) || packet.to == null) {
				ReplyPacket reply = commands.get(packet.cmd).handle(packet);
				if (reply != null) {
					// The reply is routed back to whatever it was received by, and that route
					// object's runtime class selects the channel in CommService.
					reply.setRouteTo(reply.getRecivedBy());
                    commService.route(reply, reply.getRouteTo().getClass());
				}
			}
		}
	}

	public void register(String name, CommandInterface command) {
		// A second registration under the same name replaces the earlier handler.
		commands.put(name, command);
	}
	public HashMap<String, CommandInterface> getCommands() { return commands; }

	@Override
	public String getName() { return "CommandInterface Service"; }

	@Override
	public void register(CommandHandler obj) { }

    @Override
    public LogServiceOld getLogger() { return ls; }

    public void addUUID(String uuid) {
		acceptedUUIDs.add(uuid);
	}
}
