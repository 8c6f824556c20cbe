/*
 * Lists the mission phases, each paired with a one-byte code from 0x0 to 0x6 for binary transfer;
 * fromByte maps a code back to its phase.
 */
package space.sdk.core.rac.entities.mission;

public enum MissionState {

    /**
     * Mission state
     */
    Flight((byte) 0x0),
    FlightSafe((byte) 0x1),
    DescentCritical((byte) 0x2),
    Surface((byte) 0x3),
    SurfaceSafe((byte) 0x4),
    SurfaceExtended((byte) 0x5),
    SurfaceNight((byte) 0x6),

    ;

    private byte binary = 0x0;

    MissionState(byte binary) {
        this.binary = binary;
    }

    public byte getBinary() {
        return binary;
    }

    /**
     * Scans the constants in order; a code with no phase, such as 0x7, returns null.
     */
    public static MissionState fromByte(byte b) {
        for (MissionState s : MissionState.values()) {
            if (s.getBinary() == b) {
                return s;
            }
        }

        return null;
    }
}
