/*
 * Immutable event reporting whether high power mode is now on.
 */
package space.sdk.core.rac.entities.events;

import space.sdk.core.entities.events.Event;

public class PowerLevelChangeEvent implements Event<PowerLevelChangeEvent> {

    private boolean highPowerMode;

    public PowerLevelChangeEvent(boolean highPowerMode) {
        this.highPowerMode = highPowerMode;
    }

    public boolean isHighPowerMode() {
        return highPowerMode;
    }

}
