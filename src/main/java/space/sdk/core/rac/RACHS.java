/*
 * Builds a big-endian Strut record holding the last lander state message, a list of serial
 * commands and a list of diagnostic records, followed by a CRC32 checksum. The count fields are
 * set from the list sizes, because the list elements are sized from them through basedOnField.
 */
package space.sdk.core.rac;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import space.sdk.core.entities.strut.ByteOrder;
import space.sdk.core.entities.strut.Strut;
import space.sdk.core.entities.strut.StrutElement;
import space.sdk.core.entities.strut.StrutInterface;
import space.sdk.core.rac.entities.serial.LanderStateMsg;
import space.sdk.core.rac.entities.serial.RacDiagData;
import space.sdk.core.rac.entities.serial.SerialCommand;

@Strut(byteOrder = ByteOrder.BIG)
public class RACHS extends StrutInterface<RACHS> {

    @StrutElement
    public LanderStateMsg landerStateMsg;

    @StrutElement
    public int commandsRecived = 0;

    @StrutElement(listOf = SerialCommand.class, basedOnField = "commandsRecived")
    public List<SerialCommand> commands = new ArrayList<>();


    @StrutElement
    public int diagDataRecived = 0;

    @StrutElement(listOf = RacDiagData.class, basedOnField = "diagDataRecived")
    public List<RacDiagData> diagData = new ArrayList<>();



    @StrutElement
    public long crc32Checksum = 0L;

    public RACHS(LanderStateMsg landerStateMsg, List<SerialCommand> commands, List<RacDiagData> diagData){
        this.landerStateMsg = landerStateMsg;

        // Each count must match its list size, or the serialized list length would disagree with
        // the data.
        this.commandsRecived = commands.size();
        this.commands = commands;

        this.diagDataRecived = diagData.size();
        this.diagData = diagData;

        try {
            this.init();

            // The CRC is taken over the buffer that init produced while crc32Checksum was still 0.
            // buildBuffer then writes the buffer again with the computed value.
            CRC32 crc32 = new CRC32();
            crc32.update(this.getBuffer().array());

            this.crc32Checksum = crc32.getValue();

            this.buildBuffer();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    
}
