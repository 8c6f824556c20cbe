/*
 * Tracks mission timing and mode: the start time lives in the Redis hash "state" under
 * "mission_start" as epoch milliseconds, while the mission state and power-hour flag are static
 * fields kept in memory. Only init writes the start time, so until it runs the time getters return
 * their empty-case values.
 */
package space.sdk.core.rac.entities.mission;

import com.google.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import redis.clients.jedis.Jedis;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.events.EventInterface;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.service.CommService;
import space.sdk.core.service.LogServiceOld;
import space.sdk.core.service.Service;

public class MissionService implements Service<MissionService>, EventInterface {

	/**
	 * Static, so every MissionService instance reads and writes the same value; it is not stored
	 * in Redis and starts as Flight on each launch.
	 */
	public static MissionState state = MissionState.Flight;
	public static boolean powerHourMode = false;

	@Inject
	private LogServiceOld logService;

	@Override
	public String getName() {
		return "MissionService";
	}

	@Override
	public void init() {
		RedisAdapter redis = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
		try(Jedis jedis = redis.getJedisInstance()) {
			// Written only when absent, so a restart keeps the first recorded start instead of
			// resetting the clock.
			if (!jedis.hexists("state", "mission_start")) {
				jedis.hset("state", "mission_start", String.valueOf(System.currentTimeMillis()));
			}
		}
	}

	public long getMissionElapsedTime() {
		RedisAdapter redis = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
		try(Jedis jedis = redis.getJedisInstance()) {
			// With no stored start, -1 is returned instead of an elapsed time.
			if (!jedis.hexists("state", "mission_start")) {
				return -1;
			}

			// Example: a stored start of 1000 and a current time of 61000 give 60000 ms.
			return System.currentTimeMillis() - Long.parseLong(jedis.hget("state", "mission_start"));
		}
	}

	public DateTime getMissionStartTime() {
		RedisAdapter redis = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
		try(Jedis jedis = redis.getJedisInstance()) {
			if (!jedis.hexists("state", "mission_start")) {
				return null;
			}
			return new DateTime(Long.parseLong(jedis.hget("state", "mission_start")));
		}
	}

	public Duration getMissionDuration() {
		DateTime dateTime = getMissionStartTime();
		if (dateTime == null) {
			// With no start time the duration is zero rather than null.
			return new Duration(0, 0);
		}
		DateTime now = new DateTime();
		return new Duration(dateTime, now);
	}

	@Override
	public void register(MissionService obj) {

	}

	public LogServiceOld getLogger() {
		return SpaceSDK.inject(LogServiceOld.class);
	}

	public MissionState getState() {
		return state;
	}

	public boolean isPowerHourMode() {
		return powerHourMode;
	}

	public void setState(MissionState state) {
		MissionService.state = state;
	}

	public void setPowerHourMode(boolean powerHourMode) {
		MissionService.powerHourMode = powerHourMode;
	}
}
