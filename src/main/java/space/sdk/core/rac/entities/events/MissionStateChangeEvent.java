/*
 * Immutable event carrying the mission state that has just been entered.
 */
package space.sdk.core.rac.entities.events;

import space.sdk.core.entities.events.Event;
import space.sdk.core.rac.entities.mission.MissionState;

public class MissionStateChangeEvent implements Event<MissionStateChangeEvent> {

    private MissionState newState;

    public MissionStateChangeEvent(MissionState newState) {
        this.newState = newState;
    }

    public MissionState getNewState() {
        return newState;
    }
}
