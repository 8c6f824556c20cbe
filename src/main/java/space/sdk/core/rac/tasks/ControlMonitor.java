/*
 * Polls three GPIO inputs every second and compares them with the values cached in static fields
 * of RacPlugin, acting only when one of them differs. On a change it normally fires an
 * IoStateChangeEvent with the new readings and then caches all three. When forceCommander is set,
 * the commander role is read from the "commander" config value instead, and no event is fired.
 */
package space.sdk.core.rac.tasks;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.entities.events.IoStateChangeEvent;
import space.sdk.core.service.ConfigService;
import space.sdk.core.utils.GPIOUtil;

@ScheduleTask(name = "control-monitor", delay = 1000, period = 1000)
public class ControlMonitor extends NebulaTask {

  @Override
  public void run() {
    // GPIO lines: 20 = commander, 89 = USB select, 60 = board
    boolean isCommander = GPIOUtil.gpioIntValue(20) == 1;
    int usbSel = GPIOUtil.gpioIntValue(89);
    int board = GPIOUtil.gpioIntValue(60);

    // The comparison is made against the cached state, so nothing happens while the readings stay
    // the same.
    if (isCommander != RacPlugin.isCommander || usbSel != RacPlugin.usbSel || board != RacPlugin.board) {
      if (RacPlugin.forceCommander) {
        // In forced mode the cached flag follows the config, not GPIO 20, so while the two
        // disagree this branch runs again and re-reads the config on every tick.
        RacPlugin.isCommander = SpaceSDK.inject(ConfigService.class).getValue("commander").equalsIgnoreCase("1");
      } else {
        // The event is built from the new readings while RacPlugin still holds the previous ones.
        new IoStateChangeEvent(isCommander, usbSel, board).call();
        RacPlugin.isCommander = isCommander;
      }
      // These two are cached in both branches, so unchanged readings do not trigger the block
      // again.
      RacPlugin.usbSel = usbSel;
      RacPlugin.board = board;
    }
  }
}
