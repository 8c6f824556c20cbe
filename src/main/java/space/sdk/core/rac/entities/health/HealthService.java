/*
 * Keeps the latest health values that other nodes report in heartbeat broadcasts. onBroadcastEvent
 * takes each "hb" packet, flattens the top-level fields of its JSON data into a concurrent map
 * keyed by sender and field name, and overwrites earlier values. Callers read the current snapshot
 * through getHsMap.
 */
package space.sdk.core.rac.entities.health;

import com.google.gson.JsonElement;
import com.google.inject.Singleton;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.events.EventHandler;
import space.sdk.core.entities.events.EventInterface;
import space.sdk.core.rac.entities.events.BroadcastEvent;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.serial.RacDiagData;
import space.sdk.core.rac.entities.serial.SerialCommand;
import space.sdk.core.service.LogServiceOld;
import space.sdk.core.service.Service;

@Singleton
public class HealthService implements Service<HealthService>, EventInterface {
    /**
     * Keys look like sender.field: a packet from "obc" with data {"temp":20} stores 20 under
     * "obc.temp".
     */
    private ConcurrentHashMap<String, JsonElement> hsMap = new ConcurrentHashMap<>();

    public LinkedList<RacDiagData> dataLog = new LinkedList<>();
    public LinkedList<SerialCommand> commandLog = new LinkedList<>();

    public HealthService() { }

    @Override
    public void init() {
        System.out.println("--- Health Service");
    }

    @EventHandler
    public void onBroadcastEvent(BroadcastEvent event) {
        CommandPacket packet = event.getPacket();
        // Matched case-insensitively, so "HB" counts too; every other broadcast is ignored.
        if (packet.cmd.equalsIgnoreCase("hb")) {
            // Gson's getAsJsonObject throws IllegalStateException when data is not a JSON object;
            // nested objects are stored whole and are not flattened further.
            for (Map.Entry<String, JsonElement> e : packet.data.getAsJsonObject().entrySet()) {
                hsMap.put(packet.from + "." + e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public String getName() {
        return "Health Service";
    }

    @Override
    public void register(HealthService obj) {
    }

    @Override
    public LogServiceOld getLogger() {
        // Looked up from the injector on every call instead of being kept in a field.
        return SpaceSDK.getInstance().getInjector().getInstance(LogServiceOld.class);
    }


    public ConcurrentHashMap<String, JsonElement> getHsMap() {
        return this.hsMap;
    }


}
