/*
 * Reads and writes space-padded text and 8-, 16- and 32-bit integers at given offsets in a
 * ByteBuffer, in the buffer's byte order. The string methods move the buffer's position, while the
 * number methods use absolute offsets and leave the position unchanged.
 */
package com.quariro.th01.impl.util;

import java.nio.ByteBuffer;

public final class BufferUtil {
	
	public static final String getStringFromBuffer(ByteBuffer buffer, int offset, int length){	
		
		byte[] bytes = new byte[length];
		// Setting the position makes the relative get read length bytes from offset; the position
		// ends at offset + length, and too few remaining bytes throw BufferUnderflowException.
		buffer.position(offset);
		buffer.get(bytes, 0, length);
		return new String(bytes).trim();
		
	}
	
	public static final void setStringInBuffer(ByteBuffer buffer, int offset, String val, int maxlength){
		if(maxlength > 0){
			// Pads on the right with spaces to maxlength characters, so "AB" with maxlength 4
			// writes "AB  ", while "ABCDEF" is cut to "ABCD" by the put below.
			String justifiedString = String.format("%-" + maxlength + "s", val);
			byte[] buff = justifiedString.getBytes();
			buffer.position(offset);
			if(maxlength > buff.length){
				buffer.put(buff);
			}else{
				buffer.put(buff, 0, maxlength);
			}
		}
	}
	
	public static final int getShortFromBuffer(ByteBuffer buffer, int offset){
		
		return buffer.getShort(offset);

	}
	
	public static final int getUnsignedShortFromBuffer(ByteBuffer buffer, int offset){
		
		int s = getShortFromBuffer(buffer, offset);
		// A negative short maps into 0..65535; for example, -1 becomes 65535.
		if (s < 0) {
            s += 65536;
        }
		return s;
	}
	
	public static final Byte getByteFromBuffer(ByteBuffer buffer, int offset){
		
		return buffer.get(offset);
		
	}
	
	public static final int readInteger2Bytes(ByteBuffer buffer, int offset) {
        final short shortValue = buffer.getShort(offset);
        return shortValue >= 0 ? shortValue : 0x10000 + shortValue;
    }

    public static final int readInteger4Bytes(ByteBuffer buffer, int offset) {
        return buffer.getInt(offset);
    }

    public static final void writeInteger2Bytes(ByteBuffer buffer, int offset, int value) {
        buffer.putShort(offset, (short) value);
    }

    public static final void writeInteger4Bytes(ByteBuffer buffer, int offset, int value) {
        buffer.putInt(offset, value);
    }

	public static final Integer getUnsignedByteFromBuffer(ByteBuffer buffer, int offset) {
		return getByteFromBuffer(buffer, offset) & 0xff;
	}
}
