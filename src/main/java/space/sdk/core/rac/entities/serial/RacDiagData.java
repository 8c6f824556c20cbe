/*
 * Diagnostic record laid out as a big-endian strut, holding counters, mode bytes, a time value, 14
 * sensor floats and a 64-byte message.
 */
package space.sdk.core.rac.entities.serial;

import org.apache.commons.lang3.RandomUtils;

import space.sdk.core.entities.strut.ByteOrder;
import space.sdk.core.entities.strut.Strut;
import space.sdk.core.entities.strut.StrutElement;
import space.sdk.core.entities.strut.StrutInterface;

/*
* Strut structure of the serial diag data
* */

@Strut(byteOrder = ByteOrder.BIG)
public class RacDiagData extends StrutInterface<RacDiagData> {
    @StrutElement
    public short start = 0x5555;
    @StrutElement
    public int commandsRecived = 0;
    @StrutElement
    public int acks = 0;
    @StrutElement
    public int nacks = 0;
    @StrutElement
    public int queueSize = 0;
    @StrutElement
    public byte highPowerMode = 0;
    @StrutElement
    public byte missionPhase = 0;
    @StrutElement
    public long time = 0;
    @StrutElement
    public int pings = 0;
    /**
     * The size attributes match the array lengths allocated here: 14 floats and 64 bytes.
     */
    @StrutElement(size = 14)
    public float[] sensors = new float[14];
    @StrutElement(size = 64)
    public byte[] msg = new byte[64];

    public RacDiagData() {
        // Fill sensors with random readings in the 12-bit range
        for (int i = 0; i < sensors.length; i++) {
            // nextFloat(0, 4095) yields values from 0 up to but excluding 4095, so each new
            // instance starts with fresh readings rather than zeros.
            sensors[i] = RandomUtils.nextFloat(0, 4095);
        }
    }
}
