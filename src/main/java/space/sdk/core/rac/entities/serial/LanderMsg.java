/*
 * Splits a raw lander message: the first byte is the type and the remaining length-1 bytes are the
 * data, so a two-byte buffer gives one data byte.
 */
package space.sdk.core.rac.entities.serial;

import java.nio.ByteBuffer;

import space.sdk.core.utils.BufferUtil;

public class LanderMsg {
    private byte type;
    private byte[] data;

    public LanderMsg(byte[] buffer) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        type = byteBuffer.get();

        data = BufferUtil.getNextPart(byteBuffer, buffer.length-1);
    }

    public byte getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
