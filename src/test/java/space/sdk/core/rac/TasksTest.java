/*
 * Exercises the plug-in's scheduled tasks while they run against the real GPIO files, queue
 * directory and Redis. The tests cover control handover on pin 20 (and forcing on pin 89), a
 * diagnostics file appearing in the queue, downlink over the serial line once commander, and the
 * mission start stored in Redis. Shared statics such as DataStoreTask.lastEmitted,
 * DownlinkTask.lastSent and RacPlugin.forceCommander are set to steer the tasks and restored where
 * they matter.
 */
package space.sdk.core.rac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.entities.strut.StrutInterface;
import space.sdk.core.rac.entities.data.RacDataService;
import space.sdk.core.rac.entities.mission.MissionService;
import space.sdk.core.rac.entities.serial.RacDiagFile;
import space.sdk.core.rac.tasks.DataStoreTask;
import space.sdk.core.rac.tasks.DownlinkTask;

/** Jobs 7 to 10: control monitor, diagnostics store, downlink and mission clock. */
class TasksTest {

    /**
     * Absolute host path the test writes into directly, so it must exist and be writable.
     */
    private static final Path QUEUE = Path.of("/var/nebula/data/queue");

    @BeforeAll
    static void start() throws Exception {
        PluginRun.start();
    }

    private static void commander(boolean on) throws Exception {
        PluginRun.gpio(20, on ? 1 : 0);
        // Waits for the plug-in's own reading of pin 20 to follow the file.
        assertTrue(PluginRun.waitFor(() -> RacPlugin.isCommander == on, 3000));
    }

    private static void clearQueue() throws Exception {
        // Set to now before deleting. The store test then sets it to 0 to get a new file queued
        // soon.
        DataStoreTask.lastEmitted = System.currentTimeMillis();
        for (File f : SpaceSDK.inject(RacDataService.class).getAllFiles()) {
            Files.delete(f.toPath());
        }
    }

    @Test
    void gpioChangesHandControlOverUnlessForced() throws Exception {
        commander(true);
        // Only text printed after the mark is searched, so messages from earlier switches cannot
        // match.
        int mark = PluginRun.printed().length();
        commander(false);
        assertTrue(PluginRun.printed().substring(mark).contains("~~~ Releasing Control ~~~"));
        mark = PluginRun.printed().length();
        commander(true);
        assertTrue(PluginRun.printed().substring(mark).contains("~~~ Taking Over Control ~~~"));

        // While forced, the role comes from the config, not from pin 20.
        RacPlugin.forceCommander = true;
        try {
            mark = PluginRun.printed().length();
            PluginRun.gpio(89, 1);
            // config commander is 0, so the forced role is not commander, and no event fires
            assertTrue(PluginRun.waitFor(() -> !RacPlugin.isCommander, 3000));
            // usbSel follows pin 89.
            assertEquals(1, RacPlugin.usbSel);
            assertFalse(PluginRun.printed().substring(mark).contains("Control ~~~"));
        } finally {
            // Restored in finally so the other tests see GPIO control again.
            RacPlugin.forceCommander = false;
            PluginRun.gpio(89, 0);
        }
    }

    @Test
    void dataStoreQueuesADiagFileWithItsCrc() throws Exception {
        // As the downlink test shows, a non-commander leaves queued files in place, so the new
        // file stays to be read.
        commander(false);
        clearQueue();
        DataStoreTask.lastEmitted = 0;
        RacDataService data = SpaceSDK.inject(RacDataService.class);
        // Up to 7 s for the store task to queue a file.
        assertTrue(PluginRun.waitFor(() -> data.getAllFiles().length > 0, 7000));
        File file = data.getAllFiles()[0];
        assertTrue(file.getName().startsWith("rac_diag_"));

        byte[] bytes = Files.readAllBytes(file.toPath());
        RacDiagFile diag = (RacDiagFile) StrutInterface.fromArray(new RacDiagFile(), bytes);
        assertNotNull(diag);
        assertTrue(diag.diagCount >= 1);
        assertEquals(bytes.length, diag.getSize());
        // With no error since the last one, lastError reads NO_MSG.
        assertEquals("NO_MSG", PluginRun.lastError());
        assertEquals(PluginRun.crcOf(bytes), diag.crc32);
    }

    @Test
    void theCommanderDownlinksAQueuedFileInChunks() throws Exception {
        commander(false);
        clearQueue();
        RacDataService data = SpaceSDK.inject(RacDataService.class);
        // An empty queue gives false, meaning there was no chunk to send.
        assertFalse(data.downlinkChunk());

        byte[] content = new byte[120000];
        // The fixed seed makes the 120000 bytes the same on every run.
        new Random(7).nextBytes(content);
        Path queued = QUEUE.resolve("downlink_test");
        Files.write(queued, content);
        DownlinkTask.lastSent = 0;
        // Run by hand as a non-commander, the file stays queued.
        new DownlinkTask().run();
        assertTrue(Files.exists(queued));

        // a comm error on one run does not stop the downlink for good
        boolean[] failed = {false};
        CommAdapter broken = new CommAdapter() {
            public void connect() {
            }

            public void disconnect() {
            }

            public void write(byte[] bytes) {
                failed[0] = true;
                throw new IllegalStateException("line down");
            }
        };
        broken.setEnabled(true);
        // Added first so it is tried before the serial adapter on the next write.
        RACMessageHandler.egressAdapters.addFirst(broken);
        // Lander bytes before this mark belong to earlier tests.
        int mark = PluginRun.fromLander().length;
        // Becoming commander is what starts the downlink.
        commander(true);
        assertTrue(PluginRun.waitFor(() -> failed[0], 3000));
        RACMessageHandler.egressAdapters.remove(broken);
        assertTrue(Files.exists(queued));
        // Once the failing adapter is removed, the downlink goes on and the file is deleted after
        // all of it is sent.
        assertTrue(PluginRun.waitFor(() -> !Files.exists(queued), 8000));
        assertTrue(PluginRun.waitFor(() -> PluginRun.fromLander().length >= mark + content.length, 3000));
        byte[] received = PluginRun.fromLander();
        // The bytes on the line right after the mark are the file content unchanged, in order.
        assertArrayEquals(content, Arrays.copyOfRange(received, mark, mark + content.length));
        assertEquals(1, RacPlugin.queueSize);
    }

    @Test
    void missionStartIsStoredOnceAndReadBack() throws Exception {
        MissionService mission = SpaceSDK.inject(MissionService.class);
        // PluginRun cleared "state" before enable, so the start seen here was stored by this run.
        assertTrue(mission.getMissionElapsedTime() >= 0);
        try (Jedis jedis = PluginRun.redis()) {
            jedis.del("state");
        }
        // With the key gone, the getters report "no start": -1, null and a zero duration.
        assertEquals(-1, mission.getMissionElapsedTime());
        assertNull(mission.getMissionStartTime());
        assertEquals(0, mission.getMissionDuration().getMillis());

        mission.init();
        DateTime start = mission.getMissionStartTime();
        assertNotNull(start);
        Thread.sleep(20);
        // A second init keeps the stored start rather than overwriting it.
        mission.init();
        assertEquals(start, mission.getMissionStartTime());
        // The 20 ms sleep guarantees at least 20 ms of elapsed time.
        assertTrue(mission.getMissionElapsedTime() >= 20);
        assertTrue(mission.getMissionDuration().getMillis() >= 20);
    }
}
