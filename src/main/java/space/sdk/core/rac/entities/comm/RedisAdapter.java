/*
 * Links the command bus to Redis. connect finds the current master through Redis Sentinel, opens a
 * connection pool to it and starts a dedicated "redis-sub" thread. That thread subscribes to the
 * command channel, turns each message into a CommandPacket and passes it to the comm service.
 * write publishes on the same channel through the pool, and reboot runs disconnect then connect.
 * connect must run before write or getJedisInstance, which use the pool it creates.
 */
package space.sdk.core.rac.entities.comm;

import com.google.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.JedisSentinelPool;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.entities.watchdog.Watchdog;
import space.sdk.core.entities.watchdog.WatchdogInterface;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.service.CommService;
import space.sdk.core.service.ConfigService;
import space.sdk.core.service.LogServiceOld;
import space.sdk.core.service.ThreadService;

@Singleton
@Watchdog
public class RedisAdapter extends CommAdapter implements WatchdogInterface {
	/**
	 * Only used inside connect to learn the master address; it is destroyed straight away and set
	 * to null by disconnect.
	 */
	private JedisSentinelPool sentinelPool;
	private JedisPool        pool;

	/**
	 * Replaced in connect by a comma-separated list of host:port sentinel addresses.
	 */
	private String  ip          = "127.0.0.1";
	private int     port        = 6379;
	private String  auth        = "";
	private boolean autoload    = true;
	/**
	 * The same channel is used for subscribing to incoming commands and for publishing outgoing
	 * ones.
	 */
	private String  commandChannel = "commanding";

	/**
	 * Master address reported by the sentinels at the last connect; both the pool and the
	 * subscriber connect here directly.
	 */
	public String currentHostName;
	public int    currentPort;

	private final LogServiceOld ls
			=
			SpaceSDK
					.getInstance().getInjector().getInstance(LogServiceOld.class);

	public void connect() {
		ConfigService configService
				=
				SpaceSDK
						.getInstance().getInjector().getInstance(ConfigService.class);

		ip = configService.getValue(
				"redis_ips", "192.168.210.150:26379,192.168.210.151:26379");
		port = Integer.parseInt(configService.getValue("redis_port", "6379"));
		auth = configService.getValue("redis_pass", "");

		autoload
				=
				Boolean.parseBoolean(configService.getValue("redis_autoload", "true"));

		if (autoload) {
			System.out.println(ls.info("Starting up the REDIS Comm Adapter..."));

			// A set drops repeated addresses; "a:1,b:2,a:1" yields two sentinels.
			final Set<String> ips = new HashSet<>();
			for (String ip : this.ip.split(",")) {
				ips.add(ip);
			}

			JedisPoolConfig config = new JedisPoolConfig();

			// With total, max idle and min idle all at 10, the pool holds at most ten connections
			// and tries to keep ten idle.
			config.setMaxTotal(10);
			config.setMaxIdle(10);
			config.setMinIdle(10);

			try {
				// "mymaster" is the master name the sentinels must be monitoring.
				sentinelPool = new JedisSentinelPool("mymaster", ips, config);

				currentHostName = sentinelPool.getCurrentHostMaster().getHost();
				currentPort = sentinelPool.getCurrentHostMaster().getPort();

				// Once the sentinel pool is torn down, a later failover is not followed until
				// reboot calls connect again.
				sentinelPool.destroy();
				sentinelPool.close();
			} catch (Exception e) {
				// On failure, the host fields keep their earlier values (null on the first
				// connect), and the pool below is still built from them.
				ls.fatal(ExceptionUtils.getStackTrace(e));
				e.printStackTrace();
			}

			SpaceSDK.inject(LogServiceOld.class).getLogger().debug("REDIS NODE: " +
																currentHostName);

			setEnabled(true);

			// The 1000 is the connection and socket timeout in milliseconds.
			pool = new JedisPool(config, currentHostName, currentPort, 1000);

			SpaceSDK.getInstance().getInjector()
					.getInstance(ThreadService.class).runDedicatedThread("redis-sub", () -> {

				// subscribe blocks until the subscription ends; a normal return loops back to
				// re-subscribe, and only an exception ends this thread.
				while (true) {
					try {
						// Connect to the server
						try (Jedis jedis = new Jedis(currentHostName, currentPort, 0)) {
							System.out
									.println(ls.info("Redis is connected and listening on channel " +
													 commandChannel +
													 " for messages"));

							jedis.subscribe(new JedisPubSub() {
								@Override
								public void onMessage(final String channel, final String message) {
									// handle message

									final CommandPacket commandPacket = new CommandPacket();
									commandPacket.encode(message);

									SpaceSDK.getInstance()
											.getInjector().getInstance(CommService.class)
											.handle(commandPacket);
								}
							}, commandChannel);
						}

					} catch (Exception e) {
						// reboot runs disconnect and connect from inside this thread; if autoload
						// is false it does nothing and this thread still exits.
						reboot();
						e.printStackTrace();
						// reboot has started a new subscriber thread in place of this one
						return;
					}

					SpaceSDK.inject(LogServiceOld.class).getLogger()
							.warning("Issue with REDIS sub thread... setting back up...");

				}
			});
		}
	}

	/**
	 * Leaves pool set but closed, which isAlive then reports as not alive.
	 */
	public void disconnect() {
		if (SpaceSDK.getInstance().getInjector()
				.getInstance(ThreadService.class).isRunning("redis-sub")) {
			SpaceSDK.getInstance().getInjector()
					.getInstance(ThreadService.class).killThread("redis-sub");
		}

		if (pool != null) {
			pool.close();
		}
		sentinelPool = null;
	}

	public void read() {

	}

	/**
	 * Encodes as UTF-8 and delegates to the byte overload.
	 */
	public void write(final String msg) {
		write(msg.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void write(final byte[] message) {
		System.out.println("Routing message via REDIS...");

		// Each publish borrows a pooled connection that try-with-resources returns; new String
		// decodes the bytes with the platform default charset.
		try (Jedis jedis = pool.getResource()) {
			// Publish the message
			jedis.publish(commandChannel, new String(message));
		}
	}

	/**
	 * Watchdog liveness check: false before the first connect and after disconnect closes the
	 * pool.
	 */
	public boolean isAlive() {
		return pool != null && !pool.isClosed();
	}

	/**
	 * autoload is the value read by the last connect; when false, nothing is restarted.
	 */
	public void reboot() {
		if (autoload) {
			disconnect();
			connect();
		}
	}

	public JedisPool getPool() {
		return pool;
	}

	/**
	 * The caller must close the returned connection to return it to the pool.
	 */
	public Jedis getJedisInstance() {
		return pool.getResource();
	}

	public JedisSentinelPool getSentinelPool() {
		return sentinelPool;
	}
}
