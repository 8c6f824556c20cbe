/*
 * Bundles a lander state message, a list of serial commands and a list of diagnostic records into
 * one big-endian strut, with each list preceded by its count and the whole closed by a CRC-32. The
 * full constructor fills in the counts and the checksum, while the no-argument constructor leaves
 * every field at its default.
 */
package space.sdk.core.rac.entities.serial;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import space.sdk.core.entities.strut.ByteOrder;
import space.sdk.core.entities.strut.Strut;
import space.sdk.core.entities.strut.StrutElement;
import space.sdk.core.entities.strut.StrutInterface;

/*
* This is the structure of a RacDiagFile
* */

@Strut(byteOrder = ByteOrder.BIG)
public class RacDiagFile extends StrutInterface<RacDiagFile> {
    @StrutElement
    public LanderStateMsg landerStateMsg = new LanderStateMsg();
    @StrutElement
    public int commandCount = 0;
    /**
     * basedOnField ties this list to commandCount, which is why the constructor keeps the two in
     * step.
     */
    @StrutElement(basedOnField = "commandCount", listOf = SerialCommand.class)
    public List<SerialCommand> commands = new ArrayList<>();
    @StrutElement
    public int diagCount = 0;
    @StrutElement(basedOnField = "diagCount", listOf = RacDiagData.class)
    public List<RacDiagData> diagData = new ArrayList<>();
    @StrutElement
    public long crc32 = 0;


    public RacDiagFile(LanderStateMsg landerStateMsg, List<SerialCommand> commands, List<RacDiagData> diagData) {
        this.landerStateMsg = landerStateMsg;
        if (this.landerStateMsg == null) {
            this.landerStateMsg = new LanderStateMsg();
        }

        // The lists are kept as given, not copied; empty lists give counts of 0.
        this.commands = commands;
        this.commandCount = commands.size();
        this.diagData = diagData;
        this.diagCount = diagData.size();

        //Generate CRC to validate structure
        try {
            init();

            // The CRC covers getArray() while crc32 is still 0, and buildBuffer then writes the
            // result. If any step throws, the trace is printed and crc32 may stay 0.
            CRC32 crc32 = new CRC32();
            crc32.update(getArray());
            this.crc32 = crc32.getValue();
            buildBuffer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RacDiagFile() {
    }

}
