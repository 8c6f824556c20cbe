/*
 * Every 3 seconds, on the commander only, it sends a heartbeat. The heartbeat is JSON holding the
 * last command, the received-command count, the current time and the last reply. It is wrapped in
 * a CommandPacket with cmd "hb" and this unit's apid as sender, and written through the
 * RedisAdapter held by CommService.
 */
package space.sdk.core.rac.tasks;

import com.google.gson.JsonObject;

import java.util.UUID;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.rac.RACEventListener;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.service.CommService;

@ScheduleTask(name = "emit-hs", delay = 3000, period = 3000)
public class EmitHSTask extends NebulaTask {

  @Override
  public void run() {

    if (!RacPlugin.isCommander) {
      return;
    }

    JsonObject hs = new JsonObject();
    hs.addProperty("cmd", RACEventListener.lastCommand);
    // Receivers must read the count under this exact key, "cmdcound".
    hs.addProperty("cmdcound", RACEventListener.cmdRecived);
    hs.addProperty("time", System.currentTimeMillis());
    hs.addProperty("reply", RACEventListener.lastReply);

    CommandPacket pkt = new CommandPacket();
    pkt.to = null;
    pkt.from = SpaceSDK.getApid();
    pkt.cmd = "hb";
    pkt.data = hs;
    // A fresh random id is used per heartbeat, so no two packets share one.
    pkt.id = UUID.randomUUID().toString();

    SpaceSDK.getInstance().getInjector().getInstance(CommService.class).getAdapterOfType(RedisAdapter.class).write(pkt.decode());
  }
}
