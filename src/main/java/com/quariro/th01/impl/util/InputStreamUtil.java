package com.quariro.th01.impl.util;

import com.google.common.collect.ImmutableList;
import com.quariro.th01.impl.StrucGrid;
import com.quariro.th01.impl.StrucUBL;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class InputStreamUtil {
	
	private static final Logger log = Logger.getLogger(InputStreamUtil.class);

    private InputStreamUtil() {

    }

	/**
	 * Trims the result, so padding spaces written by writeExactString are not returned.
	 */
	public static String readString(InputStream inputStream, int length) throws IOException {

	    byte[] buff = readExact(inputStream, length);

	    return new String(buff).trim();

    }

    public static Integer readInteger2Bytes(InputStream inputStream) throws IOException {

	    byte[] buff = readExact(inputStream, 2);

	    ByteBuffer byteBuffer = ByteBuffer.wrap(buff);
	    // Returns a signed value, as coordinates need; sizes and counts are masked with 0xffff.
	    return (int) byteBuffer.getShort();

    }

    public static Integer readInteger4Bytes(InputStream inputStream) throws IOException {

	    byte[] buff = readExact(inputStream, 4);

	    ByteBuffer byteBuffer = ByteBuffer.wrap(buff);
	    return byteBuffer.getInt();

    }

    public static char readChar(InputStream inputStream) throws IOException{
    	return (char) (readByte(inputStream) & 0xff);
    }

    public static byte readByte(InputStream inputStream) throws IOException {

	    byte[] buff = readExact(inputStream, 1);

	    ByteBuffer byteBuffer = ByteBuffer.wrap(buff);
	    return byteBuffer.get();

    }

    public static String readStrucC(InputStream inputStream) throws IOException {

	    // The length byte is unsigned, 0 to 255.
	    int size = readByte(inputStream) & 0xff;
	    Validate.isTrue(size >= 0, "The size of a strucC needs to be higher then or equal to 0. ( was " + size);
	    if (size == 0) {
	        return "";
        }
	    return readString(inputStream, size);

    }

    public static String readStrucC2(InputStream inputStream) throws IOException {

	    // The two-byte size is unsigned, 0 to 65535.
	    Integer size = readInteger2Bytes(inputStream) & 0xffff;
	    return readString(inputStream, size);

    }

    public static Tuple<String, String> readStrucC2ToTuple(InputStream inputStream) throws IOException {

	    // The key is the text before the first '=' and the value all that follows it; with no '='
	    // parts[1] does not exist and this throws.
	    String[] parts = readStrucC2(inputStream).split("=", 2);
	    return new Tuple<String, String>(parts[0], parts[1]);

    }

    public static Double readStrucN(InputStream inputStream) throws IOException {

	    Integer mantissa = readInteger4Bytes(inputStream);
	    byte exponent = readByte(inputStream);
	    // A strucN is a 4-byte mantissa and a signed 1-byte decimal exponent, e.g. 125 and -1 give
	    // 12.5.
	    return mantissa * Math.pow(10, exponent);

    }

    public static Tuple<Double, Double> readStrucL(InputStream inputStream) throws IOException {
	    Double lower = readStrucN(inputStream);
	    Double higher = readStrucN(inputStream);
	    return new Tuple<Double, Double>(lower, higher);
    }

    public static StrucGrid readStrucGrid(InputStream inputStream) throws IOException {
	    // Java evaluates arguments left to right, so the six fields are taken in stream order.
	    return new StrucGrid(readInteger4Bytes(inputStream), readInteger4Bytes(inputStream),
	            readInteger4Bytes(inputStream), readInteger4Bytes(inputStream), readInteger4Bytes(inputStream),
	            readInteger4Bytes(inputStream));
    }


    public static StrucUBL readStrucUBL(InputStream inputStream) throws IOException {
	    return new StrucUBL(readInteger2Bytes(inputStream), readInteger2Bytes(inputStream),
	            readInteger2Bytes(inputStream));
    }

    public static List<StrucUBL> readStrucUBLData(InputStream inputStream) throws IOException {
	    Integer count = readInteger2Bytes(inputStream) & 0xffff;
	    ImmutableList.Builder<StrucUBL> ublDataBuilder = new ImmutableList.Builder<StrucUBL>();
	    for (int i = 0; i < count; i++) {
	        ublDataBuilder.add(readStrucUBL(inputStream));
        }
	    return ublDataBuilder.build();
    }

    public static Tuple<Integer, Integer> readStrucEBL(InputStream inputStream) throws IOException {
	    return new Tuple<Integer, Integer>(readInteger2Bytes(inputStream), readInteger2Bytes(inputStream));
    }

    public static List<Tuple<Integer, Integer>> readStrucEBLData(InputStream inputStream) throws IOException {
	    Integer count = readInteger2Bytes(inputStream) & 0xffff;
	    ImmutableList.Builder<Tuple<Integer, Integer>> eblDataBuilder = new ImmutableList.Builder<Tuple<Integer, Integer>>();
	    for (int i = 0; i < count; i++) {
	        eblDataBuilder.add(readStrucEBL(inputStream));
        }
	    return eblDataBuilder.build();
    }

    /**
     * Reads a specified number of bytes from an inputstream.
     * @param inputStream Stream to read from.
     * @param length Number of bytes to read from the stream.
     * @return byte[] containing bytes read from the stream.
     * @throws IOException
     */
    private static byte[] readExact(InputStream inputStream, int length) throws IOException {
	    // Loops because read may return fewer bytes than asked for.
	    byte[] buff = new byte[length];
	    int offset = 0;
	    int toread = length;
	    int read;
	    // Read as long there is data left to read and the buffer is not full yet.
	    while ((read = inputStream.read(buff, offset, toread)) != -1 && length > (read + offset)) {
	        offset += read;
	        toread -= read;
        }
	    // A stream that ends before length bytes arrive is reported as an EOFException.
	    if (read == -1) {
		    log.warn("Unexpected EOF while reading from stream.");
		    throw new EOFException("Unexpected EOF while reading from stream.");
	    }
	    return buff;
	}

}
