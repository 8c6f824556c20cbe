/*
 * Every 5 seconds it takes a snapshot of message counters, power mode, mission phase, queue size
 * and the last error into a RacDiagData record. The record is appended to HealthService.dataLog,
 * and the error is reset to NO_MSG. Once at least 60 seconds have passed since the last emission,
 * the lander state and both logs are packed into a RacDiagFile. That file is written and closed
 * through RacDataService under a timestamped name, and then both logs are cleared.
 */
package space.sdk.core.rac.tasks;

import java.util.concurrent.TimeUnit;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.rac.RACMessageHandler;
import space.sdk.core.rac.RacError;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.entities.data.RacDataService;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.mission.MissionService;
import space.sdk.core.rac.entities.serial.RacDiagData;
import space.sdk.core.rac.entities.serial.RacDiagFile;

@ScheduleTask(name = "data-store", delay = 5000, period = 5000)
public class DataStoreTask extends NebulaTask {

  public static long lastEmitted = 0;

  @Override
  public void run() {
    RacDiagData dd = new RacDiagData();
    dd.acks = RACMessageHandler.acks;
    dd.nacks = RACMessageHandler.naks;
    dd.commandsRecived = RACMessageHandler.commandsRecived;
    dd.highPowerMode = (byte) (MissionService.powerHourMode ? 1 : 0);
    dd.missionPhase = MissionService.state.getBinary();
    dd.queueSize = RacPlugin.queueSize;
    dd.time = System.currentTimeMillis();
    // The error is captured here before the reset below, so each record carries what was set since
    // the previous tick.
    dd.msg = RacPlugin.lastError;
    dd.pings = RACMessageHandler.pings;

    try {
      // If init fails, the record is still added to the log.
      dd.init();
    } catch (Exception e) {
      e.printStackTrace();
    }

    HealthService healthService = SpaceSDK.inject(HealthService.class);

    healthService.dataLog.add(dd);
    RacPlugin.setLastError(RacError.NO_MSG);

    // toSeconds truncates, so 59,999 ms counts as 59 and the file waits for the next tick; with
    // the 5 s period, files go out about every 60 to 65 s.
    if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastEmitted) >= 60
            && (healthService.dataLog.size() > 0 || healthService.commandLog.size() > 0)) {

      String fname = "rac_diag_" + System.currentTimeMillis();

      RacDataService ds = SpaceSDK.inject(RacDataService.class);

      RacDiagFile rf = new RacDiagFile(RacPlugin.lastLanderStateMsg, healthService.commandLog, healthService.dataLog);
      try {
        // If building fails, whatever getArray returns is still written.
        rf.buildBuffer();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }

      byte[] payload = rf.getArray();

      ds.writeData(fname, payload);

      System.out.println("HS file written: " + fname);

      ds.close(fname);

      // The timestamp is only reset and the logs only cleared after the write and close, so an
      // exception there keeps the data for the next attempt.
      lastEmitted = System.currentTimeMillis();
      healthService.dataLog.clear();
      healthService.commandLog.clear();
    }
  }
}
