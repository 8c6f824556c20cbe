/*
 * Builds a fixed-size command frame as a big-endian strut closed by a checksum computed over the
 * frame. The full constructor fills in the checksum, while the no-argument constructor leaves all
 * fields zero.
 */
package space.sdk.core.rac.entities.serial;

import space.sdk.core.entities.strut.ByteOrder;
import space.sdk.core.entities.strut.Strut;
import space.sdk.core.entities.strut.StrutElement;
import space.sdk.core.entities.strut.StrutInterface;
import space.sdk.core.utils.CheckSum;

/*
* Strut for command messages
* */


@Strut(byteOrder = ByteOrder.BIG)
public class SerialCommand extends StrutInterface<SerialCommand> {
    @StrutElement
    public byte type = 0x00;
    @StrutElement
    public byte commandCount = 0x00;
    @StrutElement
    public byte commandId = 0x00;
    @StrutElement
    public byte argumentCount = 0x00;
    @StrutElement
    public short commandReply = 0x0000;
    @StrutElement
    public short checksum = 0x0000;

    public SerialCommand(byte type, byte commandCount, byte commandId, int... args) {
        this.type = type;

        this.commandCount = commandCount;
        this.commandId = commandId;
        // Only the number of args is stored, cast to byte, so 256 arguments give 0.
        this.argumentCount = (byte) args.length;

        //Calculate the checksum
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The sum covers the buffer built by init while checksum is still 0; buildBuffer then
        // writes the frame again with the sum in place.
        CheckSum checkSum = new CheckSum(getBuffer().array());

        this.checksum = checkSum.getSum();

        try {
            buildBuffer();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public SerialCommand() {
    }
}
