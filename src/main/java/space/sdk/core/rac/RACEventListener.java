/*
 * Handles events raised by the RAC message handler. Command and broadcast packets are passed to
 * the injected CommandHandler, and the last command and the last reply are kept in static strings.
 * When the mission phase or the power level changes, the new value is written to the Redis hash
 * "mission", and then emitAutoOps reads that hash back and sends one automatic command to "py".
 * The reply to that command is tracked through RACMessageHandler.awaitReply and processReply.
 */
package space.sdk.core.rac;

import com.google.gson.JsonObject;
import com.google.inject.Inject;

import java.util.UUID;

import redis.clients.jedis.Jedis;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.events.EventHandler;
import space.sdk.core.entities.events.EventInterface;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.command.CommandHandler;
import space.sdk.core.rac.entities.events.BroadcastEvent;
import space.sdk.core.rac.entities.events.CommEvent;
import space.sdk.core.rac.entities.events.CommandEvent;
import space.sdk.core.rac.entities.events.IoStateChangeEvent;
import space.sdk.core.rac.entities.events.MissionStateChangeEvent;
import space.sdk.core.rac.entities.events.PowerLevelChangeEvent;
import space.sdk.core.rac.entities.events.ReplyEvent;
import space.sdk.core.rac.entities.mission.MissionState;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.service.CommService;

public class RACEventListener implements EventInterface  {

    @Inject
    CommandHandler commandHandler;

    /**
     * Counts only CommandEvents; broadcast packets reach the handler without being counted.
     */
    public static int cmdRecived = 0;

    /**
     * Both strings hold "na" until the first command or the first accepted reply arrives.
     */
    public static String lastCommand = "na";
    public static String lastReply = "na";

    @EventHandler
    public void onCommandEvent(CommandEvent commandEvent){
        cmdRecived++;

        lastCommand = commandEvent.getPacket().cmd;

        CommandPacket packet = commandEvent.getPacket();

        System.out.println("Received Valid Command: "+packet.cmd);

        // Runs on the event thread, so a slow handler delays this event's later listeners.
        commandHandler.handleCommand(packet);

    }

    @EventHandler
    public void onIoChangeEvent(IoStateChangeEvent event){
        // Logs only when the event's commander flag differs from RacPlugin.isCommander. The
        // message reflects the event's new role; this method does not change the static value.
        if(event.isCommander() != RacPlugin.isCommander){
            if(!event.isCommander()){
                System.out.println("~~~ Releasing Control ~~~");
            }else{
                System.out.println("~~~ Taking Over Control ~~~");
            }
        }
    }

    @EventHandler
    public void onBroadcastEvent(BroadcastEvent broadcastEvent){

        // Broadcasts take the same handler path as commands but leave cmdRecived and lastCommand
        // unchanged.
        CommandPacket packet = broadcastEvent.getPacket();
        commandHandler.handleCommand(packet);
    }

    @EventHandler
    public void onReplyEvent(ReplyEvent replyEvent){
        CommandPacket replyPacket = replyEvent.getCommandPacket();
        // The origin must be looked up before processReply, because processReply removes the map
        // entry and a later lookup would return null.
        CommandPacket orgin = RACMessageHandler.getOrginFromReply(replyPacket);
        // processReply takes only the first reply for an awaited key and refuses later ones.
        if(!RACMessageHandler.processReply(replyPacket)){
            return;
        }
        // The data holds success and message, as ReplyPacket writes them. Formatted as ACK or
        // NAK, then the originating command, then the reply text, for example "ACK:WC:done".
        JsonObject reply = replyPacket.data.getAsJsonObject();
        lastReply = (reply.get("success").getAsBoolean()?"ACK":"NAK")+":"+orgin.cmd+":"+reply.get("message").getAsString();
    }


    @EventHandler
    public void onMessageEvent(CommEvent commEvent){

    }

    /**
     * Emit auto ops.
     */
    public void emitAutoOps(){
        // Picks PWRH or WC from the Redis hash "mission" and sends it to "py" with a fresh id.
        RedisAdapter redisAdapter = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);

        // These defaults stay in place if a Redis read throws. A value read before the failure is
        // kept, and the rest keep their defaults.
        MissionState state = MissionState.Flight;
        boolean isPowerHour = false;
        try (Jedis jedis = redisAdapter.getJedisInstance()){
            state = MissionState.valueOf(jedis.hget("mission","phase"));
            isPowerHour = (jedis.hget("mission","highPower").equalsIgnoreCase("1"));
        }catch (Exception e){
            e.printStackTrace();
            System.out.println("REDIS failure");
        }

        CommandPacket packet = new CommandPacket();

        packet.from = RacPlugin.uuid;
        packet.to = "py";
        packet.id = UUID.randomUUID().toString();
        packet.data = null;

        // PWRH is chosen only when highPower is "1" and the phase is SurfaceSafe or SurfaceNight.
        // For example, highPower "1" with phase Flight sends WC.
        if(isPowerHour && (state == MissionState.SurfaceSafe || state == MissionState.SurfaceNight)){
            packet.cmd = "PWRH";
            System.out.println("Power Hour Activated ;)");
        }else{
            packet.cmd = "WC";
            System.out.println("Winter is coming.");
        }

        // The reply key "py.<id>" is registered before the write, so a fast reply still finds its
        // origin.
        RACMessageHandler.awaitReply(packet);
        SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class).write(packet.decode());
    }


    @EventHandler
    public void stateChangeEvent(MissionStateChangeEvent event) {
        System.out.println("+++++ STATE EVENT CALLED.");
        RedisAdapter redisAdapter = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
        // The phase is written only when the pool is open. emitAutoOps still runs when it is not
        // and falls back to its defaults.
        if(redisAdapter != null && redisAdapter.getPool() != null && !(redisAdapter.getPool().isClosed())) {
            try (Jedis jedis = redisAdapter.getJedisInstance()) {
                System.out.println("Mission Phase Updated: "+event.getNewState());
                jedis.hset("mission", "phase", event.getNewState().toString());
            }
        }else{
            System.err.println("REDIS is not up...");
        }
        //ops
        emitAutoOps();
    }

    @EventHandler
    public void powerLevelChange(PowerLevelChangeEvent event){
        System.out.println("+++++ PWR EVENT CALLED.");

        RedisAdapter redisAdapter = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
        try (Jedis jedis = redisAdapter.getJedisInstance()) {
            // Writes "1" or "0", the exact form emitAutoOps compares against.
            jedis.hset("mission", "highPower", event.isHighPowerMode() ? "1" : "0");
        }

        emitAutoOps();
    }
}
