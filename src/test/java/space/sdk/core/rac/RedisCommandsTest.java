/*
 * Drives the plug-in through the "commanding" channel by publishing hand-built JSON packets. It
 * checks several behaviours: addressing and the ping and reboot commands, resubscription after the
 * plug-in's subscriber is killed (including while the Sentinel knows no master), heartbeat
 * recording and emission once pin 20 makes this node commander, and reply matching for commands
 * the plug-in sent. Most checks poll with PluginRun.waitFor and then sleep briefly to catch
 * duplicate handling.
 */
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

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.ClientKillParams;

import space.sdk.core.SpaceSDK;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.service.CommService;
import space.sdk.core.service.ConfigService;

/** Jobs 4, 5 and 6: commands over Redis, heartbeats and replies. */
class RedisCommandsTest {

    @BeforeAll
    static void start() throws Exception {
        PluginRun.start();
    }

    /**
     * "to" and "data" are inserted as raw JSON, a quoted string or null. "from", "id" and "cmd"
     * get quotes added. Nothing is escaped, so the values must not contain quotes. For example,
     * publish("\"nebula\"", "ground", "1", "ping", "null") gives
     * {"to":"nebula","from":"ground","id":"1","cmd":"ping","data":null}.
     */
    private static void publish(String to, String from, String id, String cmd, String data) {
        try (Jedis jedis = PluginRun.redis()) {
            jedis.publish("commanding", "{\"to\":" + to + ",\"from\":\"" + from + "\",\"id\":\"" + id
                    + "\",\"cmd\":\"" + cmd + "\",\"data\":" + data + "}");
        }
    }

    @Test
    void commandsAddressedToThisNodeRunAndOthersAreDropped() throws Exception {
        int pings = RACMessageHandler.pings;
        // The ping addressed to "other" comes first, so a count of exactly pings + 1 shows only
        // the one for nebula ran.
        publish("\"other\"", "ground", "0", "ping", "null");
        publish("\"nebula\"", "ground", "1", "ping", "null");
        assertTrue(PluginRun.waitFor(() -> RACMessageHandler.pings == pings + 1, 3000));
        assertTrue(PluginRun.printed().contains("PONG!"));
        // The pause gives a late or duplicate handling time to show up as an extra count.
        Thread.sleep(300);
        assertEquals(pings + 1, RACMessageHandler.pings);

        // REBOOT_LOG must be set in the environment; Path.of throws NullPointerException on a null
        // string.
        Path log = Path.of(System.getenv("REBOOT_LOG"));
        Files.deleteIfExists(log);
        publish("\"nebula\"", "ground", "3", "reboot", "null");
        assertTrue(PluginRun.waitFor(() -> Files.exists(log), 3000));
        // The test expects the log file to contain "reboot -f", apart from surrounding whitespace.
        assertEquals("reboot -f", Files.readString(log).trim());
    }

    /** Drops the plug-in's subscription, then checks that one subscriber is back and a ping runs once. */
    private static void dropSubscriptionAndPing() throws Exception {
        try (Jedis jedis = PluginRun.redis()) {
            // CLIENT LIST prints one "id=<n> addr=... name=... cmd=..." line per client.
            // substring(3, indexOf(' ')) takes the id: for "id=42 addr=..." it gives "42". Only
            // subscribers with an empty name match, so PluginRun's "test" subscriber survives.
            for (String client : jedis.clientList().split("\n")) {
                if (client.contains(" name= ") && client.contains("cmd=subscribe")) {
                    jedis.clientKill(new ClientKillParams().id(client.substring(3, client.indexOf(' '))));
                }
            }
        }
        Thread.sleep(500);
        // Exactly two subscribers (the test's and the plug-in's new one) shows the plug-in
        // subscribed once more, not twice.
        assertTrue(PluginRun.waitFor(() -> {
            try (Jedis jedis = PluginRun.redis()) {
                return jedis.pubsubNumSub("commanding").get("commanding") == 2;
            }
        }, 3000));
        Thread.sleep(500);
        int pings = RACMessageHandler.pings;
        publish("\"nebula\"", "ground", "4", "ping", "null");
        // Waits for the ping to run, then the sleep checks it ran once, not once per subscription.
        assertTrue(PluginRun.waitFor(() -> RACMessageHandler.pings > pings, 3000));
        Thread.sleep(300);
        assertEquals(pings + 1, RACMessageHandler.pings);
    }

    @Test
    void aLostSubscriptionIsSetUpOnceMoreOnAFreshPool() throws Exception {
        RedisAdapter redis = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
        assertTrue(redis.isAlive());
        JedisPool old = redis.getPool();
        dropSubscriptionAndPing();
        // After resubscribing, the adapter holds a fresh pool and has closed the one it had
        // before.
        assertTrue(old.isClosed());
        assertTrue(redis.isAlive());

        // while the Sentinel knows no master, the last master found is kept
        try (Jedis sentinel = new Jedis(HostAndPort.from(SpaceSDK.inject(ConfigService.class).getValue("redis_ips")))) {
            // Makes the Sentinel forget "mymaster", so it has no master to report while the
            // subscription is dropped again.
            sentinel.sentinelRemove("mymaster");
            try {
                dropSubscriptionAndPing();
            } finally {
                // Re-registers the master at the adapter's current host and port with quorum 1, so
                // later tests and runs find it again.
                sentinel.sentinelMonitor("mymaster", redis.currentHostName, redis.currentPort, 1);
            }
        }
    }

    @Test
    void heartbeatsAreEmittedByTheCommanderAndRecorded() throws Exception {
        // A heartbeat with "to" null from node n1. The health map is expected to hold both the
        // whole data object under "n1" and each field flattened as "n1.temp".
        publish("null", "n1", "2", "hb", "{\"temp\":20}");
        HealthService health = SpaceSDK.inject(HealthService.class);
        assertTrue(PluginRun.waitFor(() -> health.getHsMap().containsKey("n1") && health.getHsMap().containsKey("n1.temp"), 3000));
        assertEquals(20, health.getHsMap().get("n1.temp").getAsInt());
        assertEquals(20, health.getHsMap().get("n1").getAsJsonObject().get("temp").getAsInt());

        // Pin 20 at 1 is what makes the plug-in commander, and the commander emits heartbeats.
        PluginRun.gpio(20, 1);
        assertTrue(PluginRun.waitFor(() -> RacPlugin.isCommander, 3000));
        // The search starts at the current size so only heartbeats after the switch count. The
        // match text depends on the exact JSON spacing, with to null and from nebula.
        String hb = PluginRun.awaitPublished(PluginRun.published.size(), "\"to\":null,\"from\":\"nebula\"", 4000);
        JsonObject packet = JsonParser.parseString(hb).getAsJsonObject();
        assertTrue(packet.get("to").isJsonNull());
        assertEquals("hb", packet.get("cmd").getAsString());
        JsonObject data = packet.get("data").getAsJsonObject();
        for (String key : new String[]{"cmd", "cmdcound", "time", "reply"}) {
            assertTrue(data.has(key), key);
        }
        // The plug-in records its own heartbeat too, under its uuid "nebula".
        assertTrue(PluginRun.waitFor(() -> health.getHsMap().containsKey("nebula.time"), 3000));
    }

    @Test
    void theFirstReplyToAnAwaitedCommandIsTakenAndARepeatRefused() throws Exception {
        int from = PluginRun.published.size();
        // emitAutoOps publishes a command to "py". Its id is read back so the reply can carry it.
        new RACEventListener().emitAutoOps();
        String sent = PluginRun.awaitPublished(from, "\"to\":\"py\"", 3000);
        assertNotNull(sent);
        JsonObject command = JsonParser.parseString(sent).getAsJsonObject();
        String id = command.get("id").getAsString();

        publish("\"nebula\"", "py", id, "reply", "{\"success\":true,\"message\":\"done\"}");
        // The expected reply has the form ACK:<cmd>:<message>; for example, command WC with
        // message "done" gives "ACK:WC:done".
        String expected = "ACK:" + command.get("cmd").getAsString() + ":done";
        assertTrue(PluginRun.waitFor(() -> expected.equals(RACEventListener.lastReply), 3000));

        // Both follow-ups should be ignored: a second reply to the same id, and a reply to an id
        // that was never sent. After 500 ms lastReply still holds the first reply.
        publish("\"nebula\"", "py", id, "reply", "{\"success\":false,\"message\":\"again\"}");
        publish("\"nebula\"", "py", "never-sent", "reply", "{\"success\":false,\"message\":\"stray\"}");
        Thread.sleep(500);
        assertEquals(expected, RACEventListener.lastReply);
    }
}
