/*
 * Plays the lander on the serial line and feeds binary messages to RACMessageHandler directly. It
 * checks that a state message updates MissionService and the Redis "mission" hash and triggers
 * commands to "py". It checks that a line command is republished on Redis and logged as accepted.
 * It checks that bad checksums and unknown command ids are refused with errors and NAKs. It also
 * checks that the diagnostic structures serialize big-endian and parse back, CRC included.
 */
package space.sdk.core.rac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.strut.StrutInterface;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.mission.MissionService;
import space.sdk.core.rac.entities.mission.MissionState;
import space.sdk.core.rac.entities.serial.LanderStateMsg;
import space.sdk.core.rac.entities.serial.RacDiagData;
import space.sdk.core.rac.entities.serial.RacDiagFile;
import space.sdk.core.rac.entities.serial.SerialCommand;

/** Jobs 2, 3 and 11: lander messages on the RS-422 line and the binary structures. */
class SerialLineTest {

    @BeforeAll
    static void start() throws Exception {
        PluginRun.start();
    }

    @Test
    void stateMessageOnTheLineReachesMissionServiceAndRedis() throws Exception {
        try (Jedis jedis = PluginRun.redis()) {
            // Clears the hash so the hget values below can only come from this message.
            jedis.del("mission");
        }
        // Static state is set to Flight and power-hour off, so SurfaceSafe and power flag 1 are
        // both real transitions.
        MissionService.state = MissionState.Flight;
        MissionService.powerHourMode = false;
        int published = PluginRun.published.size();

        // the message arrives in two chunks, as a serial line may deliver it
        PluginRun.toLanderSplit(new LanderStateMsg((short) 0xF0, 1000, MissionState.SurfaceSafe.getBinary(), (byte) 1).getArray(), 6);

        // waitFor polls for the power-hour flag. State and time are checked once it is set.
        assertTrue(PluginRun.waitFor(() -> MissionService.powerHourMode, 5000));
        assertEquals(MissionState.SurfaceSafe, MissionService.state);
        assertEquals(1000, RacPlugin.lastLanderStateMsg.timeInSec);
        try (Jedis jedis = PluginRun.redis()) {
            assertEquals("SurfaceSafe", jedis.hget("mission", "phase"));
            assertEquals("1", jedis.hget("mission", "highPower"));
        }
        // the phase change publishes auto-ops before highPower is set, the power change after it
        assertTrue(PluginRun.awaitPublished(published, "\"cmd\":\"WC\"", 3000).contains("\"to\":\"py\""));
        assertTrue(PluginRun.awaitPublished(published, "\"cmd\":\"PWRH\"", 3000).contains("\"to\":\"py\""));
    }

    @Test
    void commandOnTheLineIsPublishedAndLoggedAsAck() throws Exception {
        int acks = RACMessageHandler.acks;
        int received = RACMessageHandler.commandsRecived;
        int published = PluginRun.published.size();

        // Split after byte 3 of the command. The test expects id 0xA2 to be published as cmd
        // "RESET" from "rs-422" to "py".
        PluginRun.toLanderSplit(new SerialCommand((byte) 0xA5, (byte) 1, (byte) 0xA2).getArray(), 3);

        JsonObject packet = JsonParser.parseString(PluginRun.awaitPublished(published, "rs-422", 3000)).getAsJsonObject();
        assertEquals("py", packet.get("to").getAsString());
        assertEquals("rs-422", packet.get("from").getAsString());
        assertEquals("RESET", packet.get("cmd").getAsString());
        assertEquals(0, packet.get("data").getAsJsonArray().size());
        assertEquals(acks + 1, RACMessageHandler.acks);
        assertEquals(received + 1, RACMessageHandler.commandsRecived);
        // A commandReply of 1 marks an accepted command in the log; the refusals below log 2.
        assertEquals(1, SpaceSDK.inject(HealthService.class).commandLog.getLast().commandReply);
    }

    @Test
    void badChecksumsAndUnknownCodesAreRefused() throws Exception {
        // The state is reset to Flight so that a wrongly accepted message would show as a state
        // change.
        MissionService.state = MissionState.Flight;
        byte[] state = new LanderStateMsg((short) 0xF0, 5, MissionState.Surface.getBinary(), (byte) 0).getArray();
        // Bumping the last byte changes the checksum bytes, so the message no longer matches its
        // checksum.
        state[state.length - 1]++;
        // The handler is called directly, so the result is known on return and no waiting is
        // needed.
        RACMessageHandler.handleBinaryMessage(ByteBuffer.wrap(state));
        assertEquals("LP_CHKS_BAD", PluginRun.lastError());
        assertEquals(MissionState.Flight, MissionService.state);

        HealthService health = SpaceSDK.inject(HealthService.class);
        int naks = RACMessageHandler.naks;
        byte[] command = new SerialCommand((byte) 0xA5, (byte) 1, (byte) 0xA2).getArray();
        command[command.length - 1]++;
        RACMessageHandler.handleBinaryMessage(ByteBuffer.wrap(command));
        assertEquals("CMD_CHKS_BAD", PluginRun.lastError());
        assertEquals(2, health.commandLog.getLast().commandReply);

        // The checksum of this command is intact. Only the id 0x77 is unknown.
        RACMessageHandler.handleBinaryMessage(ByteBuffer.wrap(new SerialCommand((byte) 0xA5, (byte) 1, (byte) 0x77).getArray()));
        assertEquals("CMD_404", PluginRun.lastError());
        assertEquals(2, health.commandLog.getLast().commandReply);
        // Two NAKs: one for the bad checksum and one for the unknown id. The bad state message did
        // not add one.
        assertEquals(naks + 2, RACMessageHandler.naks);
    }

    @Test
    void structuresLayOutBigEndianAndReadBack() throws Exception {
        SerialCommand command = new SerialCommand((byte) 0xA5, (byte) 1, (byte) 0xA2, 7);
        // The last four bytes, 00 00 01 49, are the checksum 0x149 in big-endian order, the same
        // value read back below.
        assertArrayEquals(new byte[]{(byte) 0xA5, 1, (byte) 0xA2, 1, 0, 0, 1, 0x49}, command.getArray());
        LanderStateMsg state = new LanderStateMsg((short) 0xF0, 0x01020304, (byte) 4, (byte) 1);
        // The time 0x01020304 lies at offsets 4 to 7 as 01 02 03 04, most significant byte first.
        assertArrayEquals(new byte[]{(byte) 0xF0, 0, 3, 4, 1, 2, 3, 4, 1, 4, 1, 1, 0, 0, 1, 8}, state.getArray());

        RacDiagData data = new RacDiagData();
        data.acks = 3;
        data.time = 1234567890123L;
        data.msg = "CMD_404".getBytes(StandardCharsets.UTF_8);
        // init is called after the fields are set and before getSize, which then gives 152 bytes
        // for one diag entry.
        data.init();
        assertEquals(152, data.getSize());

        RacDiagFile file = new RacDiagFile(state, List.of(command, command), List.of(data));
        byte[] bytes = file.getArray();
        // RACHS built from the same parts must give the same bytes as RacDiagFile.
        assertArrayEquals(bytes, new RACHS(state, List.of(command, command), List.of(data)).getArray());

        RacDiagFile back = (RacDiagFile) StrutInterface.fromArray(new RacDiagFile(), bytes);
        assertEquals(0x01020304, back.landerStateMsg.timeInSec);
        assertEquals(2, back.commands.size());
        assertEquals((byte) 0xA2, back.commands.get(1).commandId);
        assertEquals(0x149, back.commands.get(1).checksum);
        assertEquals(1234567890123L, back.diagData.get(0).time);
        assertArrayEquals(data.sensors, back.diagData.get(0).sensors);
        assertEquals("CMD_404", new String(back.diagData.get(0).msg, StandardCharsets.UTF_8).trim());

        // The stored CRC equals the CRC32 of the file bytes with the 8-byte CRC field taken as
        // zero.
        assertEquals(PluginRun.crcOf(bytes), back.crc32);

        // Input one byte short gives null, not a partial structure.
        assertNull(StrutInterface.fromArray(new RacDiagFile(), Arrays.copyOf(bytes, bytes.length - 1)));
    }
}
