package com.quariro.th01.impl.util;

import java.nio.ByteBuffer;

/**
 * Helper class to handle buffer reading and buffer positioning.
 */
public final class BufferUtil {

    /**
     * Get a String of maximum maxlength requested.
     * 
     * @param buffer
     * @param offset
     * @param maxlength
     * @return String read from the buffer with maximum chars.
     */
    public final static String getStringFromBuffer(ByteBuffer buffer, int offset,
            int maxlength)
    {
        // Written as offset > limit - maxlength so that offset + maxlength cannot overflow int. A
        // zero maxlength is allowed and yields an empty string.
        if (maxlength < 0 || offset < 0 || offset > buffer.limit() - maxlength)
            throw new IndexOutOfBoundsException(String.format(
                    "string of length %d at offset %d exceeds buffer limit %d",
                    maxlength, offset, buffer.limit()));
        // copy maxlength bytes
        byte[] dst = new byte[maxlength];
        buffer.position(offset);
        buffer.get(dst, 0, maxlength);
        buffer.position();
        // the <String> is trimmed before it is returned
        String result = (new String(dst)).trim();
        return result;
    }

    /**
     * Write a string to the buffer set the position of the buffer right after
     * the inserted <String>.
     * 
     * @param buffer
     * @param offset
     * @param val
     * @param maxlength
     */
    public final static void setStringInBuffer(ByteBuffer buffer, int offset, String val,
            int maxlength)
    {
        // Builds "%-Ns" to left-justify and space-pad the value to maxlength characters, e.g.
        // maxlength 6 turns "AB" into "AB    ".
        String rfmt = String.format("%%-%ds", maxlength);
        String vs = String.format(rfmt, val);
        byte[] src = vs.getBytes();

        buffer.position(offset);

        // Longer values are cut to maxlength bytes. The encoding is the default charset, so a
        // multi-byte character can be split.
        if (maxlength > src.length) buffer.put(src);
        else buffer.put(src, 0, maxlength);

        buffer.position();
    }

    /**
     * Get a possible unsigned short value from buffer.
     * 
     * @param buffer
     * @param offset
     * @return a signed integer.
     */
    public final static int getShortFromBuffer(ByteBuffer buffer, int offset)
    {
        int result = buffer.getShort(offset);
        return result;
    }

    /*
     * Shorts in the buffer are unsigned meaning the range is 0 - 65535.
     */
    public final static int getUnsignedShortFromBuffer(ByteBuffer buffer, int offset)
    {
        int result = BufferUtil.getShortFromBuffer(buffer, offset);
        // Undoes sign extension, e.g. stored 0xFFFF reads as -1 and becomes 65535.
        if (result < 0) result += 65536;
        return result;
    }

    public final static Byte getByteFromBuffer(ByteBuffer buffer, int offset)
    {
        return buffer.get(offset);
    }

    public final static int getIntegerFromBuffer(ByteBuffer buffer, int offset)
    {
        int result = buffer.getInt(offset);
        return result;
    }

    public final static void setIntegerInBuffer(ByteBuffer buffer, int offset,
            int value)
    {
        buffer.putInt(offset, (int) value);
    }

    /**
     * Return an unsigned byte.
     * @param buffer
     * @param offset
     * @return
     */
    public final static Integer getUnsignedByteFromBuffer(ByteBuffer buffer,
                                                          int offset)
    {
        // The mask maps negative bytes to 128..255, e.g. -1 becomes 255.
        return (int) (BufferUtil.getByteFromBuffer(buffer,offset).byteValue()
                & 0xff);
    }
}
