package com.quariro.th01;

import com.quariro.th01.exception.InvalidDieException;
import com.quariro.th01.exception.Th01Exception;
import com.quariro.th01.impl.Th01Wafermap;
import com.quariro.th01.impl.Th02Wafermap;
import com.quariro.th01.impl.util.BufferUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

public abstract class ThWafermap {

	protected ByteBuffer buffer;
	protected byte[] map;

	public static final int HEADER_LENGTH = 288;
	public static final int DIE_LENGTH = 6;
	public static final int MAP_ID_OFFSET = 0;
	public static final int VERSION_OFFSET = 4;
	public static final int LOTID_OFFSET = 8;
	public static final int WAFERID_OFFSET = 20;
	public static final int REPEATCNT_OFFSET = 22;
	public static final int DATE_OFFSET = 24;
	public static final int TIME_OFFSET = 32;
	public static final int PROGID_OFFSET = 40;
	public static final int PROBERID_OFFSET = 76;
	public static final int FAILCNT_OFFSET = 142;
	public static final int PASSCNT_OFFSET = 144;
	public static final int TOTALCNT_OFFSET = 148;
	public static final int YIELD_OFFSET = 150;
	public static final int NEFF_OFFSET = 152;
	public static final int FLAT_OFFSET = 154;
	public static final int CATS_OFFSET = 155;
	public static final int CATSUMMARY_OFFSET = 156;
	public static final int DIAMETER_OFFSET = 220;
	public static final int XSIZE_OFFSET = 224;
	public static final int YSIZE_OFFSET = 228;
	public static final int MAXX_OFFSET = 232;
	public static final int MAXY_OFFSET = 236;
	public static final int MINX_OFFSET = 240;
	public static final int MINY_OFFSET = 244;
	public static final int REFX1_OFFSET = 248;
	public static final int REFY1_OFFSET = 252;
	public static final int REFX2_OFFSET = 256;
	public static final int REFY2_OFFSET = 260;
	public static final int PASSCATS_OFFSET = 264;
	public static final int MEAS_TYPE_OFFSET = 268;
	public static final int DEVICE_OFFSET = 64;
	public static final int PRODUCT_ID_OFFSET = 56;
	public static final int RESERVE_OFFSET = 272;

	public static final int MAP_ID_LENGTH = 4;
	public static final int VERSION_LENGTH = 4;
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

	// Protected constructor so that we can make use of the factory
	protected ThWafermap(byte[] wafermap) {
		this.buffer = ByteBuffer.wrap(wafermap);
		this.buffer.order(ByteOrder.BIG_ENDIAN);
		this.map = wafermap;
	}

	/**
	 * Picks the subclass from the version field at bytes 4..7, trimmed, so a space-padded "TH01 "
	 * still matches. Any other value throws AssertionError rather than a checked exception.
	 */
	public static ThWafermap create(byte[] buff) {
		ByteBuffer b = ByteBuffer.wrap(buff);
		String version = BufferUtil.getStringFromBuffer(b, VERSION_OFFSET,
				VERSION_LENGTH);
		if (version.trim().equals("TH01")) {
			return new Th01Wafermap(buff);
		} else if (version.trim().equals("TH02")) {
			return new Th02Wafermap(buff);
		} else {
			throw new AssertionError("Unsupported wafermap format: "
					+ version.trim());
		}
	}

	public String getMapId() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(this.buffer, MAP_ID_OFFSET,
				MAP_ID_LENGTH);
	}

	public String getVersion() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(this.buffer, VERSION_OFFSET,
				VERSION_LENGTH);
	}		

	public String getLotId() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(this.buffer, LOTID_OFFSET,
				LOTID_LENGTH);
	}

	public int getWaferId() throws NumberFormatException, Th01Exception {
		return new Integer(BufferUtil
				.getStringFromBuffer(this.buffer, WAFERID_OFFSET,
						WAFERID_LENGTH));
	}

	public Date getDate() throws ParseException, Th01Exception {
		// The lengths are checked before reading the date and time so that a short array throws
		// Th01Exception instead of an index error. The date is parsed as "dd.MM.yy HH:mm:ss".
		if ((int) this.buffer.array().length > TIME_OFFSET
				&& (int) this.buffer.array().length > PROGID_OFFSET) {
			String date = BufferUtil.getStringFromBuffer(this.buffer,
					DATE_OFFSET, DATE_LENGTH);
			String time = BufferUtil.getStringFromBuffer(this.buffer,
					TIME_OFFSET, TIME_LENGTH);
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
			return sdf.parse(date + " " + time);
		} else {
			throw new Th01Exception(
					"The wafermap is smaller than the requested offset!");
		}
	}

	/**
	 * Set the date of a wafermap
	 * 
	 * @param date
	 */
	public void setDate(Date date) {
		// This writes the same two formats that getDate parses, so a set-then-get round trip keeps
		// the value to the second.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		BufferUtil.setStringInBuffer(this.buffer, DATE_OFFSET, dateFormat.format(date), DATE_LENGTH);
		BufferUtil.setStringInBuffer(this.buffer, TIME_OFFSET, timeFormat.format(date), TIME_LENGTH);
	}
	public int getRepeatCnt() throws NumberFormatException, Th01Exception {
		return new Integer(BufferUtil.getStringFromBuffer(this.buffer,
				REPEATCNT_OFFSET, REPEATCNT_LENGTH));
	}

	public String getProgId() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(this.buffer, PROGID_OFFSET,
				PROGID_LENGTH);
	}

	public void setProgId(String progid) {
		BufferUtil.setStringInBuffer(this.buffer, PROGID_OFFSET, progid,
				PROGID_LENGTH);
	}

	public int getFailCnt() throws Th01Exception {
		return BufferUtil.getUnsignedShortFromBuffer(this.buffer,
				FAILCNT_OFFSET);
	}

	public int getPassCnt() throws Th01Exception {
		return BufferUtil.getUnsignedShortFromBuffer(this.buffer,
				PASSCNT_OFFSET);
	}

	public int getTotalCnt() throws Th01Exception {
		return BufferUtil.getUnsignedShortFromBuffer(this.buffer,
				TOTALCNT_OFFSET);
	}

	public int getYield() throws Th01Exception {
		return BufferUtil.getShortFromBuffer(this.buffer, YIELD_OFFSET);
	}

	public int getNeff() throws Th01Exception {
		return BufferUtil.getUnsignedShortFromBuffer(this.buffer, NEFF_OFFSET);
	}

	/**
	 * Both 'E' and 'O' are accepted when reading but always returned as 'O'. setFlat accepts only
	 * 'O', so 'E' is never written back.
	 */
	public char getFlat() throws Th01Exception {
		char flat = (char) this.buffer.get(FLAT_OFFSET);
		Validate.isTrue(Arrays.asList('N', 'O', 'E', 'S', 'W')
				.contains(flat), "The flat in the wafermap is invalid.");
		if (flat == 'E') {
			return 'O';
		} else {
			return flat;
		}
	}

	public int getCats() throws Th01Exception {
		return BufferUtil.getByteFromBuffer(this.buffer, CATS_OFFSET);
	}

	public int getDiameter() throws Th01Exception {
		return BufferUtil.getIntegerFromBuffer(this.buffer, DIAMETER_OFFSET);
	}

	public int getXSize() throws Th01Exception {
		return BufferUtil.getIntegerFromBuffer(this.buffer, XSIZE_OFFSET);
	}

	public int getYSize() throws Th01Exception {
		return BufferUtil.getIntegerFromBuffer(this.buffer, YSIZE_OFFSET);
	}

	public int getMaxX() throws Th01Exception {
		return BufferUtil.getIntegerFromBuffer(this.buffer, MAXX_OFFSET);
	}

	public int getMaxY() throws Th01Exception {
		return BufferUtil.getIntegerFromBuffer(this.buffer, MAXY_OFFSET);
	}

	public int getMinX() throws Th01Exception {
		return BufferUtil.getIntegerFromBuffer(this.buffer, MINX_OFFSET);
	}

	public int getMinY() throws Th01Exception {
		return BufferUtil.getIntegerFromBuffer(this.buffer, MINY_OFFSET);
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
	 * Get a summary of how many dies per bincode
	 * 
	 * @param bincode
	 * @return
	 * @throws Th01Exception
	 */
	public int getCatSummary(int bincode) throws Th01Exception {
		// Each bin has a 2-byte counter (16 bits / 8), so bincode 5 is read at 156 + 10 = 166.
		return BufferUtil.getShortFromBuffer(this.buffer, CATSUMMARY_OFFSET
				+ bincode * 16 / 8);
	}

	/**
	 * Check if given pass bincode code is a pass bincode
	 * 
	 * @param bincode
	 * @return true if bincode is a pass bincode
	 * @throws Th01Exception
	 */
	public boolean isPassCat(int bincode) throws Th01Exception {
		// The pass-category field is a big-endian 4-byte int, so bin 0..7 sit in its last byte.
		// For bincode 9 this reads byte 264 + 4 - 1 - 1 = 266 with mask 1 << 1.
		byte b = BufferUtil.getByteFromBuffer(this.buffer, PASSCATS_OFFSET
				+ MEAS_TYPE_LENGTH - 1 - bincode / 8);
		byte mask = (byte) (1 << (bincode % 8));
		return (b & mask) == mask;
	}

	/**
	 * Get a list of all dies in the wafermap
	 * 
	 * @return
	 */
	public List<THDie> getDies() {
		// This is a live view: each get wraps the shared buffer at that index, so setting a
		// coordinate on a returned die changes the map bytes. The size is taken from map, not
		// buffer, which is why setDies replaces both.
		return new AbstractList<THDie>() {
			@Override
			public THDie get(int index) {
				return new TH01Die(index, buffer);
			}

			@Override
			public int size() {
				// Trailing bytes that do not fill a whole 6-byte die are ignored. For example, 300
				// bytes gives (300 - 288) / 6 = 2 dies.
				return (map.length - HEADER_LENGTH) / DIE_LENGTH;
			}
		};
	}

	/**
	 * Workout the number of columns for the wafermap
	 * 
	 * @return
	 * @throws Th01Exception
	 */
	public int getNumberOfColumns() throws Th01Exception {
		// Math.abs makes the count valid even if min and max are stored the other way round. For
		// example, min -3 and max 5 gives 9 columns.
		int columns = this.getMaxX() - this.getMinX();
		return Math.abs(columns) + 1;
	}

	/**
	 * Workout the number of rows for the wafermap
	 * 
	 * @return
	 * @throws Th01Exception
	 */
	public int getNumberOfRows() throws Th01Exception {
		int rows = this.getMaxY() - this.getMinY();
		return Math.abs(rows) + 1;
	}

	public String getProberId() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(this.buffer, PROBERID_OFFSET,
				PROBERID_LENGTH);
	}

	public String getDeviceId() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(buffer, DEVICE_OFFSET,
				DEVICE_LENGTH);
	}
	
	public void setDeviceId(String deviceId) {
		BufferUtil.setStringInBuffer(this.buffer, DEVICE_OFFSET, deviceId,
				DEVICE_LENGTH);
	}

	public void setMinX(int x) {
		// The setters use relative puts after setting the position, so they move the buffer's
		// position as a side effect.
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
	 * Rotation maps each (x, y) to (y, -x). The die coordinates, ranges, flat and die size must
	 * all turn together to keep the header consistent with the dies.
	 */
	public void rotateRight() throws Th01Exception {
		updateDieCoordinates();
		updateDieRanges();
		rotateFlatRight();
		swapXYSize();
		// All four reference values are read before any is written, because writing RefX1 first
		// would lose the x needed for RefY1.
		Integer x1 = getRefX1();
		Integer y1 = getRefY1();
		Integer x2 = getRefX2();
		Integer y2 = getRefY2();
		// Unset references, which are null, stay as they are instead of being turned into real
		// coordinates.
		if (y1 != null) {
			setRefX1(y1);
		}
		if (x1 != null) {
			setRefY1(x1 * -1);
		}
		if (y2 != null) {
			setRefX2(y2);
		}
		if (x2 != null) {
			setRefY2(x2 * -1);
		}
	}

	public void setFlat(char flat) {
		Validate.isTrue(Arrays.asList('N', 'O', 'S', 'W')
				.contains(flat), "The flat in the wafermap is invalid.");
		this.buffer.position(FLAT_OFFSET);
		buffer.put((byte) flat);
	}
	
	

	/**
	 * Get the byte array which represents the wafermap.
	 * 
	 * @return
	 */
	public byte[] toBytes() {
		return this.buffer.array();
	}
	
	public void shiftX(short offset) throws Th01Exception{
		for (THDie die : getDies()) {
			int x = die.getXCoord();
			// The sum is cast back to short, so values past 32767 wrap around. The header min and
			// max are then moved by the same offset and are not recomputed from the dies.
			int shifted = x+offset;
			die.setXCoord((short) shifted);
		}
	
		updateMinMaxX(offset);
	}
	
	public void shiftY(short offset) throws Th01Exception{
		for (THDie die : getDies()) {
			int y = die.getYCoord();
			int shifted = y+offset;
			die.setYCoord((short) shifted);
		}
		
		updateMinMaxY(offset);
	}
	
	/**
	 * Get the die at the indicated coordinates
	 * 
	 * @param x
	 * @param y
	 * @return
	 * @throws InvalidDieException
	 */
	public THDie dieAt(int x, int y) throws InvalidDieException {
		for (THDie die : getDies()) {
			if (die.getXCoord() == x && die.getYCoord() == y) {
				return die;
			}
		}
		throw new InvalidDieException(String.format(
				"Invalid coordinates (%d, %d)", x, y));

	}

	/**
	 * Convert a list of THDies back to the wafermap format.
	 * 
	 * @param dies
	 */
	public void setDies(List<THDie> dies) {
		// The map must be resized before createSummary, because createSummary writes each die into
		// this.buffer at its index. The new buffer keeps ByteBuffer's default big-endian order.
		this.map = this.copyMap(dies);
		this.buffer = ByteBuffer.wrap(this.map);
		Map<Integer, Integer> cats = createSummary(dies);
		// Collections.max throws NoSuchElementException on an empty die list, so this method needs
		// at least one die. That also keeps the yield division below from dividing by zero.
		setCats(Collections.max(cats.keySet()));
		createCatSummary(cats);
		setNeff((short) dies.size());
		// Only dies in bin 1 count as passes here, whatever the stored pass categories say.
		int passes = calculatePasses(cats);
		// Yield is an integer percentage. For example, 37 passes out of 40 dies gives 3700 / 40 =
		// 92.
		setYield((short) ((passes * 100) / dies.size()));
		setPassCnt(passes);
		setFailCnt((short) (dies.size() - passes));
		// The ranges are recomputed from the dies themselves, so header values from the old map
		// are overwritten.
		calculateMinMax(dies);
	}
	
	/**
	 * Set the number of dies (neff) on the wafermap.
	 * @param neff
	 */
	public void setNeff(int neff){
		buffer.position(NEFF_OFFSET);
		buffer.putShort((short)neff);
	}

	public void setProberId(String proberId) {
		BufferUtil.setStringInBuffer(this.buffer, PROBERID_OFFSET, proberId,
				PROBERID_LENGTH);
	}
	
	public String getMeasurementType() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(this.buffer, MEAS_TYPE_OFFSET,
				MEAS_TYPE_LENGTH);
	}
	
	public void setMeasurementType(String measurementType) {
		BufferUtil.setStringInBuffer(this.buffer, MEAS_TYPE_OFFSET, measurementType,
				MEAS_TYPE_LENGTH);
	}
	
	public String getProductId() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(this.buffer, PRODUCT_ID_OFFSET,
				PRODUCT_ID_LENGTH);
	}

	public void setProductId(String productId) {
		BufferUtil.setStringInBuffer(this.buffer, PRODUCT_ID_OFFSET, productId,
				PRODUCT_ID_LENGTH);
	}
	
	public void setWaferId(byte waferId){
		// The byte is written as decimal text into a 2-character field, which is the same text
		// form getWaferId parses.
		BufferUtil.setStringInBuffer(this.buffer, WAFERID_OFFSET, "" + waferId,
				WAFERID_LENGTH);
	}
	
	
	
	public String getReserve() throws Th01Exception {
		return BufferUtil.getStringFromBuffer(this.buffer, RESERVE_OFFSET,
				RESERVE_LENGTH);
	}
	
	public void setReserve(String reserveField) {
		BufferUtil.setStringInBuffer(this.buffer, RESERVE_OFFSET, reserveField,
				RESERVE_LENGTH);
	}
	
	public void setLotId(String lotId){
		BufferUtil.setStringInBuffer(this.buffer, LOTID_OFFSET, lotId,
				LOTID_LENGTH);
	}
	
	/**
	 * @return a list of all bincodes which are pass-bins in the wafermap
	 * @throws com.quariro.th01.exception.Th01Exception
	 */
	public List<Integer> getPassCats() throws Th01Exception {
		int passCats = BufferUtil.getIntegerFromBuffer(buffer, PASSCATS_OFFSET);
		return extractPassCodes(passCats);
	}	

	/**
	 * Get a 2d representation of the Wafermap
	 * 
	 * @return
	 * @throws com.quariro.th01.exception.Th01Exception
	 */
	public THDie[][] wafermap() throws Th01Exception {
		// Rows are stored top-down, highest y first. For example, with Y -2..2 the dies at y = -2
		// land in wafermap[4]. Positions with no die stay null.
		THDie[][] wafermap = new THDie[this.getNumberOfRows()][];
		for (int i = 0; i < this.getNumberOfRows(); i++) {
			THDie[] row = new THDie[this.getNumberOfColumns()];
			for (int j = this.getNumberOfColumns() - 1; j >= 0; j--) {
				int y = this.getMinY() + i; // 2D wafermap is upside-down
				int x = this.getMinX() + j;
				try {
					// Each cell does a linear search over all dies, so building the grid takes
					// time proportional to rows × columns × dies.
					THDie die = dieAt((short) x, (short) y);
					row[j] = die;
				} catch (InvalidDieException e) {
					row[j] = null;
				}
			}
			wafermap[this.getNumberOfRows() - (i + 1)] = row;
		}
		return wafermap;
	}

	/**
	 * Set which bincodes should be considered pass-bins
	 * 
	 * @param passCategories
	 *            a list of all of the pass-bins
	 */
	public void setPassCats(List<Integer> passCategories) throws Th01Exception {
		int passCats = 0;
		// Bits are ORed, so duplicate bincodes are harmless. Pass and fail counts are then
		// refreshed from the stored category summary.
		for (int bc : passCategories) {
			passCats |= codeForBincode(bc);
		}
        BufferUtil.setIntegerInBuffer(buffer, PASSCATS_OFFSET, passCats);
		updatePassAndFailCount();
	}
	
	/**
	 * Add a bincode to the list of pass categories
	 * @param passCode
	 * @throws com.quariro.th01.exception.Th01Exception
	 */
	public void addPassCode(int passCode) throws Th01Exception {
		int passCats = BufferUtil.getIntegerFromBuffer(buffer, PASSCATS_OFFSET);
		// Existing pass bins are kept; this can only add a bin, never remove one.
		int newPassCats = passCats | codeForBincode(passCode);
		BufferUtil.setIntegerInBuffer(buffer, PASSCATS_OFFSET, newPassCats);
		updatePassAndFailCount();
	}

	/**
	 * Extract a list of pass codes from the given int. This int works with
	 * respect to bitwise operations.
	 * 
	 * @param passCats
	 * @return all of the codes which have been flagged
	 */
	public static List<Integer> extractPassCodes(int passCats) {
		List<Integer> passCategories = new ArrayList<Integer>();
		// Only bins 0..31 are checked, which matches the 32-bit field.
		for (int i = 0; i < 32; i++) {
			int checkvalue = codeForBincode(i);
			if ((passCats & checkvalue) == checkvalue) {
				passCategories.add(i);
			}
		}
		return passCategories;
	}
	
	/**
	 * Work out the decimal code which corresponds to the given bincode
	 * @param bc
	 * @return
	 */
	private static int codeForBincode(int bc) {
		// Power of two: for example, bin 3 gives 8, and bin 31 the sign bit.
		return 1 << bc;
	}

	/**
	 * Update the pass and fail counters based on the pass categories defined
	 * 
	 * @throws com.quariro.th01.exception.Th01Exception
	 */
	private void updatePassAndFailCount() throws Th01Exception {
		// Pass count is the sum of the category summaries of every flagged pass bin. This means
		// the summary must already be filled in, for example by setDies.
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
		// A zero neff gives a yield of 0. Pass, fail and yield are stored as shorts, so values
		// above 32767 wrap.
		int yield = neff == 0 ? 0 : pass * 100 / neff;
		setYield((short) yield);
	}


	/**
	 * Get the reference die coordinate stored at the given offset, or null
	 * if it is not set
	 * 
	 * @param offset
	 * @return
	 * @throws Th01Exception
	 */
	protected Integer getReferenceDie(int offset) throws Th01Exception {
		int x = BufferUtil.getIntegerFromBuffer(this.buffer, offset);
		// 32000 and 65535 are treated as "no reference die" and come back as null. Callers such as
		// rotateRight then leave that coordinate untouched.
		if (x == 32000 || x == 65535) {
			return null;
		} else {
			return x;
		}
	}

	protected void setRefY2(int y2) {
		buffer.position(REFY2_OFFSET);
		buffer.putInt(y2);
	}

	protected void setRefX2(int x2) {
		buffer.position(REFX2_OFFSET);
		buffer.putInt(x2);
	}

	protected void setRefY1(int y1) {
		buffer.position(REFY1_OFFSET);
		buffer.putInt(y1);
	}

	protected void setRefX1(int x1) {
		buffer.position(REFX1_OFFSET);
		buffer.putInt(x1);
	}

	/**
	 * Swap X and Y dies size in the wafermap
	 * 
	 * @throws Th01Exception
	 */
	protected void swapXYSize() throws Th01Exception {
		int xSize = this.getXSize();
		int ySize = this.getYSize();
		setXSize(ySize);
		setYSize(xSize);
	}

	protected void setXSize(int xSize) {
		buffer.position(XSIZE_OFFSET);
		buffer.putInt(xSize);
	}

	protected void setYSize(int ySize) {
		buffer.position(YSIZE_OFFSET);
		buffer.putInt(ySize);
	}

	protected void rotateFlatRight() throws Th01Exception {
		// getFlat already maps 'E' to 'O', so the 'O' case covers both spellings.
		Character flat = this.getFlat();
		switch (flat) {
		case 'N':
			this.setFlat('O');
			break;
		case 'O':		// 'E'
			this.setFlat('S');
			break;
		case 'S':
			this.setFlat('W');
			break;
		case 'W':
			this.setFlat('N');
			break;
		default:
		}
	}

	/**
	 * Update the XMin, XMax, YMin and YMax values of a THMap
	 * 
	 * @throws com.quariro.th01.exception.Th01Exception
	 */
	protected void updateDieRanges() throws Th01Exception {
		// All four values are read first since each setter overwrites a value another one needs.
		// For example, X -3..5, Y -1..2 becomes X -1..2, Y -5..3.
		int minX = this.getMinX();
		int maxX = this.getMaxX();
		int minY = this.getMinY();
		int maxY = this.getMaxY();
		this.setMinX(minY);
		this.setMaxX(maxY);
		this.setMinY(-maxX);
		this.setMaxY(-minX);
	}

	/**
	 * Update the X and Y coordinates of all of the dies after a rotation
	 */
	protected void updateDieCoordinates() {
		for (THDie die : this.getDies()) {
			int x = die.getXCoord();
			int y = die.getYCoord();
			die.setXCoord((short) y);
			die.setYCoord((short) (-x));
		}
	}
	
	/**
	 * change XMax and XMin values
	 * @param i
	 */
	protected void updateMinMaxX(short i)throws Th01Exception{
		// update minimum and maximum x-coord in THMap
		int minX = this.getMinX();
		int maxX = this.getMaxX();
		this.setMinX(minX + i);
		this.setMaxX(maxX + i);		
	}
	
	/**
	 * Change YMax and YMin values
	 * @param i
	 */
	protected void updateMinMaxY(short i)throws Th01Exception{
		// update minimum and maximum y-coord in THMap
		int minY = this.getMinY();
		int maxY = this.getMaxY();
		this.setMinY(minY + i);
		this.setMaxY(maxY + i);	
	}
	
	/**
	 * Create a new map with the right length for the rows
	 * 
	 * @param dies
	 *            are the rows to be written to the new map
	 * @return
	 */
	protected byte[] copyMap(List<THDie> dies) {
		// The header and existing die bytes are copied. Extra die slots are zero-filled, and if
		// the new list is shorter the tail is dropped. For example, 10 dies gives 288 + 60 = 348
		// bytes.
		int size = HEADER_LENGTH + DIE_LENGTH*dies.size();
		byte[] newmap = new byte[size];
		for(int i=0; i<size; i++){
			if(i < this.map.length){
				newmap[i] = this.map[i];
			}else{
				newmap[i] = 0x00;
			}
		}
		return newmap;
	}
	
	/**
	 * Calculate the minimum and maximum X and Y in a list of THDies and store
	 * the results in the map.
	 * 
	 * @param dies
	 */
	protected void calculateMinMax(List<THDie> dies) {
		if (dies.size() > 0) {
			int minX = dies.get(0).getXCoord();
			int maxX = dies.get(0).getXCoord();
			int minY = dies.get(0).getYCoord();
			int maxY = dies.get(0).getYCoord();
	
			for (THDie d : dies) {
				if (d.getXCoord() < minX)
					minX = d.getXCoord();
				if (d.getXCoord() > maxX)
					maxX = d.getXCoord();
				if (d.getYCoord() < minY)
					minY = d.getYCoord();
				if (d.getYCoord() > maxY)
					maxY = d.getYCoord();
			}
	
			this.setMinX(minX);
			this.setMaxX(maxX);
			this.setMinY(minY);
			this.setMaxY(maxY);
		}

	}
	/**
	 * Calculate the number of passing dies, counting the dies in bin 1.
	 * 
	 * @param cats
	 *            is a list of all of the bins found on the rows of the wafermap
	 * @return total number of rows which passed
	 */
	protected int calculatePasses(Map<Integer, Integer> cats) {
		int BIN_1 = 1;
		return cats.get(BIN_1) == null ? 0 : cats.get(BIN_1);
	}

	protected void setFailCnt(int i) {
		buffer.position(FAILCNT_OFFSET);
		buffer.putShort((short) i);
	}
	
	protected void setPassCnt(int passcount) {
		buffer.position(PASSCNT_OFFSET);
		buffer.putShort((short) passcount);
	}
	
	protected void setYield(int i) {
		buffer.position(YIELD_OFFSET);
		buffer.putShort((short) i);
	}
	
	/**
	 * Fill all of the entries for the categories summary
	 * @param cats is summary of bins found on map
	 */
	protected void createCatSummary(Map<Integer, Integer> cats) {
		for (int i = 0; i < 32; i++) {
			int val = cats.containsKey(i) ? cats.get(i) : 0;
			setCatSummary(i, val);
		}
	}
	
	/**
	 * Set the summary of a given bin
	 * @param k bincode
	 * @param amount is number of occurences of specified bincode
	 */
	protected void setCatSummary(int k, int amount) {
		// Same layout as getCatSummary: bin k is at CATSUMMARY_OFFSET + 2k, for 32 bins up to
		// offset 218.
		int position = CATSUMMARY_OFFSET + (k * 16 / 8);
		this.buffer.position(position);
		buffer.putShort((short) amount);
	}
	
	protected void setCats(int cat) {
		buffer.position(CATS_OFFSET);
		buffer.put((byte) cat);
	}
	
	protected Map<Integer, Integer> createSummary(List<THDie> dies) {
		Map<Integer, Integer> cats = new HashMap<Integer, Integer>();
		for (int i = 0; i < dies.size(); i++) {
			THDie d = dies.get(i);
			// Each die is written first and then re-read from the buffer, so the bincodes counted
			// are the ones actually stored.
			d.writeDieToBuffer(i, this.buffer);
			THDie die = new TH01Die(i, this.buffer);
			if (cats.keySet().contains(die.getBincode())) {
				int amount = cats.get(die.getBincode());
				cats.put(die.getBincode(), amount + 1);
			} else {
				cats.put(die.getBincode(), 1);
			}
		}
		return cats;
	}
	
	
}
