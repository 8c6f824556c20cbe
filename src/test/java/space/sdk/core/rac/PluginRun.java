/*
 * Shared harness that every test class starts through its @BeforeAll; start runs its body once per
 * JVM, and later calls return at once. The steps run in a fixed order. The GPIO files, config copy
 * and system properties must exist before SpaceSDK.main enables the plug-in. The Redis "state" key
 * is cleared before enable. The test subscriber is started only after main, because it connects to
 * the host and port of the plug-in's own Redis adapter. Printed text, lander bytes and published
 * packets only ever grow. Tests take a mark (a length or size) before acting and look only past
 * it, polling with waitFor.
 */
package space.sdk.core.rac;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

import space.sdk.core.SpaceSDK;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.service.CommService;

/**
 * Starts the plug-in once per test run, as the host does: a socat pseudo serial pair for the
 * lander's line, GPIO files under target/gpio, a copy of rac.properties, then SpaceSDK.main.
 */
final class PluginRun {

    /**
     * Made absolute so the paths written into the config, the system properties and the socat
     * arguments are the same wherever they are read.
     */
    static final Path TARGET = Path.of("target").toAbsolutePath();
    /**
     * Rewritten on every start from rac.properties; the tests read it back to see what the plug-in
     * saved during enable.
     */
    static final Path CONFIG = TARGET.resolve("test.properties");

    /** What the plug-in printed and what it wrote on the serial line, since the last clear. */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static final ByteArrayOutputStream lander = new ByteArrayOutputStream();
    /**
     * Every message seen on the "commanding" channel by the test subscriber, in arrival order. It
     * is a copy-on-write list because the subscriber thread appends while test threads read it by
     * index.
     */
    static final List<String> published = new CopyOnWriteArrayList<>();

    /**
     * Test side of the pseudo serial pair, used for writing. It is set partway through start, and
     * once it is non-null, every later start call returns without doing anything.
     */
    private static OutputStream landerEnd;

    /**
     * Synchronized so test classes that start at the same time cannot run the setup twice.
     */
    static synchronized void start() throws Exception {
        if (landerEnd != null) {
            return;
        }
        // Initial pin values are written before the plug-in first reads them. TasksTest drives
        // commander status through pin 20 and usbSel through pin 89.
        gpio(20, 1);
        gpio(89, 0);
        gpio(60, 1);
        // The serial-port line is appended after the file's own text. Properties.load keeps the
        // last value for a repeated key, so this path wins over any serial-port already in
        // rac.properties.
        Files.writeString(CONFIG, Files.readString(Path.of("rac.properties"))
                + "serial-port=" + TARGET.resolve("ttyRAC0") + "\n");
        // These properties are set before SpaceSDK.main so the plug-in sees them while it enables.
        System.setProperty("space.sdk.config", CONFIG.toString());
        System.setProperty("space.sdk.gpio", TARGET.resolve("gpio").toString());
        // RXTX only probes the ports listed in this property, so without it the non-standard link
        // name ttyRAC0 would not be offered as a serial port.
        System.setProperty("gnu.io.rxtx.SerialPorts", TARGET.resolve("ttyRAC0").toString());

        // socat links two pseudo terminals: the plug-in opens ttyRAC0 and the test plays the
        // lander on ttyRAC1. raw and echo=0 pass bytes through unchanged and keep written bytes
        // from being echoed back into the lander buffer.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + TARGET.resolve("ttyRAC0"),
                "pty,raw,echo=0,link=" + TARGET.resolve("ttyRAC1")).inheritIO().start();
        // Nothing else stops socat, so it is killed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        // Waits up to 5 s for the second link to appear before it is opened below.
        waitFor(() -> Files.exists(TARGET.resolve("ttyRAC1")), 5000);

        PrintStream console = System.out;
        // Tees System.out: each byte goes to the real console and into out. Writes lock on out, as
        // printed() does, so a snapshot never sees a half-written byte sequence.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (out) {
                    out.write(b);
                }
            }
        }, true));

        // The same pty end is opened twice, once for reading the plug-in's output and once for
        // writing lander input.
        InputStream landerIn = new FileInputStream(TARGET.resolve("ttyRAC1").toFile());
        landerEnd = new FileOutputStream(TARGET.resolve("ttyRAC1").toFile());
        daemon(() -> {
            byte[] chunk = new byte[4096];
            // Appends each chunk as it arrives. The loop ends when read returns -1 at end of
            // stream.
            for (int n; (n = landerIn.read(chunk)) > 0; ) {
                synchronized (lander) {
                    lander.write(chunk, 0, n);
                }
            }
            return null;
        });

        // no mission start before enable, so the one that is read back is stored by this run
        Properties config = new Properties();
        try (Reader in = Files.newBufferedReader(CONFIG)) {
            config.load(in);
        }
        try (Jedis sentinel = new Jedis(HostAndPort.from(config.getProperty("redis_ips")));
             Jedis master = new Jedis(HostAndPort.from(String.join(":", sentinel.sentinelGetMasterAddrByName("mymaster"))))) {
            master.del("state");
        }
        // Enables the plug-in and schedules its tasks, then returns, leaving the scheduled tasks
        // running on the SDK's threads.
        SpaceSDK.main(new String[]{RacPlugin.class.getName()});

        RedisAdapter redis = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
        daemon(() -> {
            // Uses the same host and port as the plug-in's adapter. A timeout of 0 means no socket
            // timeout, so the blocking subscribe does not time out while the channel is quiet.
            try (Jedis jedis = new Jedis(redis.currentHostName, redis.currentPort, 0)) {
                // Naming the client "test" keeps it out of
                // RedisCommandsTest.dropSubscriptionAndPing, which kills only subscribers with an
                // empty name.
                jedis.clientSetname("test");
                jedis.subscribe(new JedisPubSub() {
                    @Override
                    public void onMessage(String channel, String message) {
                        published.add(message);
                    }
                }, "commanding");
            }
            return null;
        });
        // Two subscribers means both this one and the plug-in's are on the channel, so no later
        // publish is missed. The result of waitFor is not checked here.
        waitFor(() -> {
            try (Jedis jedis = redis()) {
                return jedis.pubsubNumSub("commanding").get("commanding") >= 2;
            }
        }, 5000);
    }

    /** A connection from the plug-in's own pool. */
    static Jedis redis() {
        // The caller must close the connection, as every caller does with try-with-resources, so
        // it goes back to the pool.
        return SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class).getJedisInstance();
    }

    /**
     * Writes "<value>\n" to target/gpio/gpio<pin>/value, a sysfs-like layout under the directory
     * given to the plug-in by space.sdk.gpio. For example, gpio(20, 1) writes "1\n" to
     * target/gpio/gpio20/value.
     */
    static void gpio(int pin, int value) throws IOException {
        Path dir = TARGET.resolve("gpio/gpio" + pin);
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("value"), value + "\n");
    }

    static void toLander(byte[] bytes) throws IOException {
        // Flushed at once so the bytes reach the pty before the caller starts waiting.
        landerEnd.write(bytes);
        landerEnd.flush();
    }

    /** Writes the bytes as a line may deliver them: in two chunks, a pause between them. */
    static void toLanderSplit(byte[] bytes, int at) throws Exception {
        // For example, with at = 6 bytes 0 to 5 go first and the rest follow after 200 ms. The
        // reader then most likely gets two reads and must join them into one message.
        toLander(Arrays.copyOf(bytes, at));
        Thread.sleep(200);
        toLander(Arrays.copyOfRange(bytes, at, bytes.length));
    }

    static String lastError() {
        // String.trim drops every char up to U+0020, so NUL padding at the end of the buffer is
        // removed as well as spaces.
        return new String(RacPlugin.lastError, StandardCharsets.UTF_8).trim();
    }

    /** The CRC32 of the bytes taken with their trailing 8-byte CRC field at 0. */
    static long crcOf(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(Arrays.copyOf(bytes, bytes.length - 8));
        crc.update(new byte[8]);
        return crc.getValue();
    }

    static String printed() {
        synchronized (out) {
            // Takes the snapshot under the lock the tee writes hold.
            return out.toString();
        }
    }

    static byte[] fromLander() {
        synchronized (lander) {
            // Takes a copy under the lock the reader thread holds while appending.
            return lander.toByteArray();
        }
    }

    /** The first packet published after index from that contains the text, or null after millis. */
    static String awaitPublished(int from, String text, long millis) throws InterruptedException {
        String[] found = new String[1];
        waitFor(() -> {
            for (int i = from; i < published.size() && found[0] == null; i++) {
                found[0] = published.get(i).contains(text) ? published.get(i) : null;
            }
            return found[0] != null;
        }, millis);
        return found[0];
    }

    /**
     * Polls every 50 ms and returns true as soon as the condition holds. The condition is checked
     * at least once, so millis = 0 still gives one check. It returns false only after a failed
     * check past the deadline.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * Unlike Runnable, Body lets a lambda throw checked exceptions, such as IOException from read.
     * Each body therefore ends with "return null".
     */
    private interface Body {
        Void run() throws Exception;
    }

    /**
     * A daemon thread does not keep the JVM alive. An exception is printed and ends only that
     * thread, not the test.
     */
    private static void daemon(Body body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
