/*
 * Reads a TH02 wafermap on top of the shared TH header logic. The constructor walks a tagged
 * extended header that starts after the first 288 bytes, gathering its fields into one immutable
 * map and noting the byte position where the scan stopped, which becomes the start of the die
 * records. The count getters return the basic-header value unless it is the 0xFFFF flag, and the
 * ID getters return it unless the map has an entry under their key; in either case the extended
 * value wins. getDies then exposes fixed 6-byte die records lazily over the inherited buffer.
 */
package com.quariro.th01.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.quariro.th01.TH02Die;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.exception.Th01Exception;
import com.quariro.th01.impl.util.BufferUtil;
import com.quariro.th01.impl.util.Tuple;

import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * implements all the features of a TH02 wafermap.
 */
public final class Th02Wafermap extends ThWafermap {
    /*
     * static assigned definitions of TH02 fields in the extended header
     */
    static final int COMMENT = 6;
    static final int DUMMY_XY = 7;
    static final int PARTICLE_MAP = 9;
    static final int EHI = 13;
    static final int USI = 14;
    static final int BIN_INFO = 20;
    /**
     * Tag byte 255 ends the header scan; the loop in readHeader tests for it before the switch is
     * entered.
     */
    static final int END = 255;

    // a basic header value of 0xFFFF means the real value is in the extended header
    static final int EHI_FLAG = 0xFFFF;

    // values parsed from the extended header
    private final Map<String, Object> EXTENDED_HEADER;
    /**
     * Byte position where readHeader stopped; getDies counts and indexes die records from here.
     */
    private final int DIE_OFFSET;

    public Th02Wafermap(byte[] map)
    {
        super(map);
        // readHeader must run after super(map) because it reads the buffer the superclass holds;
        // both final fields come from this single pass.
        Tuple<Map<String, Object>, Integer> header = readHeader(buffer);
        EXTENDED_HEADER = header.first;
        DIE_OFFSET = header.second;
    }

    @Override
    public int getFailCnt() throws Th01Exception
    {
        int fails = super.getFailCnt();
        // A flagged basic value of 65535 is replaced by the parsed "FailCnt" text, e.g. "70000"
        // gives 70000; if that key is absent, Integer.parseInt(null) throws NumberFormatException.
        if (fails == EHI_FLAG)
            return Integer.parseInt((String) EXTENDED_HEADER.get("FailCnt"));
        return fails;
    }

    @Override
    public int getPassCnt() throws Th01Exception
    {
        int passes = super.getPassCnt();
        if (passes == EHI_FLAG)
            return Integer.parseInt((String) EXTENDED_HEADER.get("PassCnt"));
        return passes;
    }

    @Override
    public int getTotalCnt() throws Th01Exception
    {
        int total = super.getTotalCnt();
        if (total == EHI_FLAG)
            return Integer.parseInt((String) EXTENDED_HEADER.get("TotalCnt"));
        return total;
    }

    @Override
    public int getNeff() throws Th01Exception
    {
        int neff = super.getNeff();
        // Same flag rule as the counts above, but the extended key is "PDPW".
        if (neff == EHI_FLAG) return Integer.parseInt((String) EXTENDED_HEADER.get("PDPW"));
        return neff;
    }

    @Override
    public String getLotId() throws Th01Exception
    {
        // String IDs have no flag value, so any extended entry under the key overrides the basic
        // header, even an empty string.
        if (EXTENDED_HEADER.containsKey("LotID"))
            return (String) EXTENDED_HEADER.get("LotID");
        else return super.getLotId();
    }

    @Override
    public String getProductId() throws Th01Exception
    {
        if (EXTENDED_HEADER.containsKey("Product"))
            return (String) EXTENDED_HEADER.get("Product");
        else return super.getProductId();
    }

    @Override
    public String getDeviceId() throws Th01Exception
    {
        if (EXTENDED_HEADER.containsKey("Device"))
            return (String) EXTENDED_HEADER.get("Device");
        else return super.getDeviceId();
    }

    @Override
    public String getProberId() throws Th01Exception
    {
        if (EXTENDED_HEADER.containsKey("Prober"))
            return (String) EXTENDED_HEADER.get("Prober");
        else return super.getProberId();
    }

    @Override
    public String getProgId() throws Th01Exception
    {
        if (EXTENDED_HEADER.containsKey("MeasProg"))
            return (String) EXTENDED_HEADER.get("MeasProg");
        else return super.getProgId();
    }

    @Override
    public List<THDie> getDies()
    {
        // The list is a view: each get builds a new TH02Die over the shared buffer at DIE_OFFSET,
        // so nothing is copied up front and two calls for one index return distinct objects.
        return new AbstractList<THDie>() {
            @Override
            public THDie get(int index)
            {
                return new TH02Die(DIE_OFFSET,index,buffer);
            }

            @Override
            public int size()
            {
                // each die record is 6 bytes long
                return (map.length - DIE_OFFSET) / 6;
            }
        };
    }



    public String getHistory() throws Th01Exception
    {
        // Null when the header held no History entry.
        return (String) EXTENDED_HEADER.get("History");
    }

    public Set<BinRecord> getBinrecords()
    {
        // Unchecked cast of the set readHeader stored under "binrecords"; null when no BIN_INFO
        // tag was seen.
        return (Set<BinRecord>) EXTENDED_HEADER.get("binrecords");
    }

    /**
     * Helper method to parse THS header into <String,Object> Map.
     */
    private final static Tuple<Map<String, Object>, Integer> readHeader(
            ByteBuffer buffer)
    {
        // first 288 bytes belong to default TH01 parameters
        int offset = 288;
        int flag = 0;
        // ImmutableMap.Builder rejects duplicate keys at build(), so a header repeating a key,
        // such as two COMMENT tags, makes the constructor throw IllegalArgumentException.
        ImmutableMap.Builder<String, Object> header = new ImmutableMap
                .Builder<String, Object>();
        Tuple<Integer, String> tup;
        Set<BinRecord> r;
        // Each pass reads one tag byte, steps past it, then the tag's case advances offset over
        // its payload so the next tag is found.
        while ((flag = BufferUtil.getUnsignedByteFromBuffer(buffer, offset)) != END) {
            offset++;
            switch (flag) {
                case COMMENT:
                    tup = readStrucC(buffer, offset);
                    offset = tup.first;
                    header.put("comment", tup.second);
                    break;
                case DUMMY_XY:
                    // DUMMY_XY and PARTICLE_MAP carry no payload here; only their presence is
                    // recorded, and offset stays just past the tag.
                    header.put("dummyxy", true);
                    break;
                case PARTICLE_MAP:
                    header.put("particlemap", true);
                    break;
                case EHI:
                case USI:
                    tup = readStrucC2(buffer, offset);
                    offset = tup.first;
                    // EHI and USI payloads are "key=value" text; the split limit of 2 keeps later
                    // '=' in the value, e.g. "History=a=b" maps History to "a=b". Text with no '='
                    // yields one element and arr[1] throws ArrayIndexOutOfBoundsException.
                    String[] arr = tup.second.split("=", 2);
                    header.put(arr[0], arr[1]);
                    break;
                case BIN_INFO:
                    Tuple<Integer, Set<BinRecord>> records = readBinRecords(buffer, offset);
                    offset = records.first;
                    r = records.second;
                    header.put("binrecords", r);
                    break;
                // The loop condition already stops on END, so only unrecognized tag values reach
                // this branch; they end the scan with offset just past that tag byte.
                case END:
                default:
                    return new Tuple<>(header.build(), offset);
            }
        }

        // Reached when the loop sees END; offset was not advanced, so it is still the position of
        // the END byte.
        return new Tuple<>(header.build(), offset);
    }

    /**
     * Read a Pascal-style (BYTE,String) tuple.
     * 
     * @param buffer
     * @param offset
     * @return The new offset in the buffer after reading the byte and string
     *         and the String itself.
     */
    private final static Tuple<Integer, String> readStrucC(ByteBuffer buffer, int offset)
    {
        // One-byte unsigned length prefix, so at most 255 bytes of text; e.g. bytes 03 'A' 'B' 'C'
        // at offset 10 read "ABC" from 11 to 13 and return offset 14.
        int length = BufferUtil.getUnsignedByteFromBuffer(buffer, offset);
        offset += 1;
        // getStringFromBuffer trims the text, but the returned offset still skips the full length,
        // padding included.
        String contents = BufferUtil.getStringFromBuffer(buffer, offset, length);
        return new Tuple<>(offset + length, contents);
    }

    /**
     * Read a two-byte unsigned integer value, high byte first, from a <code>ByteBuffer</code>.
     * 
     * @param buffer
     * @param offset
     * @return A <tt>Integer</tt> containing the value read from the
     *         buffer.
     */
    private final static Integer getIntegerBigEndianFromBuffer(ByteBuffer buffer,
            int offset)
    {
        byte a = BufferUtil.getByteFromBuffer(buffer, offset);
        byte b = BufferUtil.getByteFromBuffer(buffer, offset + 1);
        // Masking with 0xff undoes sign extension: bytes 0x01, 0xF4 give 256 + 244 = 500, and
        // 0xFF, 0xFF give 65535 rather than -1.
        return ((a & 0xff) << 8) | (b & 0xff);
    }

    /**
     * Same as <code>readStrucC</code> but with integer length.
     * 
     * @see
     *      com.quariro.th01.impl.Th02Wafermap#readStrucC(java.nio.ByteBuffer,
     *      int)
     */
    private final static Tuple<Integer, String> readStrucC2(ByteBuffer buffer, int offset)
    {
        // Two-byte high-first length allows up to 65535 bytes; e.g. prefix 00 05 at offset 20
        // reads text from 22 to 26 and returns 27.
        int length = getIntegerBigEndianFromBuffer(buffer, offset);
        offset += 2;
        String contents = BufferUtil.getStringFromBuffer(buffer, offset, length);
        return new Tuple<>(offset + length, contents);
    }

    /**
     * Read an array of bin records and return as immutable set.
     * 
     * @param buffer
     * @param offset
     * @return the offset after the records and a set of <code>BinRecord</code> elements
     */
    private final static Tuple<Integer, Set<BinRecord>> readBinRecords(ByteBuffer buffer, int offset)
    {
        // Records vary in length because of their trailing name, so each record's end offset is
        // fed into the next read.
        int numRec = getIntegerBigEndianFromBuffer(buffer, offset);

        // ImmutableSet keeps only the first of any records that are equal in bincode, count, type
        // and name.
        ImmutableSet.Builder<BinRecord> binrecords = new ImmutableSet.Builder<BinRecord>();

        Tuple<Integer, BinRecord> tup;

        offset += 2;

        for (int i = 0; i < numRec; i++) {
            tup = readBinRecord(buffer, offset);
            binrecords.add(tup.second);
            offset = tup.first;
        }

        return new Tuple<>(offset, binrecords.build());
    }

    /**
     * Read one bin record
     * <pre>
     * BinX  = Integer
     * #Dies = Integer
     * BinT  = Char
     * BinC  = StrucC
     * </pre>
     * 
     * @param buffer
     * @param offset
     * @return Next offset in the <code>ByteBuffer</code> and the record read
     */
    private final static Tuple<Integer, BinRecord> readBinRecord(ByteBuffer buffer,
            int offset)
    {
        int bin = getIntegerBigEndianFromBuffer(buffer, offset);
        long numberOfDies = BufferUtil.getIntegerFromBuffer(buffer, offset + 2);
        // The raw byte is cast straight to char, so a negative byte widens to a value at 0xFF80 or
        // above and falls through to Fail.
        char type = (char) BufferUtil.getByteFromBuffer(buffer, offset + 6).byteValue();
        // the C struct starts 7 bytes after the record start
        Tuple<Integer, String> description = readStrucC(buffer, offset + 7);
        return new Tuple<>(description.first, new BinRecord(bin, numberOfDies,
                BinType.valueOf(type), description.second));
    }

    /**
     * Type of a bin: pass, fail or repair.
     */
    public static enum BinType {
        Pass, Fail, Repair;

        /**
         * P and R match in either case; every other character is classed as Fail, so an unknown
         * type never throws.
         */
        public static BinType valueOf(char t) {
            switch (t) {
                case 'P':
                case 'p':
                    return Pass;
                case 'R':
                case 'r':
                    return Repair;
                default:
                    return Fail;
            }
        }
    }
    /**
     * Describes a particular bin record in the WaferMAP file.
     */
    public static final class BinRecord {

        public final int bincode;
        public final long count;
        public final BinType type;
        public final String name;

        public BinRecord(int bincode, long count, BinType type, String name) {
            this.bincode = bincode;
            this.count = count;
            this.type = type;
            this.name = name;
        }

        @Override
        public boolean equals(Object o)
        {
            // Compares all four fields, name null-safely; it has to agree with hashCode because
            // ImmutableSet uses both to drop duplicates.
            if (this == o) return true;
            if (!(o instanceof BinRecord)) return false;

            BinRecord binRecord = (BinRecord) o;

            if (bincode != binRecord.bincode) return false;
            if (count != binRecord.count) return false;
            if (name != null ? !name.equals(binRecord.name) :
                    binRecord.name != null) return false;
            if (type != binRecord.type) return false;

            return true;
        }
        @Override
        public int hashCode()
        {
            int result = bincode;
            // Folds the 64-bit count into 32 bits by XORing its two halves, the same way
            // Long.hashCode does.
            result = 31 * result + (int) (count ^ (count >>> 32));
            result = 31 * result + (type != null ? type.hashCode() : 0);
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }
        @Override
        public String toString()
        {
            // E.g. bin 1 with 500 dies, type Pass and name GOOD prints "Bin 1 500 Pass GOOD".
            return String.format("Bin %d %d %s %s", bincode, count, type, name);
        }
    }
}
