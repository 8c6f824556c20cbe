/*
 * Receives packets and raw lander frames. route turns each packet into a CommEvent plus one
 * broadcast, reply or command event. handleBinaryMessage reads the frame's type byte: state frames
 * (0xF0) are checksum-checked, stored and may raise mission-state or power-level events, and
 * command frames (0xA5) are checksum-checked, looked up in SerialCommandTable, logged as ACK or
 * NAK and forwarded over Redis. Outgoing commands are recorded in the shared replys map so that
 * their replies can be matched later.
 */
package space.sdk.core.rac;

import com.google.gson.JsonArray;

import fr.devnied.bitlib.BytesUtils;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.entities.comm.MessageHandler;
import space.sdk.core.entities.comm.Packet;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.events.BroadcastEvent;
import space.sdk.core.rac.entities.events.CommEvent;
import space.sdk.core.rac.entities.events.CommandEvent;
import space.sdk.core.rac.entities.events.MissionStateChangeEvent;
import space.sdk.core.rac.entities.events.PowerLevelChangeEvent;
import space.sdk.core.rac.entities.events.ReplyEvent;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.mission.MissionService;
import space.sdk.core.rac.entities.mission.MissionState;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.serial.LanderMsg;
import space.sdk.core.rac.entities.serial.LanderStateMsg;
import space.sdk.core.rac.entities.serial.SerialCommand;
import space.sdk.core.rac.entities.serial.SerialCommandTable;
import space.sdk.core.service.CommService;

public class RACMessageHandler implements MessageHandler {

    public static String myId = "nebula";
    /**
     * Keyed as "peer.id". The value is the command that awaits its reply; processReply removes it
     * when the first reply arrives.
     */
    public static ConcurrentHashMap<String,CommandPacket> replys = new ConcurrentHashMap<>();

    /**
     * routeMessageOut writes raw bytes to every enabled adapter in this list and reports disabled
     * ones on stderr.
     */
    public static LinkedList<CommAdapter> egressAdapters = new LinkedList<>();
    
    public static LanderStateMsg landerStateMsg = null;
    public static int commandsRecived = 0;

    /**
     * Counts of command frames logged as accepted or rejected.
     */
    public static int acks = 0;
    public static int naks = 0;

    public static int queueSize =0;
    public static int pings = 0;

    public RACMessageHandler() {

    }

    public enum MsgType{
        STATE((short)0xFF),
        CMD((short)1);

        private short type;

        MsgType(short type) {
            this.type = type;
        }

        public short getType() {
            return type;
        }
    }

    /**
     * Every packet first raises a CommEvent. Then a null target raises a BroadcastEvent, cmd
     * "reply" (any case) raises a ReplyEvent, and any other cmd raises a CommandEvent. The method
     * returns true in every case.
     */
    public boolean route(Packet packet) {
        CommandPacket p = (CommandPacket)packet;
        new CommEvent(p).call();

        if(p.to == null){
            new BroadcastEvent(p).call();
        }else{

            if(p.cmd.equalsIgnoreCase("reply")){
                new ReplyEvent(p).call();
            }else {
                new CommandEvent(p).call();
            }
        }
        return true;
    }

    /**
     * Route message out. This is special and specific to RAC. (NOT a packet)
     *
     * @param bytes the bytes
     */
    public static void routeMessageOut(byte[] bytes){
        for(CommAdapter commAdapter : egressAdapters){
            if(commAdapter.isEnabled()){
                commAdapter.write(bytes);
            }else{
                System.err.println("!!! Adapter not enabled: "+commAdapter.getClass().getSimpleName());
            }
        }
    }

    /**
     * The key is the target plus the id, because the reply comes back with from set to that target
     * and the same id. For example, to "py" with id "a1" gives the key "py.a1". A second call with
     * the same key replaces the stored command. The method always returns true.
     */
    public static boolean awaitReply(CommandPacket packet){
        replys.put(packet.to+"."+packet.id,packet);
        return true;
    }

    public static CommandPacket getOrginFromReply(CommandPacket packet){
        // Returns the awaiting command, or null when none awaits this reply.
        if(replys.containsKey(packet.from+"."+packet.id)){
            return replys.get(packet.from+"."+packet.id);
        }
        return null;
    }

    public static boolean processReply(CommandPacket packet){
        //not called for nor from us, or reply already taken
        return replys.remove(packet.from+"."+packet.id) != null;
    }


    public static void handleBinaryMessage(ByteBuffer finalBuffer) throws Exception {

        System.out.println("[IN] >> "+BytesUtils.bytesToString(finalBuffer.array()));
        LanderMsg message = new LanderMsg(finalBuffer.array());

        if(message == null){
            throw new Exception("Failed to convert to a RS422Message Strut :(");
        }

        // The type byte is compared unsigned, so a signed byte of -16 matches 0xF0.
        if(Byte.toUnsignedInt(message.getType()) == 0xF0){

            LanderStateMsg stateMsg = (LanderStateMsg)LanderStateMsg.fromArray(new LanderStateMsg(),finalBuffer.array());

            if(stateMsg == null){
                RacPlugin.setLastError(RacError.LP_D_BAD);
                throw new Exception("Invalid State MSG Strut :(");
            }

            int checkSum = 0;

            // The checksum is the sum of the unsigned values of every byte except the last 4. For
            // example, bytes 01 02 FF sum to 258.
            for (byte b : ArrayUtils.subarray(stateMsg.getArray(), 0, stateMsg.getSize() - 4)) {
                checkSum += Byte.toUnsignedInt(b);
            }

            // A state frame with a bad checksum is dropped without throwing and leaves the stored
            // state unchanged.
            if(checkSum != stateMsg.checksum){
                RacPlugin.setLastError(RacError.LP_CHKS_BAD);
                System.err.println("[CHECKSUM ERROR]: Invalid Checksum from Lander Received: "+stateMsg.checksum+" but expected "+checkSum+". Throwing away packet.");
                return;
            }


            landerStateMsg = stateMsg;
            RacPlugin.lastLanderStateMsg = stateMsg;

            MissionState state = MissionState.fromByte(stateMsg.mode);
            boolean highPowerMode = stateMsg.hp == 1;

            //changed
            if(MissionService.state != state){
                // The event fires before the static is updated, so handlers still see the previous
                // MissionService.state. When both values change in one frame, the state event's
                // emitAutoOps reads the highPower value that Redis held before this frame.
                new MissionStateChangeEvent(state).call();
                MissionService.state = state; //we need to update our static.
            }
            if(MissionService.powerHourMode != highPowerMode){
                new PowerLevelChangeEvent(highPowerMode).call();
                MissionService.powerHourMode = highPowerMode; //we need to update our static.
            }

            /*
                Check if clock is out of sync.
             */
            final long landerTime = (stateMsg.timeInSec * 1000L);
            if(Math.abs(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - landerTime)) > 30){
                //TODO send a command to set the lander clock to our local time.
            }


        }else if(Byte.toUnsignedInt(message.getType()) == 0xA5){
            // Counted before parsing, so rejected and unknown command frames are included.
            commandsRecived++;


            // Failures in this branch are caught and printed. Only an unknown frame type
            // propagates to the caller.
            try{
                SerialCommand command = (SerialCommand) SerialCommand.fromArray(new SerialCommand(), finalBuffer.array());
                if(command == null){
                    // The null case counts a NAK and then throws into the catch below, so it is
                    // not added to commandLog.
                    RacPlugin.setLastError(RacError.CMD_D_BAD);
                    naks++;
                    throw new Exception("Can not readIn SerialCommand.");
                }

                //checksum
                int checkSum = 0;
                // Command frames exclude only their last 2 bytes from the sum.
                for (byte b : ArrayUtils.subarray(command.getArray(), 0, command.getSize() - 2)) {
                    checkSum += Byte.toUnsignedInt(b);
                }

                if(checkSum != command.checksum){
                    RacPlugin.setLastError(RacError.CMD_CHKS_BAD);
                    System.err.println("[CHECKSUM ERROR]: Invalid Checksum from Command Received: "+command.checksum+" but expected "+checkSum+". Throwing away packet.");

                    //log this event
                    command.commandReply = 2;//NAK
                    naks++;

                    SpaceSDK.inject(HealthService.class).commandLog.add(command);
                    return;
                }


                System.out.println(command.toString());

                // An unknown commandId is logged as a NAK with CMD_404 and is not forwarded.
                SerialCommandTable serialCommand = SerialCommandTable.getCommandFromShort(command.commandId);

                if(serialCommand == null){
                    RacPlugin.setLastError(RacError.CMD_404);
                    System.err.println("[CMD ERROR]: Invalid Command Received.");

                    //log this event
                    command.commandReply = 2;//NAK
                    naks++;

                    SpaceSDK.inject(HealthService.class).commandLog.add(command);
                    return;
                }


                //Build command packet.
                final CommandPacket commandPacket = new CommandPacket();
                // The target comes from the table entry, the source is fixed as "rs-422", the id
                // is a fresh UUID, and the data is an empty JSON array.
                commandPacket.to = serialCommand.getRouteTo();
                commandPacket.from = "rs-422";
                commandPacket.id = String.valueOf(UUID.randomUUID());
                commandPacket.cmd = serialCommand.getName();

                JsonArray array = new JsonArray();
                commandPacket.data = array;
                //for args if any.

                System.out.println("Sending over commanding:\n"+commandPacket.decode());


                //log this event
                command.commandReply = 1;//ACK
                // ACK here means the command was forwarded; it is counted before any reply
                // arrives.
                acks++;

                SpaceSDK.inject(HealthService.class).commandLog.add(command);

                // Registered before the Redis write, so the reply key exists even if the reply
                // returns at once.
                awaitReply(commandPacket);
                SpaceSDK.getInstance().getInjector().getInstance(CommService.class).getAdapterOfType(RedisAdapter.class).write(commandPacket.decode());


            }catch (Exception e){
                e.printStackTrace();
                System.err.println("Unable to readin SerialCommand...");
            }
        }else {
            throw new Exception("Invalid MSG Type from Lander...");
        }
    }

}
