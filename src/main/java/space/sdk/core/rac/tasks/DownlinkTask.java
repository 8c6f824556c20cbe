/*
 * Once per second, on the commander only, it asks RacDataService to downlink one chunk. It skips
 * the tick while a previous run is in progress or too little time has passed.
 */
package space.sdk.core.rac.tasks;

import java.util.concurrent.TimeUnit;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.entities.data.RacDataService;

@ScheduleTask(name = "lander-downlink", delay = 1000, period = 1000)
public class DownlinkTask extends NebulaTask {

  private static boolean isRunning = false;
  public static long lastSent = 0;

  @Override
  public void run() {
    // toSeconds truncates, so 5,999 ms still counts as 5 and returns; a send needs at least 6 s
    // since the last one.
    if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastSent) <= 5
            || isRunning || !RacPlugin.isCommander) {
      return;
    }

    isRunning = true;

    try {
      RacDataService service = SpaceSDK.inject(RacDataService.class);
      service.downlinkChunk();
      // lastSent moves only after a successful chunk, so a failure is retried on the next tick;
      // finally still clears isRunning.
      lastSent = System.currentTimeMillis();
    } finally {
      isRunning = false;
    }
  }
}
