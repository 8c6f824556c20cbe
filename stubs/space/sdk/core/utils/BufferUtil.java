// Stand-in for the host SDK (space.sdk.core): buffer helpers.
package space.sdk.core.utils;

import java.nio.ByteBuffer;

public class BufferUtil {

    /** The next length bytes of the buffer. */
    public static byte[] getNextPart(ByteBuffer buffer, int length) {
        byte[] part = new byte[length];
        buffer.get(part);
        return part;
    }
}
