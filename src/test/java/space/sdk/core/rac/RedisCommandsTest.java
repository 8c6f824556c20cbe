package space.sdk.core.rac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import space.sdk.core.SpaceSDK;
import space.sdk.core.rac.entities.health.HealthService;

/** Jobs 4, 5 and 6: commands over Redis, heartbeats and replies. */
class RedisCommandsTest {

    @BeforeAll
    static void start() throws Exception {
        PluginRun.start();
    }

    private static void publish(String to, String from, String id, String cmd, String data) {
        try (Jedis jedis = PluginRun.redis()) {
            jedis.publish("commanding", "{\"to\":" + to + ",\"from\":\"" + from + "\",\"id\":\"" + id
                    + "\",\"cmd\":\"" + cmd + "\",\"data\":" + data + "}");
        }
    }

    @Test
    void commandsAddressedToThisNodeRunAndOthersAreDropped() throws Exception {
        int pings = RACMessageHandler.pings;
        publish("\"other\"", "ground", "0", "ping", "null");
        publish("\"nebula\"", "ground", "1", "ping", "null");
        assertTrue(PluginRun.waitFor(() -> RACMessageHandler.pings == pings + 1, 3000));
        assertTrue(PluginRun.printed().contains("PONG!"));
        Thread.sleep(300);
        assertEquals(pings + 1, RACMessageHandler.pings);

        Path log = Path.of(System.getenv("REBOOT_LOG"));
        Files.deleteIfExists(log);
        publish("\"nebula\"", "ground", "3", "reboot", "null");
        assertTrue(PluginRun.waitFor(() -> Files.exists(log), 3000));
        assertEquals("reboot -f", Files.readString(log).trim());
    }

    @Test
    void heartbeatsAreEmittedByTheCommanderAndRecorded() throws Exception {
        publish("null", "n1", "2", "hb", "{\"temp\":20}");
        HealthService health = SpaceSDK.inject(HealthService.class);
        assertTrue(PluginRun.waitFor(() -> health.getHsMap().containsKey("n1"), 3000));
        assertEquals(20, health.getHsMap().get("n1.temp").getAsInt());
        assertEquals(20, health.getHsMap().get("n1").getAsJsonObject().get("temp").getAsInt());

        PluginRun.gpio(20, 1);
        assertTrue(PluginRun.waitFor(() -> RacPlugin.isCommander, 3000));
        String hb = PluginRun.awaitPublished(PluginRun.published.size(), "\"to\":null,\"from\":\"nebula\"", 4000);
        JsonObject packet = JsonParser.parseString(hb).getAsJsonObject();
        assertTrue(packet.get("to").isJsonNull());
        assertEquals("hb", packet.get("cmd").getAsString());
        JsonObject data = packet.get("data").getAsJsonObject();
        for (String key : new String[]{"cmd", "cmdcound", "time", "reply"}) {
            assertTrue(data.has(key), key);
        }
        assertTrue(PluginRun.waitFor(() -> health.getHsMap().containsKey("nebula.time"), 3000));
    }

    @Test
    void theFirstReplyToAnAwaitedCommandIsTakenAndARepeatRefused() throws Exception {
        int from = PluginRun.published.size();
        new RACEventListener().emitAutoOps();
        String sent = PluginRun.awaitPublished(from, "\"to\":\"py\"", 3000);
        assertNotNull(sent);
        JsonObject command = JsonParser.parseString(sent).getAsJsonObject();
        String id = command.get("id").getAsString();

        publish("\"nebula\"", "py", id, "reply", "{\"success\":true,\"message\":\"done\"}");
        String expected = "ACK:" + command.get("cmd").getAsString() + ":done";
        assertTrue(PluginRun.waitFor(() -> expected.equals(RACEventListener.lastReply), 3000));

        publish("\"nebula\"", "py", id, "reply", "{\"success\":false,\"message\":\"again\"}");
        publish("\"nebula\"", "py", "never-sent", "reply", "{\"success\":false,\"message\":\"stray\"}");
        Thread.sleep(500);
        assertEquals(expected, RACEventListener.lastReply);
    }
}
