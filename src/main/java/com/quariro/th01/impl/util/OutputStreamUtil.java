/*
 * Writes values to an OutputStream in the layout that the InputStreamUtil readers parse:
 * big-endian integers, single bytes, length-prefixed strings, mantissa/exponent numbers and
 * counted lists of records. Composite writers call the primitive ones in a fixed field order, so
 * reordering the calls changes the format.
 */
package com.quariro.th01.impl.util;

import com.quariro.th01.impl.BinRecord;
import com.quariro.th01.impl.BinType;
import com.quariro.th01.impl.StrucUBL;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OutputStreamUtil {

    private OutputStreamUtil() {

    }

    public static final void writeExactString(OutputStream outputStream, String value, int size) throws IOException {

	    // Pads with spaces to size characters, then writes exactly the first size bytes, so a
	    // longer value is cut; for example, "ABCDE" with size 3 writes "ABC".
	    String padded = StringUtils.rightPad(value, size);
	    outputStream.write(padded.getBytes(), 0, size);

    }

    public static final void writeInteger2Bytes(OutputStream outputStream, int value) throws IOException {

	    // The cast keeps the low 16 bits in big-endian order, so 65535 and -1 both give 0xFF 0xFF.
	    ByteBuffer byteBuffer = ByteBuffer.allocate(2).putShort((short) value);
	    byte[] buff = byteBuffer.array();
	    outputStream.write(buff);

    }

    public static final void writeInteger4Bytes(OutputStream outputStream, long value) throws IOException {
	    // Only the low 32 bits of the long are written.
	    ByteBuffer byteBuffer = ByteBuffer.allocate(4).putInt((int) value);
	    byte[] buff = byteBuffer.array();
	    outputStream.write(buff);
    }

    public static final void writeByte(OutputStream outputStream, byte value) throws IOException {
	    outputStream.write(value);
    }

    public static final void writeCharacter(OutputStream outputStream, char value) throws IOException{
    	// OutputStream.write keeps only the low 8 bits, so characters above 255 lose their high
    	// bits.
    	outputStream.write(value);
    }

    public static final void writeStrucC(OutputStream outputStream, String val) throws IOException {
	    // The length is the count of encoded bytes, read back unsigned, so it holds up to 255.
	    byte[] bytes = val.getBytes();
	    writeByte(outputStream, (byte) bytes.length);
	    outputStream.write(bytes);
    }

    public static final void writeStrucN(OutputStream outputStream, Double val) throws IOException {
	    // DoubleUtil rounds to 9 significant digits, which fit the 4-byte mantissa; for example,
	    // 1200.0 gives mantissa 12 and exponent 2, and 12.5 gives 125 and -1, which readStrucN
	    // turns back into 125 × 10^-1.
	    long mantissa = DoubleUtil.mantissa(val);
	    int exponent = DoubleUtil.exponent(val);
	    writeInteger4Bytes(outputStream, mantissa);
	    writeByte(outputStream, (byte) exponent);
    }

    public static final void writeStrucL(OutputStream outputStream, Tuple<Double, Double> val) throws IOException {
	    // First is written before second, matching the order in which readStrucL reads the lower
	    // and then the higher value.
	    writeStrucN(outputStream, val.first);
	    writeStrucN(outputStream, val.second);
    }

    public static final void writeStrucUBL(OutputStream outputStream, StrucUBL data) throws IOException {
	    writeInteger2Bytes(outputStream, data.y);
	    writeInteger2Bytes(outputStream, data.xLeft);
	    writeInteger2Bytes(outputStream, data.xRight);
    }

    public static final void writeStrucUBLData(OutputStream outputStream, List<StrucUBL> data) throws IOException {
	    // A null list writes nothing, not even a zero count.
	    if (data != null) {
            // The count is read back unsigned, so it holds up to 65535 entries.
            writeInteger2Bytes(outputStream, data.size());
            for (StrucUBL ubl : data) {
                writeStrucUBL(outputStream, ubl);
            }
        }
    }

    public static final void writeStrucEBL(OutputStream outputStream, Tuple<Integer, Integer> ebl) throws IOException {
	    writeInteger2Bytes(outputStream, ebl.first);
	    writeInteger2Bytes(outputStream, ebl.second);
    }

    public static final void writeStrucEBLData(OutputStream outputStream, List<Tuple<Integer, Integer>> eblData)
            throws IOException {
	    writeInteger2Bytes(outputStream, eblData.size());
	    for (Tuple<Integer, Integer> ebl : eblData) {
		    writeStrucEBL(outputStream, ebl);
	    }
    }

    public static final void writeStrucC2(OutputStream outputStream, String value) throws IOException {
        // The length is the count of encoded bytes, read back unsigned, so it holds up to 65535.
        byte[] bytes = value.getBytes();
        writeInteger2Bytes(outputStream, bytes.length);
        outputStream.write(bytes);
    }

    public static final void writeBinRecord(OutputStream outputStream, BinRecord binRecord) throws IOException {
        // The fields go out as a 2-byte bin code, a 4-byte count, one type character and a
        // length-prefixed name.
        writeInteger2Bytes(outputStream, binRecord.bincode);
        writeInteger4Bytes(outputStream, binRecord.count);
        writeCharacter(outputStream, BinType.toChar(binRecord.type));
        writeStrucC(outputStream, binRecord.name);
    }

    public static final void writeStrucBinBlock(OutputStream outputStream, List<BinRecord> binRecords) throws IOException {
        writeInteger2Bytes(outputStream, binRecords.size());
        for (BinRecord binRecord : binRecords) {
            writeBinRecord(outputStream, binRecord);
        }
    }

}
