// Stand-in for the host SDK (space.sdk.core): the plain sum of the unsigned bytes.
package space.sdk.core.utils;

public class CheckSum {

    private short sum = 0;

    public CheckSum(byte[] bytes) {
        for (byte b : bytes) {
            sum += Byte.toUnsignedInt(b);
        }
    }

    public short getSum() {
        return sum;
    }
}
