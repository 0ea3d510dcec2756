/*
 * Reads and edits a binary wafer map held in one byte array: a 288-byte header of fixed-offset
 * text and big-endian number fields, followed by 6-byte die records. Static create methods read
 * the version and pick a format-specific class and adapter, either from a stream or from a bundled
 * template. Getters and setters go through one shared ByteBuffer, and the relative setters move
 * its position, so no code may rely on that position between calls. Die lookup by coordinate goes
 * through a cache that shiftX, shiftY, rotateRight and setDies clear before they move or replace
 * dies. setDies rebuilds the array and then recomputes the counts, category summary, yield and
 * coordinate ranges from the new dies.
 */
package com.quariro.th01;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.quariro.th01.exception.InvalidDieException;
import com.quariro.th01.exception.Th01Exception;
import com.quariro.th01.impl.Th01Wafermap;
import com.quariro.th01.impl.Th02Wafermap;
import com.quariro.th01.impl.Tha2Wafermap;
import com.quariro.th01.impl.adapter.Th01WafermapAdapter;
import com.quariro.th01.impl.adapter.Th02WafermapAdapter;
import com.quariro.th01.impl.adapter.ThDieAdapter;
import com.quariro.th01.impl.adapter.Tha2WafermapAdapter;
import com.quariro.th01.impl.util.BufferUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

import static java.util.Arrays.asList;

public abstract class ThWafermap {

	/**
	 * A die counts toward the effective total (Neff) unless its status is ink only, skipped,
	 * invalid or retested. setDies and createSummary both use this test to count dies and
	 * categories.
	 */
	public static final Predicate<THDie> IS_VALID_DIE_PREDICATE = new Predicate<THDie>() {

		@Override
		public boolean apply(@Nullable THDie die) {
			return !asList(DieStatus.INK_ONLY, DieStatus.SKIPPED, DieStatus.INVALID, DieStatus.RETESTED).contains(die.getStatus());
		}
	};


	/**
	 * Big-endian view over map. setDies replaces it together with map, and each relative setter
	 * leaves its position just after the field it wrote.
	 */
	protected ByteBuffer buffer;
	
	/**
	 * Raw map bytes, header then die records; the die count is derived from the length of this
	 * array.
	 */
	protected byte[] map;

    /**
     * Coordinate-to-die index built lazily by getDieMap; null means it must be rebuilt on the next
     * lookup.
     */
    protected Map<Coord, THDie> dies = null;
	
	protected ThWafermap(byte[] wafermap){
		buffer = ByteBuffer.wrap(wafermap);
		// Set explicitly so that header shorts and ints are read most significant byte first.
		buffer.order(ByteOrder.BIG_ENDIAN);
		this.map = wafermap;
	}

    /**
     * Orders maps by header date and time. A parse failure becomes a RuntimeException because
     * compare can't throw checked exceptions.
     */
    public static final Comparator<ThWafermap> COMPARE_BY_DATE_IN_TH_WAFERMAP = new Comparator<ThWafermap>() {
        @Override
        public int compare(ThWafermap thWafermap1, ThWafermap thWafermap2) {
            try {
                return thWafermap1.getDate().compareTo(thWafermap2.getDate());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };


    public static final Predicate<ThWafermap> IS_POSTPROCESSING_PREDICATE = new Predicate<ThWafermap>(){
        @Override
        public boolean apply(ThWafermap th){
            try{
                // Matches only when the prober id string read from the header equals this value
                // exactly; checked exceptions are rethrown unchecked.
                return th.getProberId().equals("INK_TH01");
            }catch(Th01Exception e){
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Trims the version before comparing and knows only TH01 and TH02. Unlike the stream factory,
     * it does no map id check and returns the raw class with no adapter.
     */
    @Deprecated
    public static ThWafermap create(byte[] buff){
		ByteBuffer b = ByteBuffer.wrap(buff);
		String version = BufferUtil.getStringFromBuffer(b, VERSION_OFFSET, VERSION_LENGTH);
	
		if (version.trim().equals("TH01")) {
			return new Th01Wafermap(buff);
		} else if(version.trim().equals("TH02")){
			return new Th02Wafermap(buff);
		} else {
			throw new AssertionError("Unsupported wafermap format: " + version.trim());
		}	
	}

    public static IThWafermap create(InputStream inputStream) throws Exception {
        BufferedInputStream is = new BufferedInputStream(inputStream);
        byte[] mapIdBuff = new byte[MAP_ID_LENGTH];
        byte[] versionBuff = new byte[VERSION_LENGTH];
        // The read limit covers the 8 header bytes read below, so reset can return to the first
        // byte and the whole map, header included, reaches the constructor.
        is.mark(MAP_ID_LENGTH + VERSION_LENGTH + 2);
        IOUtils.readFully(is, mapIdBuff);
        // Decoded with the platform default charset; anything other than exactly WMAP is rejected.
        String mapId = new String(mapIdBuff);
        if(!mapId.equals("WMAP")) {
            throw new AssertionError("Invalid map id: " + mapId);
        }
        IOUtils.readFully(is, versionBuff);
        String version = new String(versionBuff);
        is.reset();
        // Versions compare exactly with no trimming, unlike the deprecated byte-array factory.
        if(version.equals("TH01")) {
            return new Th01WafermapAdapter(new Th01Wafermap(IOUtils.toByteArray(is)));
        } else if(version.equals("TH02")) {
            return new Th02WafermapAdapter(new Th02Wafermap(IOUtils.toByteArray(is)));
        } else if (version.equals("THA2")) {
            // THA2 is handed the stream itself rather than all of its bytes up front.
            return new Tha2WafermapAdapter(new Tha2Wafermap(is));
        } else {
            throw new AssertionError("Unsupported version " + version);
        }
    }

    public static IThWafermap create(String version) throws Exception {
        // Each known version loads its own template from the classpath; any other value fails with
        // AssertionError.
        Validate.notNull(version);
        if(version.equals("TH01")){
            InputStream is = ThWafermap.class.getClassLoader().getResourceAsStream("template.th01");
            // TH01 and TH02 read the stream fully inside create, so it can be closed as soon as
            // create returns.
            try {
                return ThWafermap.create(is);
            } finally {
                is.close();
            }
        } else if(version.equals("TH02")) {
            InputStream is = ThWafermap.class.getClassLoader().getResourceAsStream("template.th02");
            try {
                return ThWafermap.create(is);
            } finally {
                is.close();
            }
        } else if(version.equals("THA2")) {
            // Left open: a THA2 map reads its dies from this stream when they are asked for.
            InputStream is = ThWafermap.class.getClassLoader().getResourceAsStream("template.tha2");
            return ThWafermap.create(is);
        } else {
            throw new AssertionError("Invalid type " + version);
        }
    }

    /**
     * mapid 0              0   4
     * version 1            4   4
     * lotid 2              8   12
     * waferid 3            20  2
     * repeat cnt           22  2
     * date 4               24  8
     * time 5               32  8
     * progid 6             40  16
     * productid            56  8
     * ILCHIPTESTER 7       64  12
     * proberid             76  16
     * probecard            108 16
     * operator             124 16
     * temp                 140 2
     * failcnt 8            142 2
     * passcnt 9            144 4
     * totalcnt 10          148 2
     * yield                150 2
     * Neff 11           	152 2
     * flat                 154 1
     * cats                 155 1
     */

	public static final int HEADER_LENGTH = 288;
	/**
	 * Size of each die record after the header. For example, an 888-byte map holds (888 - 288) / 6
	 * = 100 dies.
	 */
	public static final int DIE_LENGTH = 6;

	public static final int MAP_ID_OFFSET = 0;
	public static final int VERSION_OFFSET = 4; // 0x04 (TH01)
	public static final int LOTID_OFFSET = 8; // 0x08 (TH01)
	public static final int WAFERID_OFFSET = 20; // 0x14
	public static final int REPEATCNT_OFFSET = 22; // 0x16
	public static final int DATE_OFFSET = 24;   // 0x18
	public static final int TIME_OFFSET = 32;   // 0x20
	public static final int PROGID_OFFSET = 40;  // 0x28 (TH01)
	public static final int PROBERID_OFFSET = 76;   // 0x4C
	public static final int PROBECARD_OFFSET = 108; // 0x6C
	public static final int FAILCNT_OFFSET = 142;
	public static final int PASSCNT_OFFSET = FAILCNT_OFFSET + 2;
	public static final int TOTALCNT_OFFSET = PASSCNT_OFFSET + 4;
	public static final int YIELD_OFFSET = TOTALCNT_OFFSET + 2;
	public static final int NEFF_OFFSET = YIELD_OFFSET + 2;
	public static final int FLAT_OFFSET = NEFF_OFFSET + 2;
	public static final int CATS_OFFSET = FLAT_OFFSET + 1;
	/**
	 * Holds 32 two-byte category counts: 156 plus 64 bytes reaches the diameter at 220.
	 */
	public static final int CATSUMMARY_OFFSET = CATS_OFFSET + 1; // 156 -> 0x9C (TH01)
	public static final int DIAMETER_OFFSET = CATSUMMARY_OFFSET + 64; // 220 -> 0xDC (TH01)
	public static final int XSIZE_OFFSET = DIAMETER_OFFSET + 4; // 224 -> 0xE0 (TH01)
	public static final int YSIZE_OFFSET = XSIZE_OFFSET + 4; // 228 -> 0xE4 (TH01)
	public static final int MAXX_OFFSET = YSIZE_OFFSET + 4; // 232  -> 0xE8 (TH01)
	public static final int MAXY_OFFSET = MAXX_OFFSET + 4; // 236 -> 0xEC (TH01)
	public static final int MINX_OFFSET = MAXY_OFFSET + 4; // 240 -> 0xF0 (TH01)
	public static final int MINY_OFFSET = MINX_OFFSET + 4; // 244 -> 0xF4 (TH01)
	public static final int REFX1_OFFSET = MINY_OFFSET + 4; // 248 -> 0xF8 (TH01)
	public static final int REFY1_OFFSET = REFX1_OFFSET + 4; // 252 -> 0xFC (TH01)
	public static final int REFX2_OFFSET = REFY1_OFFSET + 4;
	public static final int REFY2_OFFSET = REFX2_OFFSET + 4;
	/**
	 * Four-byte bitmask at offset 264, where a set bit n marks bincode n as a pass category.
	 */
	public static final int PASSCATS_OFFSET = REFY2_OFFSET + 4; // 0x108 for TH01
	public static final int MEAS_TYPE_OFFSET = PASSCATS_OFFSET + 4 ; // 0x10C for TH01
	
	public static final int DEVICE_OFFSET = 64;
	public static final int PRODUCT_ID_OFFSET = 56;
	
	public static final int RESERVE_OFFSET = 272; // 0x110 for TH01
	
	public static final int TEMP_OFFSET = FAILCNT_OFFSET-2; // 140
	public static final int OPERATOR_LENGTH = 16;
	public static final int OPERATOR_OFFSET = 124;
	
	public static final int MAP_ID_LENGTH = 4; // 'WMAP' -> 0x57 0x4D 0x41 0x50
	public static final int VERSION_LENGTH = 4; // ex. 'TH01' -> 0x54 0x48 0x30 0x31
	public static final int LOTID_LENGTH = 12;
	public static final int WAFERID_LENGTH = 2;
	public static final int REPEATCNT_LENGTH = 2;
	public static final int DATE_LENGTH = 8;
	public static final int TIME_LENGTH = 8;
	public static final int PROGID_LENGTH = 16;
	public static final int PROBERID_LENGTH = 16;
	public static final int DEVICE_LENGTH = 12;
	public static final int MEAS_TYPE_LENGTH = 4;
	public static final int PRODUCT_ID_LENGTH = 8;
	public static final int RESERVE_LENGTH = 16;
	public static final int PROBECARD_LENGTH = 16;
	
	public String getMapId() throws Th01Exception{
		return BufferUtil.getStringFromBuffer(buffer, MAP_ID_OFFSET, MAP_ID_LENGTH);
	}
	
	public byte[] getMap() throws Th01Exception {
		// Callers get the live backing bytes.
		return map;
	}
	
	
	public String getVersion() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(buffer, VERSION_OFFSET, VERSION_LENGTH);
	}
	
	public String getLotId() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(buffer, LOTID_OFFSET, LOTID_LENGTH);		
	}

	public int getWaferId() throws NumberFormatException, Th01Exception {
		// Parses the 2-character field as a decimal int; a non-numeric field throws
		// NumberFormatException.
		return new Integer(BufferUtil.getStringFromBuffer(buffer, WAFERID_OFFSET,WAFERID_LENGTH));

	}
	
	public Date getDate() throws ParseException, Th01Exception {
        // The array must be longer than 40 bytes so that both 8-character fields, at 24 and 32,
        // exist; a shorter map throws Th01Exception.
        if(buffer.array().length > TIME_OFFSET && buffer.array().length > PROGID_OFFSET){
            final String date = BufferUtil.getStringFromBuffer(buffer, DATE_OFFSET, DATE_LENGTH);
            final String time = BufferUtil.getStringFromBuffer(buffer, TIME_OFFSET, TIME_LENGTH);
            // Date and time are joined with a space and parsed as a single dd.MM.yy HH:mm:ss
            // value.
            final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
            return sdf.parse(date+ " "+time);
        }
        throw new Th01Exception("The wafermap is smaller than the requested offset!");
	}

	public void setDate(final Date date) {
		// Writes the same two patterns that getDate parses; each formatted string is 8 characters,
		// which fills its 8-byte field.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy"); //date
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss"); //time
		
		BufferUtil.setStringInBuffer(buffer, DATE_OFFSET, dateFormat.format(date), DATE_LENGTH);
		BufferUtil.setStringInBuffer(buffer, TIME_OFFSET, timeFormat.format(date), TIME_LENGTH);
	}

	public int getRepeatCnt() throws NumberFormatException, Th01Exception {
		return new Integer(BufferUtil.getStringFromBuffer(buffer, REPEATCNT_OFFSET, REPEATCNT_LENGTH));
	}
	
	public void setRepeatCnt(Integer repeatCnt) {
		// Stored as decimal text, which is what getRepeatCnt parses, not as a binary short.
		BufferUtil.setStringInBuffer(buffer, REPEATCNT_OFFSET, String.valueOf(repeatCnt), REPEATCNT_LENGTH);	
	}
	
	public String getProgId() throws Th01Exception{
		return BufferUtil.getStringFromBuffer(buffer, PROGID_OFFSET, PROGID_LENGTH);
	}

	public void setProgId(final String progid){
		BufferUtil.setStringInBuffer(buffer, PROGID_OFFSET, progid, PROGID_LENGTH);
	}
	
	public int getFailCnt() throws Th01Exception{
		// Unsigned 16-bit read, so stored bytes FF FF give 65535 rather than -1.
		return BufferUtil.getUnsignedShortFromBuffer(buffer, FAILCNT_OFFSET);
	}

	public int getPassCnt() throws Th01Exception{
		return BufferUtil.getUnsignedShortFromBuffer(buffer, PASSCNT_OFFSET);
	}

	public int getTotalCnt()  throws Th01Exception{
		return BufferUtil.getUnsignedShortFromBuffer(buffer, TOTALCNT_OFFSET);
	}

	public void setTotalCnt(int totalCnt)  throws Th01Exception{
		// Relative put: the position is moved to the field first and ends two bytes after it.
		buffer.position(TOTALCNT_OFFSET);
		buffer.putShort((short) totalCnt);
	}

	public int getYield() throws Th01Exception{
		// Read as a signed short, unlike the neighbouring counts.
		return BufferUtil.getShortFromBuffer(buffer, YIELD_OFFSET);
	}

	public int getNeff() throws Th01Exception{
		return BufferUtil.getUnsignedShortFromBuffer(buffer, NEFF_OFFSET);
	}

    public char getFlat() throws Th01Exception {
        // A single byte taken as a character; this absolute get leaves the buffer position
        // unchanged.
        final char flat = (char)buffer.get(FLAT_OFFSET);

        Validate.isTrue(asList('N', 'O', 'E', 'S', 'W').contains(flat), "The flat " + flat + " in the wafermap is invalid.");

        // E is reported as O, so callers and rotateFlatRight only ever see N, O, S or W.
        return flat == 'E' ? 'O' : flat;
    }

    public int getCats() throws Th01Exception{
		// The byte is widened with sign extension, so stored values above 127 come back negative.
		return BufferUtil.getByteFromBuffer(buffer, CATS_OFFSET);
	}

    /**
     * diameter 16
     * xsize 17
     * ysize 18
     * maxx 19
     * maxy 20
     * minx 21
     * miny 22
     * refdie1x 23
     * refdie1y 24
     * refdie2x 25
     * refdie2y 26
     */

    public int getDiameter() throws Th01Exception{
        // Four-byte big-endian int read; the size and range getters below read their offsets the
        // same way.
        return BufferUtil.readInteger4Bytes(buffer, DIAMETER_OFFSET);
    }

    public int getXSize() throws Th01Exception{
        return BufferUtil.readInteger4Bytes(buffer, XSIZE_OFFSET);
    }

    public int getYSize() throws Th01Exception{
        return BufferUtil.readInteger4Bytes(buffer, YSIZE_OFFSET);
    }

    public int getMaxX() throws Th01Exception{
        return BufferUtil.readInteger4Bytes(buffer, MAXX_OFFSET);
    }

    public int getMaxY() throws Th01Exception{
        return BufferUtil.readInteger4Bytes(buffer, MAXY_OFFSET);
    }

    public int getMinX() throws Th01Exception{
        return BufferUtil.readInteger4Bytes(buffer, MINX_OFFSET);
    }

    public int getMinY() throws Th01Exception{
        return BufferUtil.readInteger4Bytes(buffer, MINY_OFFSET);
    }

    public Integer getRefX1() throws Th01Exception {
        // Goes through getReferenceDie, so either of the two values that method filters comes back
        // as null.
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
 
	public int getCatSummary(int bincode) throws Th01Exception{
		// Each bincode has a two-byte slot, masked to unsigned. For example, bincode 5 reads at
		// 156 + 10 = 166.
		return 0xffff & BufferUtil.getShortFromBuffer(buffer, CATSUMMARY_OFFSET+((bincode*16)/8));
	}
	
	public boolean isPassCat(int bincode) throws Th01Exception{
		// The big-endian int puts bits 0 to 7 in its last byte, so the byte index counts back from
		// offset + 3. For example, bincode 10 reads byte 266 with mask 1 << 2 = 4, which is bit 10
		// of the int.
		byte b = BufferUtil.getByteFromBuffer(buffer, PASSCATS_OFFSET+3 - bincode/8);
		byte mask = (byte) (1 << (bincode % 8));
		return (b & mask) == mask;
	}
	
	@Deprecated
	public List<THDie> getDies() {
		// Live view: size and every element are computed from the current map and buffer fields on
		// each call, so the view follows a later setDies. Each get creates a new die object.
		return new AbstractList<THDie>() {
			public THDie get(int index) {
				return new TH01Die(index, buffer);
			}

			@Override
			public int size() {
				// Trailing bytes that don't fill a whole record are dropped by the integer
				// division.
				return (map.length - HEADER_LENGTH) / DIE_LENGTH;
			}
		};
	}

    public Iterable<? extends IThDie> getDiesIterator(){
        // Lazy: every iteration wraps each die in a fresh adapter.
        return Iterables.transform(getDies(), new Function<THDie, ThDieAdapter>() {
            @Override
            public ThDieAdapter apply(THDie thDie) {
                return new ThDieAdapter(thDie);
            }
        });
    }

	public int getNumberOfColumns() throws Th01Exception {
		// Math.abs makes the count the same if min and max were stored swapped. For example, minX
		// -3 and maxX 4 give 8 columns.
		final int columns = this.getMaxX() - this.getMinX();
		return Math.abs(columns) + 1;
	}

	public int getNumberOfRows() throws Th01Exception {
		final int rows = this.getMaxY() - this.getMinY();
		return Math.abs(rows) + 1;
	}

	public String getProberId() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(buffer, PROBERID_OFFSET, PROBERID_LENGTH);	
	}

	public String getDeviceId() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(buffer, DEVICE_OFFSET, DEVICE_LENGTH);	
		
	}

	public void setDeviceId(String deviceId) {
		BufferUtil.setStringInBuffer(buffer, DEVICE_OFFSET, deviceId, DEVICE_LENGTH);
	}
	
	// range setters
    public void setMinX(int x){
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
     * Turns the map a quarter turn. Every die and the ranges go from (x, y) to (y, -x), the flat
     * moves one step, the X and Y sizes swap, and the reference points turn the same way.
     */
    public void rotateRight() throws Th01Exception{

        // Dies go first, with the cache cleared inside; the ranges are then turned from the old
        // header values. For example, die (2, 5) becomes (5, -2).
        updateDieCoordinates();

        updateDieRanges();

        rotateFlatRight();

        swapXYSize(); // rotate wafermap by 90 degrees

        // rotate reference points
        final Integer x1 = getRefX1(), y1 = getRefY1(), x2 = getRefX2(), y2 = getRefY2();
        
        // A null reference coordinate leaves its target field holding the value it had before the
        // rotation.
        if(y1 != null){ 
        	setRefX1(y1); 
        }
        
        if(x1 != null) {
        	setRefY1(-x1); 
         }
        
        if(y2 != null) {
        	setRefX2(y2); 
        }
        
        if(x2 != null) {
        	setRefY2(-x2); 
        }
        
    }

    public void setFlat(char flat){
        // Flat is valid because it is set from internal values (N, S, W, O)
        Validate.isTrue(asList('N', 'O', 'S', 'W').contains(flat), "The flat in the wafermap is invalid.");

        buffer.position(FLAT_OFFSET);
        buffer.put((byte)flat);
    }

    public byte[] toBytes(){
        // Returns the current backing array, not a copy; after setDies this is the rebuilt array.
        return buffer.array();
    }

    public void shiftX(short offset) throws Th01Exception {
        // Cleared first so that the next lookup re-reads the shifted coordinates. For example,
        // offset 5 moves a range of -3..4 to 2..9.
        this.dies = null;
        for(THDie die :getDies()){
            die.setXCoord(die.getXCoord() + offset);
        }

        updateMinMaxX(offset);
    }

    public void shiftY(short offset) throws Th01Exception{
        this.dies = null;
        for(THDie die : getDies()){
            die.setYCoord(die.getYCoord() + offset);
        }

        updateMinMaxY(offset);
    }

    public THDie dieAt(int x, int y) throws InvalidDieException {
        // Looks up the die through the cached index, building it on first use; a coordinate with
        // no die throws instead of returning null.
        final THDie d = getDieMap().get(new Coord(x, y));

        if(d != null){
            return d;
        }else{
            throw new InvalidDieException(String.format("Invalid coordinates (%d, %d)", x, y));
        }
    }

    /**
     * Built once and cached; changes made through dies later are not reflected in the keys until
     * setDies, a shift or a rotation clears the cache. With duplicate coordinates the later die
     * wins.
     */
    public Map<Coord, THDie> getDieMap() {
        if(dies == null){
            dies = new HashMap<Coord, THDie>(getDies().size());
            for(THDie die : getDies()){
                dies.put(new Coord(die.getXCoord(), die.getYCoord()), die);
            }
        }
        return dies;
    }

    public void setDies(final List<THDie> dies){
        // The standard case places die 0 directly after the 288-byte header.
        setDies(HEADER_LENGTH, dies);
    }

    protected void setDies(int offset, List<THDie> dies){
        // Cleared because both the die list and the backing array are about to be replaced.
        this.dies = null;
        // The new array keeps the old header bytes and has room for exactly the given dies. A
        // fresh wrap is big-endian by default, the same as the constructor's.
        map = copyMap(offset, dies);
        buffer = ByteBuffer.wrap(map);
        // createSummary also writes the dies into the new array, so the header updates that follow
        // describe bytes already in place.
        final Map<Integer, Integer> cats = createSummary(offset, dies);
        // Needs at least one valid die: with none, the summary is empty and Collections.max throws
        // NoSuchElementException.
        final int maxBincode = Collections.max(cats.keySet());

        setCats(maxBincode);

        createCatSummary(cats);

        Integer neff = calculateNeffDies(dies);
        setNeff(neff);

        // Only bincode 1 counts as a pass here, not the pass-category bitmask. Integer division
        // truncates, so 2 passes out of 3 effective dies gives a yield of 66.
        int passes = calculatePasses(cats);
        setYield((short) ((passes * 100) / neff));

        setPassCnt(passes);
        setFailCnt((short) (neff - passes));

        try {
            setTotalCnt(neff);
        }catch(Th01Exception e){
            throw new RuntimeException(e); // This cannot happen;
        }
        // Ranges are taken from the given list's coordinates; an empty list leaves the old ranges
        // in place.
        calculateMinMax(dies);
    }

    /**
     * Counts the list's dies by their in-memory status, whereas createSummary tests the copies
     * read back from the buffer.
     */
    private Integer calculateNeffDies(List<THDie> dies) {
        Iterable<THDie> neffDies = Iterables.filter(dies, IS_VALID_DIE_PREDICATE);

        return ImmutableList.copyOf(neffDies).size();
    }

    public void setNeff(final int neff){
        buffer.position(NEFF_OFFSET);
        buffer.putShort((short)neff);
    }

    public void setProberId(final String proberId){
        BufferUtil.setStringInBuffer(buffer, PROBERID_OFFSET, proberId, PROBERID_LENGTH);
    }

    public String getMeasurementType()throws Th01Exception{
        return BufferUtil.getStringFromBuffer(buffer, MEAS_TYPE_OFFSET, MEAS_TYPE_LENGTH);
    }

    public void setMeasurementType(final String measurementType) {
        BufferUtil.setStringInBuffer(buffer, MEAS_TYPE_OFFSET, measurementType, MEAS_TYPE_LENGTH);
    }

    public String getProductId() throws Th01Exception{
        return BufferUtil.getStringFromBuffer(buffer, PRODUCT_ID_OFFSET, PRODUCT_ID_LENGTH);
    }

    public void setProductId(final String productId)  {
        BufferUtil.setStringInBuffer(buffer, PRODUCT_ID_OFFSET, productId, PRODUCT_ID_LENGTH);
    }

    public void setWaferId(final byte waferId){
        // The byte is written as decimal text, matching what getWaferId parses.
        BufferUtil.setStringInBuffer(buffer, WAFERID_OFFSET, ""+waferId, WAFERID_LENGTH);
    }

    public String getReserve() throws Th01Exception{
        return BufferUtil.getStringFromBuffer(buffer, RESERVE_OFFSET, RESERVE_LENGTH);
    }

    public void setReserve(final String reserveField) {
        BufferUtil.setStringInBuffer(buffer, RESERVE_OFFSET, reserveField ,RESERVE_LENGTH);
    }

    public void setLotId(final String lotId){
        BufferUtil.setStringInBuffer(buffer, LOTID_OFFSET, lotId, LOTID_LENGTH);
    }

    public List<Integer> getPassCats() throws Th01Exception{
        // For example, a stored mask of 0b110 yields pass codes [1, 2].
        int passCats = BufferUtil.readInteger4Bytes(buffer, PASSCATS_OFFSET);
        return extractPassCodes(passCats);
    }

    public String getProbecardId() {
        return BufferUtil.getStringFromBuffer(buffer, PROBECARD_OFFSET, PROBECARD_LENGTH);
    }

    public void setProbecardId(String probecardId) {
        BufferUtil.setStringInBuffer(buffer, PROBECARD_OFFSET, probecardId, PROBECARD_LENGTH);
    }
    
    public String getOperatorId() {
        return BufferUtil.getStringFromBuffer(buffer, OPERATOR_OFFSET, OPERATOR_LENGTH);
    }

    public void setOperatorId(String operatorId) {
        BufferUtil.setStringInBuffer(buffer, OPERATOR_OFFSET, operatorId, OPERATOR_LENGTH);
    }
    
    public int getTemp() {
        return BufferUtil.getShortFromBuffer(buffer, TEMP_OFFSET);
    }

    public void setTemp(int temp) {
        // Absolute put: unlike most setters here, it leaves the buffer position where it was.
        buffer.putShort(TEMP_OFFSET, (short) temp);
    }
    
    public void setDiameter(int diameter){
    	 buffer.putInt(DIAMETER_OFFSET, diameter);
    }
    
    public THDie[][] wafermap() throws Th01Exception {

        // Rows run from the highest y at index 0 down to minY at the last index, and columns run
        // from minX at index 0. A coordinate with no die stays null.
        final THDie[][] wafermap = new THDie[this.getNumberOfRows()][];

        for (int i=0 ;i<this.getNumberOfRows(); i++) {

            final THDie[] row = new THDie[this.getNumberOfColumns()];
            for (int j = this.getNumberOfColumns() - 1; j >= 0 ; j--) {
                int y = this.getMinY() + i;
                int x = this.getMinX() + j;
                try {
                    THDie die = dieAt((short) x, (short) y);
                    row[j] = die;
                } catch (InvalidDieException e) {
                    row[j] = null;
                }
            }
            // Rows are stored in reverse: with minY 0 and 3 rows, y = 0 (i = 0) goes to row 2.
            wafermap[this.getNumberOfRows() - (i + 1)] = row;
        }
        
        return wafermap;
    }

    public void setPassCats(List<Integer> passCategories) throws Th01Exception {
        int passCats = 0;

        for(Integer bc : passCategories){
            // The mask is built from scratch, so categories missing from the list stop being pass
            // categories. For example, [1, 3] gives 0b1010.
            passCats |= codeForBincode(bc);
        }

        BufferUtil.writeInteger4Bytes(buffer, PASSCATS_OFFSET, passCats);

        // Pass, fail and yield are recomputed for the new mask from the stored category counts.
        updatePassAndFailCount();
    }

    public void addPassCode(final int passCode) throws Th01Exception {
        final int passCats = BufferUtil.readInteger4Bytes(buffer, PASSCATS_OFFSET);

        // ORs in a single bit, so existing pass categories stay.
        final int newPassCats = passCats | codeForBincode(passCode);
        BufferUtil.writeInteger4Bytes(buffer, PASSCATS_OFFSET, newPassCats);

        updatePassAndFailCount();
    }

    public static List<Integer> extractPassCodes(int passCats){
        final List<Integer> passCategories = new ArrayList<Integer>();
        // Only bits 0 to 31 exist in the four-byte field.
        for(int i = 0; i < 32 ; i++){
            int checkvalue = codeForBincode(i);

            if((passCats & checkvalue) == checkvalue){
                passCategories.add(i);
            }
        }
        return passCategories;
    }

    /**
     * Gives 1 << bc, so bincode 31 is the sign bit.
     */
    private static int codeForBincode(int bc) {
        // Java uses only the low five bits of the shift count, so bc 32 gives the same bit as 0.
        return 1 << bc;
    }

    private void updatePassAndFailCount() throws Th01Exception {
        // The pass count is the sum of the stored counts over all pass categories; fail is Neff
        // minus that sum.
        final List<Integer> passDies = getPassCats();
        int pass = 0;
        for(Integer pc : passDies){
            int catCnt = getCatSummary(pc);
            pass+= catCnt;
        }
        setPassCnt((short) pass);

        int neff = getNeff();
        int fail = neff - pass;
        setFailCnt((short) fail);
        // A map with no effective dies yet, such as a fresh template, has a yield of 0.
        int yield = neff == 0 ? 0 : (pass * 100) / neff;
        setYield((short) yield);
    }

    protected Integer getReferenceDie(int offset) throws Th01Exception {
        final int x = BufferUtil.readInteger4Bytes(buffer, offset);
        // Either value returns null, and rotateRight then leaves the matching rotated field
        // unwritten.
        if(x == 32000 || x == 65535) {
        	return null;
        }
        return x;
    }



    public void setRefY2(int y2) {
    	buffer.position(REFY2_OFFSET);
    	buffer.putInt(y2);
    }

    public void setRefX2(int x2) {
    	buffer.position(REFX2_OFFSET);
    	buffer.putInt(x2);
    }

    public void setRefY1(int y1) {
    	buffer.position(REFY1_OFFSET);
    	buffer.putInt(y1);
    }

    public void setRefX1(int x1) {
    	buffer.position(REFX1_OFFSET);
    	buffer.putInt(x1);
    }

    protected void swapXYSize() throws Th01Exception{
        // Both values are read before either write, so the swap doesn't lose one.
        final int xSize = getXSize(), ySize = getYSize();

        setXSize(ySize);
        setYSize(xSize);
    }

    public void setXSize(int xSize) {
    	buffer.position(XSIZE_OFFSET);
    	buffer.putInt(xSize);
    }

    public void setYSize(int ySize) {
    	buffer.position(YSIZE_OFFSET);
    	buffer.putInt(ySize);
    }


    protected void rotateFlatRight() throws Th01Exception {

        final Character flat = getFlat();
        // getFlat has already rejected any other value, so each case writes a flat that setFlat
        // accepts.
        switch (flat){
            case 'N': setFlat('O'); break;
            case 'O': setFlat('S'); break;
            case 'S': setFlat('W'); break;
            case 'W': setFlat('N'); break;
        }
    }

    protected void updateDieRanges() throws Th01Exception {
        // Passes the bounding box through (x, y) to (y, -x). Negating swaps min and max, so the
        // new minY is -maxX; for example, x from -3 to 4 becomes y from -4 to 3.
        int minX = getMinX(), maxX = getMaxX(), minY = getMinY(), maxY = getMaxY();

        setMinX(minY);
        setMaxX(maxY);
        setMinY(-maxX);
        setMaxY(-minX);
    }

    protected void updateDieCoordinates() {
        // The dies move, so the die lookup is built anew on its next use.
        this.dies = null;
        // Each die becomes (y, -x); applying this four times returns every die to its starting
        // point.
        for(THDie die: getDies()){
            int x = die.getXCoord(), y = die.getYCoord();
            die.setXCoord(y);
            die.setYCoord(-x);
        }
    }

    protected void updateMinMaxX(short i) throws Th01Exception {
        int minX = getMinX(), maxX = getMaxX();
        setMinX(minX + i);
        setMaxX(maxX + i);
    }

    protected void updateMinMaxY(short i) throws Th01Exception {
        int minY = getMinY(), maxY = getMaxY();
        setMinY(minY + i);
        setMaxY(maxY + i);
    }

    protected byte[] copyMap(int offset, List<THDie> dies){
        // For example, offset 288 with 100 dies gives 888 bytes. Old bytes past that length are
        // dropped, and positions past the old length are zero.
        int size = offset+(dies.size()*DIE_LENGTH);

        byte[] newmap = new byte[size];

        for(int i = 0; i < newmap.length; i++){
            if(i < map.length){
                newmap[i] = map[i];
            }else{
                newmap[i] = 0;
            }
        }

        return newmap;
    }



    protected void calculateMinMax(List<THDie> dies) {
        if (dies.size()>0) {
            // Seeded from the first die, so the extremes work for negative coordinates too.
            int minX = dies.get(0).getXCoord();
            int maxX = dies.get(0).getXCoord();
            int minY = dies.get(0).getYCoord();
            int maxY = dies.get(0).getYCoord();
            for (THDie d : dies) {
                if (d.getXCoord()< minX) {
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

    protected int calculatePasses(Map<Integer, Integer> cats) {
        final int BIN_1 = 1;
        return cats.get(BIN_1) == null ? 0 : cats.get(BIN_1);
    }

                            
    public void setFailCnt(int i) {
    	buffer.position(FAILCNT_OFFSET);
    	buffer.putShort((short)i);    	
    }

    public void setPassCnt(final int passcount){
        buffer.position(PASSCNT_OFFSET );
        buffer.putShort((short) passcount);
    }

    public void setYield(int i) {
    	buffer.position(YIELD_OFFSET);    	
    	buffer.putShort((short)i);    
    }

    protected void createCatSummary(Map<Integer, Integer> cats) {
        // All 32 slots are rewritten, which zeroes stale counts; bincodes of 32 and above in cats
        // get no slot.
        for(int i = 0; i < 32; i++){
            int val = cats.containsKey(i) ? cats.get(i) : 0;

            setCatSummary(i, val);
        }
    }

    protected void setCatSummary(int k, int amount){
        // Each bincode has a two-byte slot; for example, k = 3 writes at 162.
        buffer.position(CATSUMMARY_OFFSET + ((k*16)/8));
        buffer.putShort((short)amount);
    }

    public void setCats(final int cat) {
    	buffer.position(CATS_OFFSET);
    	// Stores the highest bincode seen, narrowed to one byte.
    	buffer.put((byte)cat);
    }

    /**
     * Writes each die into the new buffer at its index first and reads it back as a TH01Die, so
     * counts come from the stored bytes. The result maps bincode to the count of valid dies.
     * TH01Die records start 288 bytes into their buffer, so the dies get a view of the map that
     * starts 288 bytes before offset, and die 0 lands at offset.
     */
    protected Map<Integer, Integer> createSummary(int offset, List<THDie> dies) {
        final Map<Integer, Integer> cats = new HashMap<Integer, Integer>();
        // The view starts 288 bytes before offset and runs to the end of the array. With offset
        // 288 it covers the whole map from byte 0; with offset 300 it starts at byte 12, so die 0
        // still lands at byte 300.
        final ByteBuffer dieBuffer = ByteBuffer.wrap(map, offset - HEADER_LENGTH, map.length - offset + HEADER_LENGTH).slice();

        for (int i = 0; i < dies.size(); i++) {
            final THDie d = dies.get(i);
            // The die's own data is written at index i of the new array before it is read back.
            d.writeDieToBuffer(i, dieBuffer);
            THDie die = new TH01Die(i, dieBuffer);

            if(IS_VALID_DIE_PREDICATE.apply(die)) {
                // Counts valid dies per bincode, starting each new bincode at 1.
                if(cats.keySet().contains(die.getBincode())){
                    int amount = cats.get(die.getBincode());
                    cats.put(die.getBincode(), ++amount);

                }else{
                    cats.put(die.getBincode(), 1);
                }
            }
        }

        return cats;
    }

    /**
     * Key for the die index, with value equality on both coordinates; either coordinate may be
     * null.
     */
    private static class Coord {
        public final Integer x;
        public final Integer y;
        private Coord(Integer x, Integer y){
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Coord coord = (Coord) o;

            if (x != null ? !x.equals(coord.x) : coord.x != null) return false;
            if (y != null ? !y.equals(coord.y) : coord.y != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines both coordinates so that (1, 2) and (2, 1) usually hash differently,
            // consistent with equals.
            int result = x != null ? x.hashCode() : 0;
            result = 31 * result + (y != null ? y.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Coord{" +
                    "x=" + x +
                    ", y=" + y +
                    '}';
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThWafermap that = (ThWafermap) o;

        // The whole backing arrays are compared, whatever position the last relative setter left.
        if (buffer != null ? !Arrays.equals(buffer.array(), that.buffer.array()) : that.buffer != null) return false;
        if (dies != null ? !dies.equals(that.dies) : that.dies != null) return false;
        if (!Arrays.equals(map, that.map)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the map bytes, which equals requires to match, so equal objects always share a
        // hash.
        return map != null ? Arrays.hashCode(map) : 0;

    }
}
