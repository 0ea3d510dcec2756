/*
 * Reads and writes a wafermap format that adds a list of flagged blocks between the fixed header
 * and the die records: a comment, marker flags, key=value entries and bin records, ended by a
 * terminator byte. At construction, readHeader walks this list into the shared extended header and
 * returns where the dies start. Counts and ID strings too large for the base header are kept in
 * the key=value map. The base fields then hold a sentinel or a truncated prefix, and the getters
 * read the full values back from the map. toBytes rebuilds the block list from the header object
 * and writes every die again after it.
 */
package com.quariro.th01.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;
import com.quariro.th01.TH02Die;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.exception.Th01Exception;
import com.quariro.th01.impl.util.BufferUtil;
import com.quariro.th01.impl.util.OutputStreamUtil;
import com.quariro.th01.impl.util.Tuple;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Th02Wafermap extends ThWafermap {

    /**
     * Flag byte codes, one for each block kind in the list after the fixed header; readHeader and
     * toBytes must agree on them.
     */
    static final int COMMENT = 6;

    static final int DUMMY_XY = 7;

    static final int PARTICLE_MAP = 9;

    static final int EHI = 13;

    static final int USI = 14;

    static final int BIN_INFO = 20;

    /**
     * Ends the block list; the die offset returned by readHeader lies one byte past it.
     */
    static final int END = 255;

    /**
     * Written once by toBytes, after the last die record.
     */
    static final int EOF = 27;

    /**
     * The largest two-byte value, 65535, used as a sentinel in base count fields: the real number
     * is then kept as decimal text in the key=value map.
     */
    static final int EHI_FLAG = 0xffff;

    private final Th02ExtendedHeader extendedHeader = new Th02ExtendedHeader();

    /**
     * Field initializers run after super(map) and in declaration order, so extendedHeader already
     * exists when readHeader fills it. The result is the byte offset of the first die, and it is
     * not recomputed if the header changes later.
     */
    private final int DIE_OFFSET = readHeader(extendedHeader, buffer);

    public Th02Wafermap(byte[] map) {
        super(map);
    }

    public Th02ExtendedHeader getExtendedHeader() {
        return extendedHeader;
    }

    @Override
    public int getFailCnt() throws Th01Exception {
        int fails = super.getFailCnt();
        // A sentinel means the base field overflowed, so the value is parsed from the text that
        // setFailCnt saved; Integer.parseInt throws if the key is absent.
        if (fails == EHI_FLAG) {
            return Integer.parseInt(extendedHeader.getEhi().get("FailCnt"));
        }
        return fails;
    }

    @Override
    public void setFailCnt(int fails) {
        // The >= test also moves 65535 itself to the map, since it could not be told apart from
        // the sentinel; for example, 70000 leaves 65535 in the base field and "FailCnt"="70000" in
        // the map.
        if (fails >= EHI_FLAG) {
            super.setFailCnt(EHI_FLAG);
            extendedHeader.getEhi().put("FailCnt", String.valueOf(fails));
        } else {
            super.setFailCnt(fails);
        }
    }

    @Override
    public int getPassCnt() throws Th01Exception {
        int passes = super.getPassCnt();
        if (passes == EHI_FLAG) {
            return Integer.parseInt(extendedHeader.getEhi().get("PassCnt"));
        }
        return passes;
    }

    @Override
    public void setPassCnt(int passCnt) {
        // Same split as setFailCnt, under the key "PassCnt".
        if (passCnt >= EHI_FLAG) {
            super.setPassCnt(EHI_FLAG);
            extendedHeader.getEhi().put("PassCnt", String.valueOf(passCnt));
        } else {
            super.setPassCnt(passCnt);
        }
    }

    @Override
    public int getTotalCnt() throws Th01Exception {
        int total = super.getTotalCnt();
        if (total == EHI_FLAG) {
            return Integer.parseInt(extendedHeader.getEhi().get("TotalCnt"));
        }
        return total;
    }

    @Override
    public void setTotalCnt(int totalCnt) throws Th01Exception {
        // Same split as setFailCnt, under the key "TotalCnt".
        if (totalCnt >= EHI_FLAG) {
            super.setTotalCnt(EHI_FLAG);
            extendedHeader.getEhi().put("TotalCnt", String.valueOf(totalCnt));
        } else {
            super.setTotalCnt(totalCnt);
        }
    }

    @Override
    public int getNeff() throws Th01Exception {
        int neff = super.getNeff();
        // Values that overflowed are kept under the key "PDPW".
        if (neff == EHI_FLAG) {
            return Integer.valueOf(extendedHeader.getEhi().get("PDPW"));
        }
        return neff;
    }

    @Override
    public void setNeff(int neff) {
        if (neff >= EHI_FLAG) {
            super.setNeff(EHI_FLAG);
            extendedHeader.getEhi().put("PDPW", String.valueOf(neff));
        } else {
            super.setNeff(neff);
        }
    }

    @Override
    public String getLotId() throws Th01Exception {
        // When present, the map entry holds the full, untruncated ID and takes priority over the
        // base field.
        if (extendedHeader.getEhi().containsKey("LotID")) {
            return extendedHeader.getEhi().get("LotID");
        } else {
            return super.getLotId();
        }
    }

    @Override
    public void setLotId(String lotId) {
        // For IDs over 12 characters, the full text goes to the map and only the first 12
        // characters go to the base field, so a reader of the base header alone still sees a
        // prefix.
        if (lotId.length() > 12) {
            // rely on ehi to store info
            extendedHeader.getEhi().put("LotID", lotId);
            // set beginning of full LotID to classical LotID
            super.setLotId(lotId.substring(0, 12));
        } else {
            super.setLotId(lotId);
        }
    }

    @Override
    public String getProductId() throws Th01Exception {
        if (extendedHeader.getEhi().containsKey("Product")) {
            return extendedHeader.getEhi().get("Product");
        } else {
            return super.getProductId();
        }
    }

    @Override
    public void setProductId(String productId) {
        // Same scheme as setLotId, with an 8-character limit and the key "Product".
        if (productId.length() > 8) {
            // rely on ehi to store info
            extendedHeader.getEhi().put("Product", productId);
            // set beginning of full productID to classical productId
            super.setProductId(productId.substring(0, 8));
        } else {
            super.setProductId(productId);
        }
    }

    @Override
    public String getDeviceId() throws Th01Exception {
        if (extendedHeader.getEhi().containsKey("Device")) {
            return extendedHeader.getEhi().get("Device");
        } else {
            return super.getDeviceId();
        }
    }

    @Override
    public void setDeviceId(String deviceId) {
        // Same scheme as setLotId, with a 12-character limit and the key "Device".
        if (deviceId.length() > 12) {
            // rely on ehi to store info
            extendedHeader.getEhi().put("Device", deviceId);
            // set beginning of full Device to classical deviceId
            super.setDeviceId(deviceId.substring(0, 12));
        } else {
            super.setDeviceId(deviceId);
        }
    }

    @Override
    public String getProberId() throws Th01Exception {
        if (extendedHeader.getEhi().containsKey("Prober")) {
            return extendedHeader.getEhi().get("Prober");
        } else {
            return super.getProberId();
        }
    }

    @Override
    public void setProberId(String proberId) {
        // Same scheme as setLotId, with a 16-character limit and the key "Prober".
        if (proberId.length() > 16) {
            // rely on ehi to store info
            extendedHeader.getEhi().put("Prober", proberId);
            // set beginning of full proberId to classical proberId
            super.setProberId(proberId.substring(0, 16));
        } else {
            super.setProberId(proberId);
        }
    }

    @Override
    public String getProgId() throws Th01Exception {
        if (extendedHeader.getEhi().containsKey("MeasProg")) {
            return extendedHeader.getEhi().get("MeasProg");
        } else {
            return super.getProgId();
        }
    }

    @Override
    public void setProgId(String progId) {
        // Same scheme as setLotId, with a 16-character limit and the key "MeasProg".
        if (progId.length() > 16) {
            // rely on ehi to store info
            extendedHeader.getEhi().put("MeasProg", progId);
            // set beginning of full progId to classical progId
            super.setProgId(progId.substring(0, 16));
        } else {
            super.setProgId(progId);
        }
    }

    @Override
    public List<THDie> getDies() {
        // Returns a view, not a copy: each get builds a fresh TH02Die over the shared buffer at
        // DIE_OFFSET, so later changes to the buffer show through.
        return new AbstractList<THDie>() {
            @Override
            public THDie get(final int index) {
                return new TH02Die(DIE_OFFSET, index, buffer);
            }
            @Override
            public int size() {
                // each die record takes 6 bytes
                return (map.length - DIE_OFFSET) / DIE_LENGTH;
            }
        };
    }

    @Override
    public void setDies(List<THDie> dies) {
        // Writes the dies at the offset found at construction, just after the header that was
        // parsed.
        super.setDies(DIE_OFFSET, dies);
    }

    public String getHistory() throws Th01Exception {
        // Returns null when the map has no "History" entry.
        Object value = extendedHeader.getEhi().get("History");
        return value == null ? null : value.toString();
    }

    public Set<BinRecord> getBinrecords() {
        return extendedHeader.getBinInfo();
    }

    @Override
    public int getCatSummary(final int bincode) throws Th01Exception {
        int bincount = super.getCatSummary(bincode);
        // Below the sentinel, the base field holds the real count.
        if (bincount < EHI_FLAG) {
            return bincount;
        }
        // A sentinel count means the real number is in the bin records from the bin-info block;
        // Sets.filter gives a live view of the records with the requested bincode.
        final Set<BinRecord> binrecords = Sets.filter(getBinrecords(), new Predicate<BinRecord>() {
            @Override
            public boolean apply(BinRecord binRecord) {
                return binRecord.bincode == bincode;
            }
        });
        if (binrecords.size() != 1) {
            throw new AssertionError("The th02 wafermap should contain exactly one binrecord for a bincode where the bincount is " + EHI_FLAG);
        }
        return (int) binrecords.iterator().next().count;
    }

    @Override
    public byte[] toBytes() {
        byte[] buff = super.toBytes();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Only the fixed header is taken from the base bytes. The block list is rebuilt
            // because its length can differ from the parsed one, which is also why the dies are
            // written out one by one below rather than copied.
            baos.write(buff, 0, HEADER_LENGTH);

            if (!extendedHeader.getComment().isEmpty()) {
                OutputStreamUtil.writeByte(baos, (byte)COMMENT);
                OutputStreamUtil.writeStrucC(baos, extendedHeader.getComment());
            }

            if (extendedHeader.isDummyXY()) {
                OutputStreamUtil.writeByte(baos, (byte)DUMMY_XY);
            }

            if (extendedHeader.isParticleMap()) {
                OutputStreamUtil.writeByte(baos, (byte)PARTICLE_MAP);
            }

            // Writes one EHI block per entry, each as "key=value" with a two-byte length, which is
            // the form readHeader splits on the first '='.
            for (Map.Entry<String, String> e: extendedHeader.getEhi().entrySet()) {
                OutputStreamUtil.writeByte(baos, (byte)EHI);
                OutputStreamUtil.writeStrucC2(baos, String.format("%s=%s", e.getKey(), e.getValue()));
            }

            for (Map.Entry<String, String> e: extendedHeader.getUsi().entrySet()) {
                OutputStreamUtil.writeByte(baos, (byte)USI);
                OutputStreamUtil.writeStrucC2(baos, String.format("%s=%s", e.getKey(), e.getValue()));
            }

            if (!extendedHeader.getBinInfo().isEmpty()) {
                OutputStreamUtil.writeByte(baos, (byte)BIN_INFO);
                // Records are sorted by their natural order, so the output does not depend on the
                // set's iteration order.
                ImmutableSortedSet<BinRecord> sortedRecords = ImmutableSortedSet.<BinRecord>naturalOrder().addAll(extendedHeader.getBinInfo()).build();
                OutputStreamUtil.writeStrucBinBlock(baos, ImmutableList.copyOf(sortedRecords));
            }
            OutputStreamUtil.writeByte(baos, (byte)END);
            // Each die takes six bytes: bincode, status, then X and Y as two-byte values.
            for (THDie d:getDies()) {
                OutputStreamUtil.writeByte(baos, (byte)d.getBincode());
                OutputStreamUtil.writeByte(baos, d.getStatus().getStatus());
                OutputStreamUtil.writeInteger2Bytes(baos, d.getXCoord());
                OutputStreamUtil.writeInteger2Bytes(baos, d.getYCoord());
            }
            baos.write(EOF);
            return baos.toByteArray();
        } catch (Exception e) {
            // A ByteArrayOutputStream does not fail on write, so any exception thrown here
            // surfaces as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /**
     * Walks flag bytes from the end of the fixed header, each followed by its block's payload, and
     * stores what it reads in header. It stops at END and returns the offset just past it; an
     * unrecognised flag also stops the walk and returns the offset just past that flag.
     */
    private static final Integer readHeader(Th02ExtendedHeader header, ByteBuffer buffer) {
        int offset = HEADER_LENGTH;
        int flag = 0;
        while ((flag = BufferUtil.getUnsignedByteFromBuffer(buffer, offset)) != END) {
            // Steps past the flag byte so that each reader starts at its payload.
            ++offset;
            switch (flag) {
                case COMMENT:
                    Tuple<Integer, String> c = readStrucC(buffer, offset);
                    offset = c.first;
                    header.setComment(c.second);
                    break;
                case DUMMY_XY:
                    // Marker flags carry no payload.
                    header.setDummyXY(true);
                    break;
                case PARTICLE_MAP:
                    header.setParticleMap(true);
                    break;
                case Th02Wafermap.EHI: {
                    Tuple<Integer, String> ehiEntry = readStrucC2(buffer, offset);
                    offset = ehiEntry.first;
                    // Entries have the form "key=value", so "LotID=ABC" stores "ABC" under
                    // "LotID"; the value is all that follows the first '=', and may be empty.
                    String[] parts = ehiEntry.second.split("=", 2);
                    header.getEhi().put(parts[0], parts[1]);
                    break;
                }
                case Th02Wafermap.USI: {
                    Tuple<Integer, String> usiEntry = readStrucC2(buffer, offset);
                    offset = usiEntry.first;
                    String[] parts = usiEntry.second.split("=", 2);
                    header.getUsi().put(parts[0], parts[1]);
                    break;
                }
                case Th02Wafermap.BIN_INFO:
                    Tuple<Integer, Set<BinRecord>> binrecords = readBinRecords(buffer, offset);
                    offset = binrecords.first;
                    header.setBinInfo(binrecords.second);
                    break;
                default:
                    return offset;
            }
        }
        // Skips the END byte itself so that the result points at the first die.
        ++offset;
        return offset;
    }

    /**
     * Reads a string with a one-byte unsigned length prefix and returns it with the offset after
     * it; for example, length 3 at offset 10 reads bytes 11 to 13 and returns 14.
     */
    private static final Tuple<Integer, String> readStrucC(ByteBuffer buffer, int offset) {
        final int length = BufferUtil.getUnsignedByteFromBuffer(buffer, offset);
        int start = offset + 1;
        final String contents = BufferUtil.getStringFromBuffer(buffer, start, length);
        return new Tuple<Integer, String>(start+length, contents);
    }

    private static final Integer getIntegerBigEndianFromBuffer(ByteBuffer buffer, int offset) {
        // Masking with 0xff stops sign extension: the byte 0xF4 is -12, and without the mask the
        // OR would set all the high bits, while with it 0x01 and 0xF4 give 500.
        byte high = BufferUtil.getByteFromBuffer(buffer, offset);
        byte low = BufferUtil.getByteFromBuffer(buffer, offset+1);
        // Big-endian, as OutputStreamUtil.writeInteger2Bytes writes it.
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    /**
     * Like readStrucC, but with a two-byte length of up to 65535 bytes; for example, length 5 at
     * offset 20 reads bytes 22 to 26 and returns 27.
     */
    private static final Tuple<Integer, String> readStrucC2(ByteBuffer buffer, int offset) {
        final int length = getIntegerBigEndianFromBuffer(buffer, offset);
        int start = offset + 2;
        final String contents = BufferUtil.getStringFromBuffer(buffer, start, length);
        return new Tuple<Integer, String>(start+length, contents);
    }

    private static final Tuple<Integer, Set<BinRecord>> readBinRecords(ByteBuffer buffer, int offset) {
        // A two-byte count, as OutputStreamUtil.writeStrucBinBlock writes it.
        int numRecords = getIntegerBigEndianFromBuffer(buffer, offset);
        // ImmutableSet keeps only one of any equal records, so duplicates in the block collapse
        // into one.
        ImmutableSet.Builder<BinRecord> binrecords = new ImmutableSet.Builder<BinRecord>();
        offset += 2;
        for (int i=0; i<numRecords; ++i) {
            Tuple<Integer, BinRecord> br = readBinRecord(buffer, offset);
            binrecords.add(br.second);
            offset = br.first;
        }
        return new Tuple<Integer, Set<BinRecord>>(offset, binrecords.build());
    }

    /**
     * Record layout is a two-byte bincode, a four-byte die count, one type byte, then a
     * description with a one-byte length; a 4-character description makes the record 12 bytes
     * long.
     */
    private static final Tuple<Integer, BinRecord> readBinRecord(ByteBuffer buffer, int offset) {
        int bin = getIntegerBigEndianFromBuffer(buffer, offset);
        long numberOfDies = BufferUtil.readInteger4Bytes(buffer, offset+2);
        char type = (char)BufferUtil.getByteFromBuffer(buffer, offset+6).byteValue();
        Tuple<Integer, String> description = readStrucC(buffer, offset+7);
        return new Tuple<Integer, BinRecord>(description.first, new BinRecord(bin, numberOfDies, BinType.valueOf(type), description.second));
    }
}
