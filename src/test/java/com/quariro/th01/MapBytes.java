package com.quariro.th01;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Writes wafermap bytes for the tests, field by field, as the format lays them out.
 */
public final class MapBytes {
    /**
     * DataOutputStream does not buffer, so toByteArray sees every write without a flush.
     */
    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Pads with spaces to length and keeps only the first length bytes, e.g. "LOT1" in 12 becomes
     * LOT1 plus 8 spaces; length 0 writes nothing and never builds the pattern.
     */
    public MapBytes text(String value, int length) throws IOException {
        if (length > 0) out.write(String.format("%-" + length + "s", value).getBytes(), 0, length);
        return this;
    }

    /**
     * Each value is written big-endian and keeps only its low 16 bits, so -1 and 65535 give the
     * same bytes.
     */
    public MapBytes shorts(int... values) throws IOException {
        for (int v : values) out.writeShort(v);
        return this;
    }

    public MapBytes ints(int... values) throws IOException {
        for (int v : values) out.writeInt(v);
        return this;
    }

    /**
     * Only the low 8 bits are written, so 255 and -1 are the same byte.
     */
    public MapBytes bytes(int... values) throws IOException {
        for (int v : values) out.writeByte(v);
        return this;
    }

    /** A length-prefixed text: one length byte (strucC) or two (strucC2). */
    public MapBytes strucC(String value, boolean twoByteLength) throws IOException {
        // The prefix counts characters while text writes bytes; the two agree only for single-byte
        // characters in the default charset.
        if (twoByteLength) out.writeShort(value.length()); else out.writeByte(value.length());
        return text(value, value.length());
    }

    /** A strucN: 4-byte mantissa and 1-byte decimal exponent. */
    public MapBytes strucN(int mantissa, int exponent) throws IOException {
        // The value is mantissa times ten to the exponent, e.g. (75, -2) is 0.75; the exponent
        // must fit one byte.
        return ints(mantissa).bytes(exponent);
    }

    /**
     * The 288-byte TH01/TH02 header of lot LOT1, wafer 07, repeat 2, tested 12.03.21 10:20:30 on
     * device DEVICE1, the given flat and x/y range, reference die 1 at (3, -2), bin 1 passing.
     */
    public static MapBytes header(String version, char flat, int minX, int maxX, int minY, int maxY) throws IOException {
        MapBytes m = new MapBytes();
        // Adds up to 288 bytes: 140 of texts, 7 shorts, 2 bytes, 64 zero bytes, 12 ints and 20
        // more text; the range ints come as maxX, maxY, minX, minY.
        m.text("WMAP", 4).text(version, 4).text("LOT1", 12).text("07", 2).text(" 2", 2)
                .text("12.03.21", 8).text("10:20:30", 8).text("PROG", 16).text("PRODUCT", 8).text("DEVICE1", 12)
                .text("PROBER", 16).text("TESTER", 16).text("CARD", 16).text("OPERATOR", 16)
                .shorts(25, 0, 0, 0, 0, 0, 0).bytes(flat, 0).bytes(new int[64])
                .ints(150, 5, 6, maxX, maxY, minX, minY, 3, -2, 32000, 32000, 1 << 1).text("MT", 4).text("", 16);
        return m;
    }

    /** One TH01/TH02 die record: bin code, status, x, y. */
    public MapBytes die(int bincode, DieStatus status, int x, int y) throws IOException {
        // Six bytes per die: bin code and status as bytes, then x and y as shorts.
        return bytes(bincode, status.getStatus()).shorts(x, y);
    }

    /**
     * The fixed THA2 header of lot LOT1, wafer 07, type DEVICE1, flat west, x from -1 to 1 and y
     * from 0 to 2, for npar parameters; the flexible header follows.
     */
    public static MapBytes tha2Header(int npar) throws IOException {
        MapBytes m = new MapBytes();
        // The same 288-byte layout with x -1 to 1, y 0 to 2 and all four reference ints at 32000,
        // followed by "VAR", one byte and the parameter count.
        m.text("WMAP", 4).text("THA2", 4).text("LOT1", 12).text("07", 2).text(" 2", 2)
                .text("12.03.21", 8).text("10:20:30", 8).text("PROG", 16).text("PRODUCT", 8).text("DEVICE1", 12)
                .text("PROBER", 16).text("TESTER", 16).text("CARD", 16).text("OPERATOR", 16)
                .shorts(25, 1, 2, 0, 3, 66, 3).bytes('W', 0).bytes(new int[64])
                .ints(150, 5, 6, 1, 2, -1, 0, 32000, 32000, 32000, 32000, 0).text("MT", 4).text("", 16)
                .text("VAR", 15).bytes(1).shorts(npar);
        return m;
    }

    /** Reads a map the way the program does. */
    public static IThWafermap read(byte[] bytes) throws Exception {
        // Goes through the stream path of create, not the byte-array one.
        return ThWafermap.create(new ByteArrayInputStream(bytes));
    }

    /** The dies of a map as "x,y:bin code:statuses". */
    public static List<String> dies(IThWafermap map) {
        // Kept in die order, so a test also checks the order dies come back in.
        List<String> dies = new ArrayList<String>();
        for (IThDie d : map.getDies()) {
            dies.add(d.getXCoord() + "," + d.getYCoord() + ":" + d.getBinCode() + ":" + d.getStatus());
        }
        return dies;
    }

    /**
     * A TH01 or TH02 map of the given flat with tested dies given as x, y, bin code triples, laid
     * out by ThWafermap.setDies.
     */
    public static ThWafermap map(String version, char flat, int... xyBins) throws IOException {
        MapBytes m = header(version, flat, 0, 0, 0, 0);
        // A TH02 map is read with its record list closed by 255 and its die list by 27, so an
        // empty one still needs both.
        if (version.equals("TH02")) m.bytes(255, 27);
        ThWafermap map = ThWafermap.create(m.toByteArray());
        List<THDie> dies = new ArrayList<THDie>();
        // Triples of x, y and bin code; a length not a multiple of 3 throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < xyBins.length; i += 3) {
            dies.add(new TH01Die(xyBins[i], xyBins[i + 1], xyBins[i + 2], DieStatus.TESTED));
        }
        // setDies sets the x and y range from the dies, so the header's 0 to 0 range does not
        // limit them.
        map.setDies(dies);
        return map;
    }

    /** The dies of a map as "x,y:bin code:status", in coordinate order. */
    public static Set<String> dies(ThWafermap map) {
        // Sorted as text, so "-2,0" comes before "0,1", and equal dies collapse into one.
        Set<String> dies = new TreeSet<String>();
        for (THDie d : map.getDies()) {
            dies.add(d.getXCoord() + "," + d.getYCoord() + ":" + d.getBincode() + ":" + d.getStatus());
        }
        return dies;
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
