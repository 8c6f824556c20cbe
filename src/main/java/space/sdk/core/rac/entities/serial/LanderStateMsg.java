package space.sdk.core.rac.entities.serial;

import space.sdk.core.entities.strut.ByteOrder;
import space.sdk.core.entities.strut.Strut;
import space.sdk.core.entities.strut.StrutElement;
import space.sdk.core.entities.strut.StrutInterface;

/*
* Strut structure of the state message from the lander cpu
* */

@Strut(byteOrder = ByteOrder.BIG)
public class LanderStateMsg extends StrutInterface<LanderStateMsg> {
    @StrutElement
    public byte type = 0x00;
    @StrutElement
    public byte type_b = 0x00;
    /**
     * Three length-prefixed parameters follow. Each length matches its field: 4 for the int time,
     * 1 for mode and 1 for hp.
     */
    @StrutElement
    public byte paramCount = 3;
    @StrutElement
    public byte timeLen = 4;
    @StrutElement
    public int timeInSec = 0;
    @StrutElement
    public byte modeLen = 1;
    @StrutElement
    public byte mode = 0;
    @StrutElement
    public byte hpLen = 1;
    @StrutElement
    public byte hp = 0;
    @StrutElement
    public int checksum = 0;

    public LanderStateMsg() {
    }

    /**
     * type is cut to its low byte, so 0x1FF becomes -1.
     */
    public LanderStateMsg(short type, int timeInSec, byte mode, byte hp) throws Exception {
        this.type = (byte) type;
        this.timeInSec = timeInSec;
        this.mode = mode;
        this.hp = hp;

        init();
        // The checksum is the sum of the unsigned bytes from getArray(), read while checksum is
        // still 0, as RACMessageHandler checks it. Each 0xFF byte adds 255.
        for (byte b : getArray()) {
            checksum += Byte.toUnsignedInt(b);
        }

        // The buffer is rebuilt so that it carries the computed checksum.
        buildBuffer();
    }
}
