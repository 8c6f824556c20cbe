// Stand-in for the host SDK (space.sdk.core): a task the host runs on the schedule of its @ScheduleTask.
package space.sdk.core.entities.task;

public abstract class NebulaTask implements Runnable {
}
