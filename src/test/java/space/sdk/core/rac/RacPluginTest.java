/*
 * Checks what enabling the plug-in leaves behind: the saved config values, the serial adapter
 * enabled and registered for egress, and a Redis publish that reaches both the test subscriber and
 * the plug-in's command handler.
 */
package space.sdk.core.rac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPool;

import space.sdk.core.SpaceSDK;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.comm.SerialAdapter;
import space.sdk.core.service.CommService;

/** Job 1: the host enables the plug-in. */
class RacPluginTest {

    @BeforeAll
    static void start() throws Exception {
        // PluginRun.start runs only once per JVM, so each test class calls it without restarting
        // the plug-in.
        PluginRun.start();
    }

    @Test
    void enableSavesConfigAndConnectsAdaptersAndHandler() throws Exception {
        // Reads the file PluginRun wrote before enable, as it stands after the plug-in saved it.
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(PluginRun.CONFIG)) {
            saved.load(in);
        }
        assertEquals("nebula", saved.getProperty("uuid"));
        assertEquals("0", saved.getProperty("commander"));
        assertEquals("0", saved.getProperty("force_commander"));
        // Equal to the line PluginRun appended, which shows that the appended serial-port is the
        // one kept.
        assertEquals(PluginRun.TARGET.resolve("ttyRAC0").toString(), saved.getProperty("serial-port"));
        assertEquals("nebula", RacPlugin.uuid);

        CommService comm = SpaceSDK.inject(CommService.class);
        assertTrue(comm.getAdapterOfType(SerialAdapter.class).isEnabled());
        assertTrue(RACMessageHandler.egressAdapters.contains(comm.getAdapterOfType(SerialAdapter.class)));

        // a publish through the adapter reaches a subscriber, and the subscriber's packets reach
        // RACMessageHandler, whose route counts every addressed command
        int before = RACEventListener.cmdRecived;
        String packet = "{\"to\":\"other\",\"from\":\"test\",\"id\":\"enable\",\"cmd\":\"noop\",\"data\":null}";
        JedisPool pool = comm.getAdapterOfType(RedisAdapter.class).getPool();
        // The count is taken before the write, so an equal count after it means the write did not
        // destroy its pooled connection.
        long destroyed = pool.getDestroyedCount();
        comm.getAdapterOfType(RedisAdapter.class).write(packet);
        // the connection goes back to the pool once, and stays usable
        assertEquals(destroyed, pool.getDestroyedCount());
        // published is filled by PluginRun's "test" subscriber, so this shows the packet went out
        // on the channel.
        assertTrue(PluginRun.waitFor(() -> PluginRun.published.contains(packet), 3000));
        // The packet is addressed to "other", not to this node, yet it still raises the counter by
        // exactly one.
        assertTrue(PluginRun.waitFor(() -> RACEventListener.cmdRecived == before + 1, 3000));
    }
}
