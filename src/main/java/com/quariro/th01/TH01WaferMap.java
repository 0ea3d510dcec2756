package com.quariro.th01;

import com.quariro.th01.exception.InvalidDieException;
import com.quariro.th01.exception.Th01Exception;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * TH01WaferMap maps a byte array to a TH01 wafermap. The native reading and writing functionality is
 * leveraged, where the byte array is the 'file'.
 */
public class TH01WaferMap {

    public static final int HEADER_LENGTH = 288;
    public static final int DIE_LENGTH = 6;
    private static final int LOTID_OFFSET = 8;
    private static final int WAFERID_OFFSET = 20;
    private static final int REPEATCNT_OFFSET = 22;
    private static final int DATE_OFFSET = 24;
    private static final int TIME_OFFSET = 32;
    private static final int PROGID_OFFSET = 40;
    private static final int PROBERID_OFFSET = 76;
    private static final int FAILCNT_OFFSET = 142;
    private static final int PASSCNT_OFFSET = 144;
    private static final int TOTALCNT_OFFSET = 148;
    private static final int YIELD_OFFSET= 150;
    private static final int NEFF_OFFSET= 152;
    private static final int FLAT_OFFSET= 154;
    private static final int CATS_OFFSET= 155;
    private static final int CATSUMMARY_OFFSET= 156;
    private static final int DIAMETER_OFFSET= 220;
    private static final int XSIZE_OFFSET = 224;
    private static final int YSIZE_OFFSET = 228;
    private static final int MAXX_OFFSET = 232;
    private static final int MAXY_OFFSET = 236;
    private static final int MINX_OFFSET = 240;
    private static final int MINY_OFFSET = 244;
    private static final int REFX1_OFFSET = 248;
    private static final int REFY1_OFFSET = 252;
    private static final int REFX2_OFFSET = 256;
    private static final int REFY2_OFFSET = 260;
    private static final int PASSCATS_OFFSET = 264;
    private static final int MEAS_TYPE_OFFSET = 268;
    private static final int DEVICE_OFFSET = 64;
    private static final int PRODUCT_ID_OFFSET = 56;
    private static final int RESERVE_OFFSET = 272;
    private static final int LOTID_LENGTH = 12;
    private static final int WAFERID_LENGTH = 2;
    private static final int REPEATCNT_LENGTH = 2;
    private static final int DATE_LENGTH = 8;
    private static final int TIME_LENGTH = 8;
    private static final int PROGID_LENGTH = 16;
    private static final int PROBERID_LENGTH = 16;
    private static final int DEVICE_LENGTH = 12;
    private static final int MEAS_TYPE_LENGTH = 4;
    private static final int PRODUCT_ID_LENGTH = 8;
    private static final int RESERVE_LENGTH = 16;

    private ByteBuffer buffer;
    private byte[] map;

    /**
     * Constructs a new TH01WaferMap
     * @param map  the byte array where the wafermap is written to and read from.
     */
    public TH01WaferMap(final byte[] map) {
        // ByteBuffer.wrap shares the array, so writes through this object appear in the caller's
        // array.
        this.map = map;
        this.buffer = ByteBuffer.wrap(this.map);
    }

    /**
     * Deep copy constructor for TH01WaferMap objects
     * @param wafermap template object the new object is deep copied from
     */
    public TH01WaferMap(final TH01WaferMap wafermap) {
        // The copy has its own array, so changes to either object don't affect the other.
        this.map = Arrays.copyOf(wafermap.map, wafermap.map.length);
        this.buffer = ByteBuffer.wrap(this.map);
    }

    /**
     * The wafermap ID is WMAP
     *
     * @return always "WMAP"
     */
    public String getMapId() {
        return "WMAP";
    }

    /**
     * The version of the wafermap is always TH01
     *
     * @return always "TH01"
     */
    public String getVersion() {
        return "TH01";
    }

    /**
     * Returns the 12-character lot-id.
     *
     * @return a string with the lot-id.
     * @throws Th01Exception
     */
    public String getLotId() throws Th01Exception {
        return getStringFromBuffer(LOTID_OFFSET, LOTID_LENGTH);
    }

    /**
     * Returns the wafer-id of the wafermap as int.
     *
     * @return the wafer-id.
     * @throws NumberFormatException
     * @throws Th01Exception
     */
    public int getWaferId() throws NumberFormatException, Th01Exception {
        return new Integer(getStringFromBuffer(WAFERID_OFFSET, WAFERID_LENGTH)).intValue();
    }

    public Date getDate() throws ParseException, Th01Exception {

        // The date and time are read only when the array reaches past both fields. Otherwise a
        // Th01Exception is thrown instead of a buffer error.
        if (buffer.array().length > TIME_OFFSET && buffer.array().length > PROGID_OFFSET) {
            String date = getStringFromBuffer(DATE_OFFSET, DATE_LENGTH);
            String time = getStringFromBuffer(TIME_OFFSET, TIME_LENGTH);
            // The date and time fields are parsed together, for example "31.12.23" and "14:05:09".
            SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yy HH:mm:ss");
            return sdf.parse(date + " " + time);
        } else {
            throw new Th01Exception("The wafermap is smaller than the requested offset!");
        }
    }

    public void setDate(final Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        setStringInBuffer(DATE_OFFSET, dateFormat.format(date), DATE_LENGTH);
        setStringInBuffer(TIME_OFFSET, timeFormat.format(date), TIME_LENGTH);
    }

    public int getRepeatCnt() throws NumberFormatException, Th01Exception {
        return new Integer(getStringFromBuffer(REPEATCNT_OFFSET, REPEATCNT_LENGTH)).intValue();
    }

    public String getProgId() throws Th01Exception {
        return getStringFromBuffer(PROGID_OFFSET, PROGID_LENGTH);
    }

    public int getFailCnt() throws Th01Exception {
        return getUnsignedShortFromBuffer(FAILCNT_OFFSET);
    }

    public int getPassCnt() throws Th01Exception {
        return getUnsignedShortFromBuffer(PASSCNT_OFFSET);
    }

    public int getTotalCnt() throws Th01Exception {
        return getUnsignedShortFromBuffer(TOTALCNT_OFFSET);
    }

    public int getYield() throws Th01Exception {
        return getShortFromBuffer(YIELD_OFFSET);
    }

    public int getNeff() throws Th01Exception {
        return getUnsignedShortFromBuffer(NEFF_OFFSET);
    }

    public char getFlat() throws Th01Exception {
        char flat = (char) buffer.get(FLAT_OFFSET);
        // A flat outside N, O, S and W makes Validate throw IllegalArgumentException.
        Validate.isTrue(Arrays.asList(new Character[]{'N', 'O', 'S', 'W'}).contains(flat), "The flat in the wafermap is invalid.");
        return flat;
    }

    public int getCats() throws Th01Exception {
        return getByteFromBuffer(CATS_OFFSET).byteValue();
    }

    public int getDiameter() throws Th01Exception {
        return getIntegerFromBuffer(DIAMETER_OFFSET);
    }

    public int getXSize() throws Th01Exception {
        return getIntegerFromBuffer(XSIZE_OFFSET);
    }

    public int getYSize() throws Th01Exception {
        return getIntegerFromBuffer(YSIZE_OFFSET);
    }

    public int getMaxX() throws Th01Exception {
        return getIntegerFromBuffer(MAXX_OFFSET);
    }

    public int getMaxY() throws Th01Exception {
        return getIntegerFromBuffer(MAXY_OFFSET);
    }

    public int getMinX() throws Th01Exception {
        return getIntegerFromBuffer(MINX_OFFSET);
    }

    public int getMinY() throws Th01Exception {
        return getIntegerFromBuffer(MINY_OFFSET);
    }

    public Integer getRefX1() throws Th01Exception {
        return getReferenceDie(REFX1_OFFSET);
    }

    public Integer getRefY1() throws Th01Exception {
        return getReferenceDie(REFY1_OFFSET);
    }

    public Integer getRefX2() throws Th01Exception {
        return getReferenceDie(REFX2_OFFSET);
    }

    public Integer getRefY2() throws Th01Exception {
        return getReferenceDie(REFY2_OFFSET);
    }

    /**
     * Returns the amount of dies in the wafermap of the given bincode.
     * @param bincode   The bincode for which the amount is wanted
     * @return The amount of dies of a specific bincode.
     * @throws Th01Exception
     */
    public int getCatSummary(final int bincode) throws Th01Exception {
        // Each category summary slot is a 2-byte short, so bincode n sits at CATSUMMARY_OFFSET +
        // 2n. For example, bincode 3 is read from offset 162.
        return getShortFromBuffer(CATSUMMARY_OFFSET + bincode * 16 / 8);
    }

    /**
     * Returns whether the bincode is defined as pass in the wafermap.
     * @param bincode   The bincode to check
     * @return whether or not the current bincode is defined as pass in the wafermap.
     * @throws Th01Exception
     */
    public boolean isPassCat(final int bincode) throws Th01Exception {
        // The pass categories are a 4-byte big-endian bit field, so bincodes 0-7 live in the last
        // byte (offset 267) and higher bincodes in earlier bytes. For example, bincode 9 reads
        // byte 266 with mask 0x02.
        byte b = getByteFromBuffer(PASSCATS_OFFSET + 3 - bincode / 8);
        byte mask = (byte) (1 << bincode % 8);
        return (b & mask) == mask;
    }

    /**
     * Returns a lightweight list of TH01Die objects in the wafermap. Because it is a lightweight lis, the memory usage will not be an issue.
     *
     * @return A lightweight list of TH01Die objects.
     */
    public List<TH01Die> getDies() {
        /*
         * Uses a lazy initialization. Because the TH01Dies don't need to be initialized yet, only when the TH01Die is needed. Par ex for (TH01Die d: TH01WaferMap.getDies()) { etc }
         * Is only creating one TH01Die at a time instead of a processing the whole Collection.
         */
        return new AbstractList<TH01Die>() {
            @Override
            public TH01Die get(final int index) {
                // Each call builds a new TH01Die over the current buffer instead of caching one,
                // so memory stays flat while iterating. The die's index selects its 6-byte record
                // after the header.
                return new TH01Die(index, buffer);
            }

            @Override
            public int size() {
                // The die count is derived from the array length rather than a header field. For
                // example, a 300-byte map holds (300 - 288) / 6 = 2 dies, and a trailing partial
                // record is ignored.
                return (map.length - HEADER_LENGTH) / DIE_LENGTH;
            }
        };
    }

    public int getNumberOfColumns() throws Th01Exception {
        int columns;

        // With the flat at W or O the wafer lies sideways, so columns run along y. With N or S,
        // columns run along x.
        if (getFlat() != 'S' && getFlat() != 'N') {
            columns = getMaxY() - getMinY();
        } else {
            columns = getMaxX() - getMinX();
        }

        Math.abs(columns);
        // The count includes both ends. For example, min -2 and max 4 give 7 columns.
        columns++;

        return columns;
    }

    public int getNumberOfRows() throws Th01Exception {
        int rows;

        if (getFlat() != 'S' && getFlat() != 'N') {
            // This mirrors getNumberOfColumns: the axis that is not used for columns is used for
            // rows.
            rows = getMaxX() - getMinX();
        } else {
            rows = getMaxY() - getMinY();
        }

        Math.abs(rows);
        rows++;

        return rows;
    }

    public String getProberId() throws Th01Exception {
        return getStringFromBuffer(PROBERID_OFFSET, PROBERID_LENGTH);
    }

    public String getDeviceId() throws Th01Exception {
        return getStringFromBuffer(DEVICE_OFFSET, DEVICE_LENGTH);
    }

    public void setMinX(int x) {
        buffer.position(MINX_OFFSET);
        buffer.putInt(x);
    }

    public void setMaxX(int x) {
        buffer.position(MAXX_OFFSET);
        buffer.putInt(x);
    }

    public void setMinY(int y) {
        buffer.position(MINY_OFFSET);
        buffer.putInt(y);
    }

    public void setMaxY(int y) {
        buffer.position(MAXY_OFFSET);
        buffer.putInt(y);
    }

    /**
     * Rotates the wafermap object right 90 degrees
     * @throws Th01Exception
     */
    public void rotateRight() throws Th01Exception {
        // A right rotation maps each die (x, y) to (y, -x). The header ranges, the flat, the sizes
        // and the reference dies must all follow the same mapping to stay consistent with the die
        // records.
        updateDieCoordinates();
        updateDieRanges();

        rotateFlatRight();
        swapXYSize();

        //update reference dies
        Integer x1 = getRefX1();
        Integer y1 = getRefY1();
        Integer x2 = getRefX2();
        Integer y2 = getRefY2();

        if (y1 != null) {
            setRefX1(y1);
        }
        if (x1 != null) {
            setRefY1(-1 * x1);
        }
        if (y2 != null) {
            setRefX2(y2);
        }
        if (x2 != null) {
            setRefY2(-1 * x2);
        }
    }


    public void setFlat(final char flat) {
        // The same set of flats is accepted here as in getFlat, so every stored flat can be read
        // back.
        Validate.isTrue(Arrays.asList(new Character[]{'N', 'O', 'S', 'W'}).contains(flat), "The flat in the wafermap is invalid.");
        buffer.position(FLAT_OFFSET);
        buffer.put((byte) flat);
    }

    /**
     * This returns the backing array itself rather than a copy. Later setters modify it in place.
     */
    public byte[] toBytes() {
        return buffer.array();
    }

    /**
     * Translates all dies x coordinates in the given amount and updates the wafermap header accordingly
     * @param offset the translation offset
     * @throws Th01Exception
     */
    public void shiftX(short offset) throws Th01Exception {
        for (TH01Die die : getDies()) {
            // The die stores a short, so coordinates beyond the short range wrap around.
            die.setXCoord(die.getXCoord() + offset);
        }
        // The header min and max are shifted by the same offset, so they keep matching the die
        // coordinates.
        updateMinMaxX(offset);
    }

    /**
     * Translates all dies y coordinates in the given amount and updates the wafermap header accordingly
     * @param offset the translation offset
     * @throws Th01Exception
     */
    public void shiftY(short offset) throws Th01Exception {
        for (TH01Die die : getDies()) {
            die.setYCoord(die.getYCoord() + offset);
        }
        updateMinMaxY(offset);
    }

    /**
     * Gets die at the specified coordinates
     *
     * @param x the x coordinate of the wanted die
     * @param y the y coordinate of the wanted die
     * @return The die at the specified coordinates
     */
    public TH01Die dieAt(final int x, final int y) throws InvalidDieException {
        // This is a linear scan, and the first die matching both coordinates is returned.
        for (TH01Die die : getDies()) {
            if (die.getXCoord() == x && die.getYCoord() == y) {
                return die;
            }
        }
        // A Th01Exception is not used here. A missing die raises InvalidDieException, which
        // wafermap() relies on to leave the position null.
        throw new InvalidDieException(String.format("Invalid coordinates (%d, %d)", x, y));
    }

    /**
     * Sets all dies in this wafermap according to the given list<br>
     * Updates min and max values of x and y<br>
     * Calculates the NEFF
     *
     * @param dies the list of dies that will be placed in this wafermap
     */
    public void setDies(final List<TH01Die> dies) {
        // setDies replaces the backing array, so arrays obtained earlier from toBytes() or the
        // byte[] constructor no longer see later changes.
        this.map = copyMap(dies);
        this.buffer = ByteBuffer.wrap(this.map);

        // This must run after the new buffer is wrapped, because createSummary writes each die
        // into it. An empty list makes Collections.max throw NoSuchElementException before any
        // count is written.
        Map<Integer, Integer> cats = createSummary(dies);
        setCats(Collections.max(cats.keySet()).intValue());
        createCatSummary(cats);

        setNeff((short) dies.size());
        // Here only bin 1 counts as a pass, regardless of the pass-category field in the header.
        int passes = calculatePasses(cats);
        // Yield is an integer percentage. For example, 45 passes out of 60 dies gives 75.
        setYield((short) (passes * 100 / dies.size()));
        setPassCnt(passes);
        setFailCnt((short) (dies.size() - (passes)));

        calculateMinMax(dies);

    }

    public void setNeff(final int neff) {
        buffer.position(NEFF_OFFSET);
        buffer.putShort((short) neff);
    }

    /**
     * Sets the prober id to the given string
     *
     * @param proberId new prober id
     */
    public void setProberId(String proberId) {
        setStringInBuffer(PROBERID_OFFSET, proberId, 16);
    }

    public String getMeasurementType() throws Th01Exception {
        return getStringFromBuffer(MEAS_TYPE_OFFSET, MEAS_TYPE_LENGTH);
    }

    public void setMeasurementType(String measurementType) {
        setStringInBuffer(MEAS_TYPE_OFFSET, measurementType, MEAS_TYPE_LENGTH);
    }

    public String getProductId() throws Th01Exception {
        return getStringFromBuffer(PRODUCT_ID_OFFSET, PRODUCT_ID_LENGTH);
    }

    public void setProductId(String productId) {
        setStringInBuffer(PRODUCT_ID_OFFSET, productId, PRODUCT_ID_LENGTH);
    }

    public void setWaferId(final byte waferId) {
        // The decimal text of the byte fills the 2-byte field, for example 7 becomes "7 ".
        // Three-digit values are cut to two characters.
        setStringInBuffer(WAFERID_OFFSET, "" + waferId, WAFERID_LENGTH);
    }

    public String getReserve() throws Th01Exception {
        return getStringFromBuffer(RESERVE_OFFSET, RESERVE_LENGTH);
    }

    public void setReserve(final String reserveField) {
        setStringInBuffer(RESERVE_OFFSET, reserveField, RESERVE_LENGTH);
    }

    public void setLotId(String lotId) {
        setStringInBuffer(LOTID_OFFSET, lotId, LOTID_LENGTH);
    }

    public List<Integer> getPassCats() throws Th01Exception {
        int passCats = getIntegerFromBuffer(PASSCATS_OFFSET);
        return extractPassCodes(passCats);
    }

    public TH01Die[][] wafermap() throws Th01Exception {
        TH01Die[][] wafermap = new TH01Die[getNumberOfRows()][];

        for (int i = 0; i < getNumberOfRows(); i++) {
            TH01Die[] row = new TH01Die[getNumberOfColumns()];

            for (int j = getNumberOfColumns() - 1; j >= 0; j--) {
                // Row i holds y = minY + i and column j holds x = minX + j; with the flat at W or O
                // the axes swap, as in the row and column counts. Positions with no die stay null.
                boolean sideways = getFlat() != 'S' && getFlat() != 'N';
                int y = getMinY() + (sideways ? j : i);
                int x = getMinX() + (sideways ? i : j);

                TH01Die die;
                try {
                    die = dieAt((short) x, (short) y);
                    row[j] = die;
                } catch (InvalidDieException e) {
                    row[j] = null;
                }
            }
            // Rows are stored bottom-up, so the row at the lowest coordinate (minY, or minX when
            // sideways) ends up at the last index of the array.
            wafermap[getNumberOfRows() - (i + 1)] = row;
        }
        return wafermap;
    }

    /**
     * The field is rebuilt from scratch, so any category not in the list is cleared. addPassCode
     * only adds a bit.
     */
    public void setPassCats(List<Integer> passCategories) throws Th01Exception {
        int passCats = 0;
        for (int bc : passCategories) {
            passCats |= codeForBincode(bc);
        }

        setIntegerInBuffer(PASSCATS_OFFSET, passCats);

        updatePassAndFailCount();
    }

    /**
     * Adds the given pass category to the pass category in the header of
     * this wafermap
     *
     * @param passCode new pass category to be added
     * @throws Th01Exception
     */
    public void addPassCode(int passCode) throws Th01Exception {
        int passCats = getIntegerFromBuffer(PASSCATS_OFFSET);
        int newPassCats = passCats | codeForBincode(passCode);
        setIntegerInBuffer(PASSCATS_OFFSET, newPassCats);

        updatePassAndFailCount();
    }

    /**
     * All 32 bits of the pass-category field are scanned, and the set bits are returned in
     * ascending bincode order.
     */
    static List<Integer> extractPassCodes(int passCats) {
        List<Integer> passCategories = new ArrayList<Integer>();
        for (int i = 0; i < 32; ++i) {
            int checkvalue = codeForBincode(i);
            if ((passCats & checkvalue) == checkvalue) {
                passCategories.add(Integer.valueOf(i));
            }
        }
        return passCategories;
    }

    private static int codeForBincode(int bc) {
        // A bincode maps to its bit in the pass field, for example 3 becomes 8 and 31 the sign bit.
        return 1 << bc;
    }

    private void updatePassAndFailCount() throws Th01Exception {
        List<Integer> passDies = getPassCats();
        int pass = 0;
        for (int pc : passDies) {
            int catCnt = getCatSummary(pc);
            pass += catCnt;
        }

        setPassCnt((short) pass);

        int neff = getNeff();
        int fail = neff - pass;
        setFailCnt((short) fail);

        // This recomputes the yield from the summary counts of the pass categories and the NEFF
        // already in the header.
        int yield = neff == 0 ? 0 : (pass * 100) / neff;
        setYield((short) yield);
    }

    private String getStringFromBuffer(int offset, int length) throws Th01Exception {
        byte[] bytes = new byte[length];
        try {
            buffer.position(offset);
            buffer.get(bytes, 0, length);
            // trim() strips the space padding written by setStringInBuffer. It uses the platform
            // default charset, as getBytes does.
            return new String(bytes).trim();
        } catch (Exception e) {
            throw new Th01Exception(e);
        }
    }

    private void setStringInBuffer(int offset, String val, int maxlength) {

        // The value is left-justified and padded with spaces to the field width, then cut to
        // maxlength. For example, "AB" in a 4-byte field becomes "AB  ". Text longer than the
        // field is truncated.
        String formatted = String.format("%-" + maxlength + "s", val);
        byte[] buff = formatted.getBytes();
        buffer.position(offset);

        if (maxlength > buff.length) {
            buffer.put(buff);
        } else {
            buffer.put(buff, 0, maxlength);
        }
    }

    private int getShortFromBuffer(int offset) throws Th01Exception {
        try {
            return buffer.getShort(offset);
        } catch (IndexOutOfBoundsException e) {
            throw new Th01Exception(e);
        }
    }

    private int getUnsignedShortFromBuffer(int offset) throws Th01Exception {
        int s = getShortFromBuffer(offset);
        if (s < 0) {
            // This converts a signed short to its unsigned value. For example, -1 becomes 65535.
            s += 0xFFFF + 1;
        }
        return s;
    }

    private Byte getByteFromBuffer(int offset) throws Th01Exception {
        try {
            return Byte.valueOf(buffer.get(offset));
        } catch (IndexOutOfBoundsException e) {
            throw new Th01Exception(e);
        }
    }

    private int getIntegerFromBuffer(int offset) throws Th01Exception {
        try {
            return buffer.getInt(offset);
        } catch (IndexOutOfBoundsException e) {
            throw new Th01Exception(e);
        }
    }

    private void setIntegerInBuffer(int offset, int value) {
        buffer.putInt(offset, value);
    }

    private Integer getReferenceDie(int offset) throws Th01Exception {
        int x = getIntegerFromBuffer(offset);
        // The values 32000 and 0xFFFF mean that no reference die is set, so the getter returns
        // null. rotateRight leaves null references untouched.
        if (x != 32000 && x != 0xFFFF) {
            return Integer.valueOf(x);
        }
        return null;
    }

    private void setRefY2(int y2) {
        buffer.position(REFY2_OFFSET);
        buffer.putInt(y2);
    }

    private void setRefX2(int x2) {
        buffer.position(REFX2_OFFSET);
        buffer.putInt(x2);
    }

    private void setRefY1(int y1) {
        buffer.position(REFY1_OFFSET);
        buffer.putInt(y1);
    }

    private void setRefX1(int x1) {
        buffer.position(REFX1_OFFSET);
        buffer.putInt(x1);
    }

    private void swapXYSize() throws Th01Exception {
        int xSize = getXSize();
        int ySize = getYSize();

        setXSize(ySize);
        setYSize(xSize);
    }

    private void setXSize(final int xSize) {
        buffer.position(XSIZE_OFFSET);
        buffer.putInt(xSize);
    }

    private void setYSize(final int ySize) {
        buffer.position(YSIZE_OFFSET);
        buffer.putInt(ySize);
    }

    private void rotateFlatRight() throws Th01Exception {
        Character flat = getFlat();
        switch (flat) {
            case 'N':
                setFlat('O');
                break;
            case 'O':
                setFlat('S');
                break;
            case 'S':
                setFlat('W');
                break;
            case 'W':
                setFlat('N');
                break;
            case 'E':
                setFlat('S');
                break;
            default:
                break;
        }
    }

    private void updateDieRanges() throws Th01Exception {
        int minX = getMinX();
        int maxX = getMaxX();
        int minY = getMinY();
        int maxY = getMaxY();

        // These follow from (x, y) -> (y, -x). Negating x swaps its bounds. For example, x in [-3,
        // 5] becomes a y range of [-5, 3].
        setMinX(minY);
        setMaxX(maxY);
        setMinY(-maxX);
        setMaxY(-minX);
    }

    private void updateDieCoordinates() {
        for (TH01Die die : getDies()) {
            int x = die.getXCoord();
            int y = die.getYCoord();

            die.setXCoord(y);
            die.setYCoord(-x);
        }
    }

    private void updateMinMaxX(short i) throws Th01Exception {
        int minX = getMinX();
        int maxX = getMaxX();
        setMinX(minX + i);
        setMaxX(maxX + i);
    }

    private void updateMinMaxY(short i) throws Th01Exception {
        int minY = getMinY();
        int maxY = getMaxY();
        setMinY(minY + i);
        setMaxY(maxY + i);
    }

    private byte[] copyMap(final List<TH01Die> dies) {
        // The header and any die bytes that still fit are kept. New die records past the old
        // length start as zeros.
        final int size = HEADER_LENGTH + DIE_LENGTH*dies.size();
        final byte[] newmap = new byte[size];

        for (int i = 0; i < newmap.length; i++) {
            if (i < map.length) {
                newmap[i] = map[i];
            }
            else {
                newmap[i] = 0;
            }
        }
        return newmap;
    }

    private void calculateMinMax(List<TH01Die> dies) {
        if (dies.size() > 0) {
            int minX = dies.get(0).getXCoord();
            int maxX = dies.get(0).getXCoord();
            int minY = dies.get(0).getYCoord();
            int maxY = dies.get(0).getYCoord();

            for (TH01Die d : dies) {
                if (d.getXCoord() < minX) {
                    minX = d.getXCoord();
                }
                if (d.getXCoord() > maxX) {
                    maxX = d.getXCoord();
                }
                if (d.getYCoord() < minY) {
                    minY = d.getYCoord();
                }
                if (d.getYCoord() > maxY) {
                    maxY = d.getYCoord();
                }
            }

            setMinX(minX);
            setMaxX(maxX);
            setMinY(minY);
            setMaxY(maxY);
        }
    }

    private int calculatePasses(Map<Integer, Integer> cats) {
        int BIN_1 = 1;
        return cats.get(BIN_1) == null ? 0 : cats.get(BIN_1);
    }

    private void setFailCnt(final int i) {
        buffer.position(FAILCNT_OFFSET);
        buffer.putShort((short) i);
    }

    private void setPassCnt(final int passcount) {
        buffer.position(PASSCNT_OFFSET);
        buffer.putShort((short) passcount);
    }

    private void setYield(int i) {
        buffer.position(YIELD_OFFSET);
        buffer.putShort((short) i);
    }

    private void createCatSummary(Map<Integer, Integer> cats) {
        for (int k = 0; k < 32; k++) {
            // All 32 summary slots are written, and bincodes with no dies are set to 0.
            int val = cats.containsKey(k) ? cats.get(k) : 0;
            setCatSummary(k, val);
        }
    }

    private void setCatSummary(final int k, final int amount) {
        final int position = CATSUMMARY_OFFSET + k * 16 / 8;
        buffer.position(position);
        buffer.putShort((short) amount);
    }

    private void setCats(int cat) {
        buffer.position(CATS_OFFSET);
        buffer.put((byte) cat);
    }

    private Map<Integer, Integer> createSummary(final List<TH01Die> dies) {
        Map<Integer, Integer> cats = new HashMap<Integer, Integer>();
        for (int i = 0; i < dies.size(); i++) {
            TH01Die d = dies.get(i);
            // Each die is written first and then read back from the buffer, so the summary counts
            // the bincode as it is actually stored.
            d.writeDieToBuffer(i, buffer);

            TH01Die die = new TH01Die(i, buffer);
            if (cats.keySet().contains(die.getBincode())) {
                int amount = cats.get(die.getBincode());
                cats.put(die.getBincode(), ++amount);
            } else {
                cats.put(die.getBincode(), 1);
            }
        }
        return cats;
    }
}
