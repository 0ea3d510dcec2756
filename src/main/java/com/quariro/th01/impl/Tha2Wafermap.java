/*
 * Reads a THA2 wafermap from a byte stream into header fields and per-parameter lists, yields its
 * dies one at a time, and can write itself back out in the same layout. The constructor reads the
 * fixed header and then a tagged flexible header up to the END byte, which leaves the shared
 * CountingInputStream at the first die. getDies returns the dies given through setDies when there
 * are any. Otherwise it decodes dies from that same stream until the ESC byte or end of stream,
 * using npar, parameterNames, datatypes and the optional per-parameter lists. toStream writes the
 * header, the tagged blocks, the dies and the ESC terminator on a background thread into a pipe
 * and returns the pipe's reading end. setDies derives the per-parameter lists from the first die,
 * so a written header describes the dies written after it.
 */
package com.quariro.th01.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;
import com.quariro.th01.DataType;
import com.quariro.th01.DieStatus;
import com.quariro.th01.Flat;
import com.quariro.th01.Parameter;
import com.quariro.th01.SpecificParameterProperty;
import com.quariro.th01.impl.util.InputStreamUtil;
import com.quariro.th01.impl.util.OutputStreamUtil;
import com.quariro.th01.impl.util.Tuple;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.log4j.Logger;

/**
 * Class for parsing a THA2 wafermap. For every field of the THA2 wafermap format, there is a property in this class.
 */
public class Tha2Wafermap {

    /**
     * Used only to warn about unknown tags met while reading the flexible header.
     */
    private static final Logger logger = Logger.getLogger(Tha2Wafermap.class);

    /**
     * Maps the flat character read from the fixed header to a Flat. Both 'O' and 'E' give East.
     * Any other character makes get return null, which leaves flat null.
     */
    public final static Map<Character, Flat> FLAT_MAP = ImmutableMap
            .of('N', Flat.North, 'O', Flat.East, 'E', Flat.East, 'S', Flat.South, 'W', Flat.West);
    /**
     * Reverse map used by toStream. East is always written as 'E', so a file that was read with
     * 'O' is written back with 'E'.
     */
    public final static Map<Flat, Character> FLAT_CHARACTER_MAP = ImmutableMap
            .of(Flat.North, 'N', Flat.East, 'E', Flat.South, 'S', Flat.West, 'W');

    // *** BEGIN File Constants ***
    public final static int MAPID_LENGTH = 4;
    public final static int VERSION_LENGTH = 4;
    public final static int LOTNAME_LENGTH = 12;
    public final static int WAFERID_LENGTH = 2;
    // *** END File constants ***

    // *** BEGIN Flex Header ***
    public final static int NAME = 1;
    /**
     * Each tag is one byte. toStream casts the constant to byte when writing it, and the
     * constructor compares it with the unsigned value from read(), so all values must stay within
     * 0 to 255.
     */
    public final static int UNIT = 2;
    public final static int LIMIT = 3;
    public final static int TLIMIT = 4;
    public final static int VALID = 5;
    public final static int COMMENT = 6;
    /**
     * DUMMY_XY and PARTICLE_MAP are bare tags with no payload; reading one sets its boolean field
     * to true.
     */
    public final static int DUMMY_XY = 7;
    public final static int DATA_TYPE = 8;
    public final static int PARTICLE_MAP = 9;
    public final static int GRID = 10;
    public final static int USAGE_BLOCK = 11;
    public final static int EXCLUDE_BLOCK = 12;
    /**
     * EHI and USI carry one key/value entry per tag, so the same tag may appear many times to
     * build up one map.
     */
    public final static int EHI = 13;
    public final static int USI = 14;
    public final static int CLIMIT = 15;
    public final static int TARGET = 16;
    public final static int WLIMIT = 17;
    public final static int EVC = 18;
    public final static int SSP = 19;
    /**
     * read() returns this tag as the int 255, never as a negative byte, so the loop condition
     * compares it directly. toStream writes it as (byte) END, which is 0xFF.
     */
    public final static int END = 255;
    // *** END Flex Header ***

    // *** BEGIN Data Section ***
    public final static int EOF = 27; // ASCII ESC
    // *** END Data Section ***

    // *** BEGIN Header Constants ***
    public final static int REPEATCNT_LENGTH = 2;
    /**
     * Byte widths of the fixed-length header fields. The constructor's readString calls and
     * toStream's writeExactString calls both use them, so changing one width shifts every later
     * field in both reading and writing.
     */
    public final static int DATE_LENGTH = 8;
    public final static int TIME_LENGTH = 8;
    public final static int PROGID_LENGTH = 16;
    public final static int PRODUCTID_LENGTH = 8;
    public final static int TYPEID_LENGTH = 12;
    public final static int PROBERID_LENGTH = 16;
    public final static int TESTERID_LENGTH = 16;
    public final static int OPERATORID_LENGTH = 16;
    public final static int PROBECARD_LENGTH = 16;
    public final static int MEASURETYPE_LENGTH = 4;
    public final static int RESERVE_LENGTH = 16;
    public final static int TESTVAR_LENGTH = 15;
    // *** END Header Constants

    private final CountingInputStream inputStream;

    // *** BEGIN Mandatory Header fields ***
    private final String mapId;
    private final String version;
    private String lotId;
    /**
     * Parsed from two ASCII characters; toStream writes it back zero-padded to two characters, so
     * 7 becomes "07".
     */
    private int waferId;
    /**
     * Written back space-padded to two characters, so 7 becomes " 7".
     */
    private int repeatCnt;
    /**
     * Holds both the date and the time field of the header. They are parsed together and split
     * again when written.
     */
    private Date date;
    private String progId;
    private String productId;
    private String typeId;
    private String proberId;
    private String testerId;
    private String probecardId;
    private String operatorId;
    /**
     * Unlike the counts below, the temperature is not masked, so it keeps whatever sign
     * readInteger2Bytes gives.
     */
    private int temperature;
    private int failCnt;
    private int passCnt;
    private int doubleChips;
    private int totalCnt;
    /**
     * Not masked like the counts, so the yield keeps the sign of the two-byte read.
     */
    private int yield;
    private int neff;
    /**
     * Null when the flat character in the file is not a key of FLAT_MAP.
     */
    private Flat flat;
    private long diameter;
    private long xSize;
    private long ySize;
    private long maxX;
    private long maxY;
    private long minX;
    private long minY;
    private long refX1;
    private long refY1;
    private long refX2;
    private long refY2;
    private long bMode;
    private String measureType;
    private String testVar;
    /**
     * One raw byte, so values above 127 show as negative; 200 is held as -56.
     */
    private byte waferPass;
    /**
     * Number of parameters per die. It sizes every per-parameter block in the flexible header and
     * the value loop of each die, in both reading and writing. setDies replaces it with the first
     * die's parameter count.
     */
    private int npar;
    /**
     * Read from the header but not written back: toStream emits an empty reserve in its place.
     */
    private String reserve;
    // *** END Mandatory header fields ***

    // Flexible header fields
    private List<String> parameterNames;
    /**
     * Each per-parameter list stays null when its block is absent. When it is present it holds one
     * entry per parameter, and index i refers to parameterNames.get(i).
     */
    private List<String> measurementUnits;
    /**
     * Screen, tolerance, control and warning limits are each a pair of doubles per parameter, read
     * and written with the StrucL encoding.
     */
    private List<Tuple<Double, Double>> screenLimits;
    private List<Tuple<Double, Double>> toleranceLimits;
    /**
     * One set per parameter, decoded from a single flag byte by parseValidations.
     */
    private List<Set<Validation>> validations;
    private String comment;
    private boolean dummyXY = false;
    private List<DataType> datatypes;
    private boolean particleMap = false;
    /**
     * Null unless a GRID block was read or a grid was set; toStream writes it only when non-null.
     */
    private StrucGrid gridInfo;
    /**
     * usageBlock and excludeBlock hold whatever InputStreamUtil decodes after their tags; their
     * lengths do not depend on npar.
     */
    private List<StrucUBL> usageBlock;
    private List<Tuple<Integer, Integer>> excludeBlock;
    /**
     * Created on the first EHI tag. A key that repeats keeps the last value read.
     */
    private Map<String, String> ehi;
    private Map<String, String> usi;
    private List<Tuple<Double, Double>> controlLimits;
    private List<Double> targets;
    private List<Tuple<Double, Double>> warningLimits;
    /**
     * Raw bytes, one per parameter, which are stored and written without decoding.
     */
    private List<Byte> evaluationCriteriums;
    /**
     * One set per parameter, decoded from a single byte by parseSpecificParameterProperties.
     */
    private List<Set<SpecificParameterProperty>> specificParameterProperties;

    /**
     * Null means the dies are decoded lazily from inputStream. Once setDies has filled it, getDies
     * returns it instead of reading the stream.
     */
    private List<TestResult> dies = null;

    /**
     * Parses the header of a THA2 file; the dies are read lazily through {@link #getDies()}.
     * 
     * @param inputStream
     *            THA2 file to parse.
     * @throws Exception
     *             When parsing fails.
     */
    public Tha2Wafermap(final InputStream inputStream) throws Exception {
        // Buffering provides the mark/reset that hasNext needs to peek at one byte, and the
        // counting layer supplies the byte offsets quoted in error messages. The constructor and
        // the die iterator both read from this one stream.
        this.inputStream = new CountingInputStream(new BufferedInputStream(inputStream));
        // Fields are read strictly in file order, and each read advances the shared stream, so
        // moving any of these lines misaligns every field after it.
        mapId = InputStreamUtil.readString(this.inputStream, MAPID_LENGTH);
        version = InputStreamUtil.readString(this.inputStream, VERSION_LENGTH);
        lotId = InputStreamUtil.readString(this.inputStream, LOTNAME_LENGTH);
        // Integer.parseInt throws NumberFormatException on text that is not a plain number, and
        // that leaves the constructor through its throws clause.
        waferId = Integer.parseInt(InputStreamUtil.readString(this.inputStream, WAFERID_LENGTH));
        repeatCnt = Integer.parseInt(InputStreamUtil.readString(this.inputStream, REPEATCNT_LENGTH));
        String date = InputStreamUtil.readString(this.inputStream, DATE_LENGTH);
        String time = InputStreamUtil.readString(this.inputStream, TIME_LENGTH);
        // The 8-character date and the 8-character time are joined with one space to match this
        // pattern. A ParseException stops construction.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        this.date = sdf.parse(date + " " + time);
        progId = InputStreamUtil.readString(this.inputStream, PROGID_LENGTH);
        productId = InputStreamUtil.readString(this.inputStream, PRODUCTID_LENGTH);
        typeId = InputStreamUtil.readString(this.inputStream, TYPEID_LENGTH);
        proberId = InputStreamUtil.readString(this.inputStream, PROBERID_LENGTH);
        testerId = InputStreamUtil.readString(this.inputStream, TESTERID_LENGTH);
        probecardId = InputStreamUtil.readString(this.inputStream, PROBECARD_LENGTH);
        operatorId = InputStreamUtil.readString(this.inputStream, OPERATORID_LENGTH);
        temperature = InputStreamUtil.readInteger2Bytes(this.inputStream);
        // The counts are unsigned, 0 to 65535.
        failCnt = InputStreamUtil.readInteger2Bytes(this.inputStream) & 0xffff;
        passCnt = InputStreamUtil.readInteger2Bytes(this.inputStream) & 0xffff;
        doubleChips = InputStreamUtil.readInteger2Bytes(this.inputStream) & 0xffff;
        totalCnt = InputStreamUtil.readInteger2Bytes(this.inputStream) & 0xffff;
        yield = InputStreamUtil.readInteger2Bytes(this.inputStream);
        neff = InputStreamUtil.readInteger2Bytes(this.inputStream) & 0xffff;
        // The character is boxed for the map lookup. A character that is not in FLAT_MAP leaves
        // flat null rather than throwing.
        flat = FLAT_MAP.get(InputStreamUtil.readChar(this.inputStream));
        // Skips 65 bytes: one reserve byte plus a 64-byte category summary. These are the same 65
        // bytes that toStream writes as a single zero followed by a zeroed 64-byte array, so both
        // counts must change together. skip may skip fewer bytes than asked, so all 65 are skipped
        // however the stream delivers them.
        IOUtils.skipFully(this.inputStream, 65); // Skip Reserve byte + Category Summary
        // The geometry fields are 4-byte values that are widened into long fields.
        diameter = InputStreamUtil.readInteger4Bytes(this.inputStream);
        xSize = InputStreamUtil.readInteger4Bytes(this.inputStream);
        ySize = InputStreamUtil.readInteger4Bytes(this.inputStream);
        maxX = InputStreamUtil.readInteger4Bytes(this.inputStream);
        maxY = InputStreamUtil.readInteger4Bytes(this.inputStream);
        minX = InputStreamUtil.readInteger4Bytes(this.inputStream);
        minY = InputStreamUtil.readInteger4Bytes(this.inputStream);
        refX1 = InputStreamUtil.readInteger4Bytes(this.inputStream);
        refY1 = InputStreamUtil.readInteger4Bytes(this.inputStream);
        refX2 = InputStreamUtil.readInteger4Bytes(this.inputStream);
        refY2 = InputStreamUtil.readInteger4Bytes(this.inputStream);
        bMode = InputStreamUtil.readInteger4Bytes(this.inputStream);
        measureType = InputStreamUtil.readString(this.inputStream, MEASURETYPE_LENGTH);
        reserve = InputStreamUtil.readString(this.inputStream, RESERVE_LENGTH);
        testVar = InputStreamUtil.readString(this.inputStream, TESTVAR_LENGTH);
        waferPass = (byte) this.inputStream.read(); // Only one byte is read, so a cast to byte is safe.
        // npar must be known before the loop below, because every per-parameter block reads
        // exactly npar entries.
        npar = InputStreamUtil.readInteger2Bytes(this.inputStream) & 0xffff;
        int flag;
        // Each pass reads one tag byte and then its payload. Blocks may arrive in any order, and a
        // later block with the same tag replaces the list built by the earlier one. Only END stops
        // the loop normally.
        while ((flag = this.inputStream.read()) != END) {
            // read() returns -1 only at end of stream, which separates a truncated header from the
            // 0xFF END byte.
            if (flag == -1) {
                throw new IOException("Unexpected end of stream while parsing flexible header at byte "
                        + this.inputStream.getByteCount());
            }
            switch (flag) {
            case NAME:
                // With npar 3, this reads three StrucC strings back to back, and index i names the
                // i-th value of every die.
                List<String> parameterNames = new ArrayList<String>(npar);
                for (int i = 0; i < npar; i++) {
                    parameterNames.add(InputStreamUtil.readStrucC(this.inputStream));
                }
                this.parameterNames = parameterNames;
                break;
            case UNIT:
                // Units use the same StrucC encoding as the names, one string per parameter.
                List<String> unitNames = new ArrayList<String>(npar);
                for (int i = 0; i < npar; i++) {
                    unitNames.add(InputStreamUtil.readStrucC(this.inputStream));
                }
                measurementUnits = unitNames;
                break;
            case LIMIT:
                // Each entry is one StrucL pair, and the list is assigned only after all npar
                // pairs are read.
                List<Tuple<Double, Double>> screenLimits = new ArrayList<Tuple<Double, Double>>(npar);
                for (int i = 0; i < npar; i++) {
                    screenLimits.add(InputStreamUtil.readStrucL(this.inputStream));
                }
                this.screenLimits = screenLimits;
                break;
            case TLIMIT:
                List<Tuple<Double, Double>> toleranceLimits = new ArrayList<Tuple<Double, Double>>(npar);
                for (int i = 0; i < npar; i++) {
                    toleranceLimits.add(InputStreamUtil.readStrucL(this.inputStream));
                }
                this.toleranceLimits = toleranceLimits;
                break;
            case VALID:
                List<Set<Validation>> validations = new ArrayList<Set<Validation>>(npar);
                for (int i = 0; i < npar; i++) {
                    // One flag byte per parameter, which parseValidations turns into a set.
                    validations.add(parseValidations(InputStreamUtil.readByte(this.inputStream)));
                }
                this.validations = validations;
                break;
            case COMMENT:
                // The comment is a single StrucC string, not one per parameter.
                comment = InputStreamUtil.readStrucC(this.inputStream);
                break;
            case DUMMY_XY:
                dummyXY = true;
                break;
            case DATA_TYPE:
                List<DataType> dataTypes = new ArrayList<DataType>(npar);
                for (int i = 0; i < npar; i++) {
                    byte datatype = InputStreamUtil.readByte(this.inputStream);
                    // Codes 0 to 3 map to the four known types. Any other byte becomes UNKNOWN,
                    // which the die reader later refuses with an AssertionError.
                    switch (datatype) {
                    case 0:
                        dataTypes.add(DataType.NUMERICAL);
                        break;
                    case 1:
                        dataTypes.add(DataType.LOGICAL);
                        break;
                    case 2:
                        dataTypes.add(DataType.LONG_INT);
                        break;
                    case 3:
                        dataTypes.add(DataType.STRING);
                        break;
                    default:
                        dataTypes.add(DataType.UNKNOWN);
                    }
                }
                datatypes = dataTypes;
                break;
            case PARTICLE_MAP:
                particleMap = true;
                break;
            case GRID:
                // GRID, USAGE_BLOCK and EXCLUDE_BLOCK carry payloads whose length InputStreamUtil
                // decides, independent of npar.
                gridInfo = InputStreamUtil.readStrucGrid(this.inputStream);
                break;
            case USAGE_BLOCK:
                usageBlock = InputStreamUtil.readStrucUBLData(this.inputStream);
                break;
            case EXCLUDE_BLOCK:
                excludeBlock = InputStreamUtil.readStrucEBLData(this.inputStream);
                break;
            case EHI:
                // The map is created on the first EHI tag, so ehi stays null when the file has
                // none.
                if (ehi == null) {
                    ehi = new HashMap<String, String>();
                }
                Tuple<String, String> ehiFlag = InputStreamUtil.readStrucC2ToTuple(this.inputStream);
                // A repeated key overwrites the earlier value.
                ehi.put(ehiFlag.first, ehiFlag.second);
                break;
            case USI:
                if (usi == null) {
                    usi = new HashMap<String, String>();
                }
                Tuple<String, String> usiFlag = InputStreamUtil.readStrucC2ToTuple(this.inputStream);
                usi.put(usiFlag.first, usiFlag.second);
                break;
            case CLIMIT:
                // Control limits are read exactly like the screen and tolerance limits: npar
                // StrucL pairs.
                List<Tuple<Double, Double>> climits = new ArrayList<Tuple<Double, Double>>(npar);
                for (int i = 0; i < npar; i++) {
                    climits.add(InputStreamUtil.readStrucL(this.inputStream));
                }
                controlLimits = climits;
                break;
            case TARGET:
                List<Double> targets = new ArrayList<Double>(npar);
                for (int i = 0; i < npar; i++) {
                    // Targets hold one StrucN number per parameter rather than a pair.
                    targets.add(InputStreamUtil.readStrucN(this.inputStream));
                }
                this.targets = targets;
                break;
            case WLIMIT:
                List<Tuple<Double, Double>> wlimits = new ArrayList<Tuple<Double, Double>>(npar);
                for (int i = 0; i < npar; i++) {
                    wlimits.add(InputStreamUtil.readStrucL(this.inputStream));
                }
                warningLimits = wlimits;
                break;
            case EVC:
                // Evaluation criteria stay raw bytes, with no decoding.
                List<Byte> evcs = new ArrayList<Byte>(npar);
                for (int i = 0; i < npar; i++) {
                    evcs.add(InputStreamUtil.readByte(this.inputStream));
                }
                this.evaluationCriteriums = evcs;
                break;
            case SSP:
                // One property byte per parameter, which parseSpecificParameterProperties turns
                // into a set.
                List<Set<SpecificParameterProperty>> ssps = new ArrayList<Set<SpecificParameterProperty>>(npar);
                for (int i = 0; i < npar; i++) {
                    ssps.add(parseSpecificParameterProperties(InputStreamUtil.readByte(this.inputStream)));
                }
                specificParameterProperties = ssps;
                break;
            default:
                // Only a warning is logged. The next byte is then read as a tag, so any payload
                // that follows an unknown tag is also read as tags.
                logger.warn("Unknown flag while parsing flexible header: " + flag);
            }
        }
    }

    /**
     * Maps bits 0 to 5 of a flag byte to Validation values, lowest bit first, and ignores bits 6
     * and 7. For 0x05, bits 0 and 2 are set, so it returns Validation and Info. writeValidFlag
     * packs the same bit positions.
     */
    private Set<Validation> parseValidations(final Byte flags) {
        Set<Validation> validation = new HashSet<Validation>();
        if ((flags & 1) == 1) {
            validation.add(Validation.Validation);
        }
        if ((flags & (1 << 1)) == (1 << 1)) {
            validation.add(Validation.InternalValidation);
        }
        if ((flags & (1 << 2)) == (1 << 2)) {
            validation.add(Validation.Info);
        }
        if ((flags & (1 << 3)) == (1 << 3)) {
            validation.add(Validation.ControlPlan);
        }
        if ((flags & (1 << 4)) == (1 << 4)) {
            validation.add(Validation.ExtraPassFail);
        }
        if ((flags & (1 << 5)) == (1 << 5)) {
            validation.add(Validation.ExtraInfo);
        }
        return validation;
    }

    /**
     * Decodes bits 0 to 2 of an SSP byte and ignores the higher bits. For example, 0x06 yields
     * CUSTOMER_REQUIRED and IMPORTANT_AUTOMOTIVE. writeSpecificParameterProperties packs the same
     * bits.
     */
    private Set<SpecificParameterProperty> parseSpecificParameterProperties(final byte ssp) {
        Set<SpecificParameterProperty> properties = new HashSet<SpecificParameterProperty>();
        if ((ssp & 1) == 1) {
            properties.add(SpecificParameterProperty.PCM_TEST_CONTROL_PARAMETER);
        }
        if ((ssp & (1 << 1)) == (1 << 1)) {
            properties.add(SpecificParameterProperty.CUSTOMER_REQUIRED);
        }
        if ((ssp & (1 << 2)) == (1 << 2)) {
            properties.add(SpecificParameterProperty.IMPORTANT_AUTOMOTIVE);
        }
        return properties;
    }

    /**
     * Replaces the lazy stream with an in-memory list of the dies, copied through Guava, which
     * rejects null elements. It derives npar and every per-parameter header list from the first
     * die, so toStream writes a header that describes them. toStream looks up each name in every
     * die, so every die must carry the same parameter names as the first.
     */
    public void setDies(final Iterable<TestResult> dies) {
        this.dies = ImmutableList.copyOf(dies);
        // With no dies there is no first die to describe, so npar and the header lists keep their
        // earlier values.
        if (this.dies.size() > 0) {
            TestResult first = this.dies.get(0);
            this.npar = first.getParameters().size();
            // ImmutableSortedSet orders the names by String's natural order, so keys Vth and Idss
            // give the order Idss, Vth. That order fixes the index used in every list below.
            SortedSet<String> parameters = ImmutableSortedSet.copyOf(first.getParameters().keySet());
            List<String> parameterNames = new ArrayList<String>(this.npar);
            List<String> units = new ArrayList<String>(this.npar);
            List<Tuple<Double, Double>> screenLimits = new ArrayList<Tuple<Double, Double>>(this.npar);
            List<Tuple<Double, Double>> controlLimits = new ArrayList<Tuple<Double, Double>>(this.npar);
            List<Tuple<Double, Double>> toleranceLimits = new ArrayList<Tuple<Double, Double>>(this.npar);
            List<Set<Validation>> validations = new ArrayList<Set<Validation>>(this.npar);
            List<Double> targets = new ArrayList<Double>(this.npar);
            List<Tuple<Double, Double>> warningLimits = new ArrayList<Tuple<Double, Double>>(this.npar);
            List<Byte> evaluationCriteriums = new ArrayList<Byte>(this.npar);
            List<Set<SpecificParameterProperty>> specificParameterProperties = new ArrayList<Set<SpecificParameterProperty>>(
                    this.npar);
            List<DataType> dataTypes = new ArrayList<DataType>(this.npar);
            // Every list gets one entry per name in the same sorted order, so index i in each list
            // refers to parameterNames.get(i).
            for (String name : parameters) {
                Parameter p = first.getParameters().get(name);
                parameterNames.add(name);
                units.add(p.getUnit());
                screenLimits.add(p.getScreenLimit());
                controlLimits.add(p.getControlLimit());
                toleranceLimits.add(p.getToleranceLimit());
                validations.add(p.getValidations());
                targets.add(p.getTarget());
                warningLimits.add(p.getWarningLimit());
                evaluationCriteriums.add(p.getEvaluationCriterium());
                specificParameterProperties.add(p.getSpecificParameterProperty());
                dataTypes.add(p.getType());
            }
            this.parameterNames = parameterNames;
            // Each list is kept when its parameters have values and dropped when none do; the data
            // types are always kept, since the reader needs them to decode the dies.
            this.measurementUnits = isCompletelyNull(units) ? null : units;
            this.screenLimits = isCompletelyNull(screenLimits) ? null : screenLimits;
            this.controlLimits = isCompletelyNull(controlLimits) ? null : controlLimits;
            this.toleranceLimits = isCompletelyNull(toleranceLimits) ? null : toleranceLimits;
            this.validations = isCompletelyNull(validations) ? null : validations;
            this.targets = isCompletelyNull(targets) ? null : targets;
            this.warningLimits = isCompletelyNull(warningLimits) ? null : warningLimits;
            this.evaluationCriteriums = isCompletelyNull(evaluationCriteriums) ? null : evaluationCriteriums;
            this.specificParameterProperties = isCompletelyNull(specificParameterProperties) ? null : specificParameterProperties;
            this.datatypes = dataTypes;
        }
    }

    /**
     * Returns true for an empty iterable and for one holding only nulls; a single non-null entry
     * makes it false. For example, [null, null] gives true and [null, 1.0] gives false.
     */
    private static boolean isCompletelyNull(final Iterable<? extends Object> values) {
        for (Object obj : values) {
            if (obj != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * When the dies were not set, every iterator returned here reads forward from the one shared
     * stream. A second pass therefore continues where the first stopped, and no die is decoded
     * twice.
     */
    public Iterable<TestResult> getDies() {
        if (dies != null) { // handle direct assigned objects
            return dies;
        }
        return new Iterable<TestResult>() {
            @Override
            public Iterator<TestResult> iterator() {
                return new Iterator<TestResult>() {

                    @Override
                    public boolean hasNext() {
                        try {
                            // Peeks at one byte: mark records the position and reset after the
                            // read puts the byte back for next to consume. A limit of 100 bytes is
                            // more than one read needs.
                            Tha2Wafermap.this.inputStream.mark(100);
                            int data = Tha2Wafermap.this.inputStream.read();
                            Tha2Wafermap.this.inputStream.reset();
                            // A die whose x coordinate begins with byte 27 cannot be told apart
                            // from the end marker, so iteration stops there, as it does at the
                            // end of the stream.
                            return data != EOF && data != -1;
                        } catch (IOException e) {
                            // A read error is no end of the dies: it is rethrown as next does.
                            throw new AssertionError(e);
                        }
                    }

                    @Override
                    public TestResult next() {
                        try {
                            // Each die is laid out as x and y (2 bytes each), a status byte, and
                            // then npar values in parameterNames order, each encoded by its
                            // declared data type.
                            Integer x = InputStreamUtil.readInteger2Bytes(Tha2Wafermap.this.inputStream);
                            Integer y = InputStreamUtil.readInteger2Bytes(Tha2Wafermap.this.inputStream);
                            byte status = InputStreamUtil.readByte(Tha2Wafermap.this.inputStream);
                            Set<DieStatus> statuses = parseDieStatus(status);
                            Map<String, Parameter> parameters = new HashMap<String, Parameter>(npar);
                            for (int par = 0; par < npar; par++) {
                                // parameterNames must have been set by a NAME block or by setDies,
                                // and it must hold at least npar names.
                                String parameterName = parameterNames.get(par);
                                Parameter<?> parameter = null;
                                // Requires a DATA_TYPE block; without the tag datatypes is null.
                                if (Tha2Wafermap.this.datatypes == null || Tha2Wafermap.this.datatypes.isEmpty()) {
                                    throw new AssertionError(
                                            "Can't read wafermap as i don't know the datatypes for the testresults.");
                                }
                                DataType dataType = Tha2Wafermap.this.datatypes.get(par);
                                switch (dataType) {
                                // LOGICAL values are read as StrucN numbers and stored as
                                // NUMERICAL parameters, so the Parameter reports NUMERICAL even
                                // where the header says LOGICAL.
                                case NUMERICAL:
                                case LOGICAL:
                                    Double val = InputStreamUtil.readStrucN(Tha2Wafermap.this.inputStream);
                                    parameter = new Parameter<Double>(val, DataType.NUMERICAL);
                                    break;
                                case LONG_INT:
                                    // LONG_INT is a 4-byte integer and STRING uses the StrucC2
                                    // encoding, the same encodings toStream writes for these
                                    // types.
                                    Integer n = InputStreamUtil.readInteger4Bytes(Tha2Wafermap.this.inputStream);
                                    parameter = new Parameter<Integer>(n, DataType.LONG_INT);
                                    break;
                                case STRING:
                                    String s = InputStreamUtil.readStrucC2(Tha2Wafermap.this.inputStream);
                                    parameter = new Parameter<String>(s, DataType.STRING);
                                    break;
                                // UNKNOWN, the type given to any unrecognized code, lands here and
                                // stops decoding.
                                default:
                                    throw new AssertionError("Invalid type");
                                }
                                parameter.setName(parameterName);
                                // Each optional list is applied only when its block was present. A
                                // present list is indexed by the same par, so it must hold at
                                // least npar entries.
                                if (Tha2Wafermap.this.measurementUnits != null) {
                                    parameter.setUnit(Tha2Wafermap.this.measurementUnits.get(par));
                                }
                                if (Tha2Wafermap.this.screenLimits != null) {
                                    parameter.setScreenLimit(Tha2Wafermap.this.screenLimits.get(par));
                                }
                                if (Tha2Wafermap.this.controlLimits != null) {
                                    parameter.setControlLimit(Tha2Wafermap.this.controlLimits.get(par));
                                }
                                if (Tha2Wafermap.this.toleranceLimits != null) {
                                    parameter.setToleranceLimit(Tha2Wafermap.this.toleranceLimits.get(par));
                                }
                                if (Tha2Wafermap.this.validations != null) {
                                    parameter.setValidations(Tha2Wafermap.this.validations.get(par));
                                }
                                if (Tha2Wafermap.this.targets != null) {
                                    parameter.setTarget(Tha2Wafermap.this.targets.get(par));
                                }
                                if (Tha2Wafermap.this.warningLimits != null) {
                                    parameter.setWarningLimit(Tha2Wafermap.this.warningLimits.get(par));
                                }
                                if (Tha2Wafermap.this.evaluationCriteriums != null) {
                                    parameter.setEvaluationCriterium(Tha2Wafermap.this.evaluationCriteriums.get(par));
                                }
                                if (Tha2Wafermap.this.specificParameterProperties != null) {
                                    parameter.setSpecificParameterProperty(Tha2Wafermap.this.specificParameterProperties
                                            .get(par));
                                }
                                // The map is keyed by name, so if two parameters share a name,
                                // only the later one remains.
                                parameters.put(parameterName, parameter);
                            }
                            return new TestResult(x, y, statuses, parameters);
                        } catch (IOException e) {
                            // Both handlers print the stream's byte count and then wrap the
                            // failure in an AssertionError, which reaches the caller of next
                            // instead of ending the iteration quietly.
                            System.out.println("Exception at " + inputStream.getByteCount());
                            throw new AssertionError(e);
                        } catch (Exception e) {
                            System.out.println("Exception at " + inputStream.getByteCount());
                            throw new AssertionError(e);
                        }
                    }

                    // remove has no effect: the die sequence and the stream position stay as they
                    // are.
                    @Override
                    public void remove() {
                        // Do nothing
                    }
                };
            }
        };

    }

    /**
     * Maps bits 0 to 6 of the status byte to DieStatus values and ignores bit 7. For example, 0x41
     * gives TESTED and RETESTED, and 0 gives an empty set. toStream rebuilds the byte with the
     * same bit positions.
     */
    private Set<DieStatus> parseDieStatus(final byte status) {
        Set<DieStatus> statuses = new HashSet<DieStatus>();
        if ((status & 1) == 1) {
            statuses.add(DieStatus.TESTED);
        }
        if ((status & (1 << 1)) == (1 << 1)) {
            statuses.add(DieStatus.UNTESTED);
        }
        if ((status & (1 << 2)) == (1 << 2)) {
            statuses.add(DieStatus.SKIPPED);
        }
        if ((status & (1 << 3)) == (1 << 3)) {
            statuses.add(DieStatus.INK_ONLY);
        }
        if ((status & (1 << 4)) == (1 << 4)) {
            statuses.add(DieStatus.INVALID);
        }
        if ((status & (1 << 5)) == (1 << 5)) {
            statuses.add(DieStatus.MANUALLY_CHANGED);
        }
        if ((status & (1 << 6)) == (1 << 6)) {
            statuses.add(DieStatus.RETESTED);
        }
        return statuses;
    }

    /**
     * Null unless a COMMENT block was read or a comment was set; toStream skips null and empty
     * comments.
     */
    public String getComment() {
        return comment;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    /**
     * Becomes true only through a DUMMY_XY tag or setDummyXY; toStream then writes the bare tag.
     */
    public boolean isDummyXY() {
        return dummyXY;
    }

    public void setDummyXY(final boolean dummyXY) {
        this.dummyXY = dummyXY;
    }

    /**
     * Becomes true only through a PARTICLE_MAP tag or setParticleMap; toStream then writes the
     * bare tag.
     */
    public boolean isParticleMap() {
        return particleMap;
    }

    public void setParticleMap(final boolean particleMap) {
        this.particleMap = particleMap;
    }

    public StrucGrid getGridInfo() {
        return gridInfo;
    }

    public void setGridInfo(final StrucGrid gridInfo) {
        this.gridInfo = gridInfo;
    }

    /**
     * Returns the held list itself, so changes made through it appear in the next toStream output.
     */
    public List<StrucUBL> getUsageBlock() {
        return usageBlock;
    }

    public void setUsageBlock(final List<StrucUBL> usageBlock) {
        this.usageBlock = usageBlock;
    }

    public List<Tuple<Integer, Integer>> getExcludeBlock() {
        return excludeBlock;
    }

    public void setExcludeBlock(final List<Tuple<Integer, Integer>> excludeBlock) {
        this.excludeBlock = excludeBlock;
    }

    /**
     * Null when no EHI tag was read. toStream writes one tag per entry.
     */
    public Map<String, String> getEhi() {
        return ehi;
    }

    public void setEhi(final Map<String, String> ehi) {
        this.ehi = ehi;
    }

    public Map<String, String> getUsi() {
        return usi;
    }

    public void setUsi(final Map<String, String> usi) {
        this.usi = usi;
    }

    /**
     * mapId and version are final and have no setters; toStream writes them back exactly as they
     * were read.
     */
    public String getMapId() {
        return mapId;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Written back in a field of LOTNAME_LENGTH bytes.
     */
    public String getLotId() {
        return lotId;
    }

    public void setLotId(final String lotId) {
        this.lotId = lotId;
    }

    public int getWaferId() {
        return waferId;
    }

    public void setWaferId(final int waferId) {
        this.waferId = waferId;
    }

    public int getRepeatCnt() {
        return repeatCnt;
    }

    /**
     * Takes a boxed Integer, so passing null throws NullPointerException when it is unboxed.
     */
    public void setRepeatCnt(final Integer repeatCnt) {
        this.repeatCnt = repeatCnt;
    }

    /**
     * Returns the held Date object, which toStream formats with the date pattern and the time
     * pattern separately.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    public String getProgId() {
        return progId;
    }

    public void setProgId(final String progId) {
        this.progId = progId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(final String productId) {
        this.productId = productId;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(final String typeId) {
        this.typeId = typeId;
    }

    public String getProberId() {
        return proberId;
    }

    public void setProberId(final String proberId) {
        this.proberId = proberId;
    }

    public String getTesterId() {
        return testerId;
    }

    public void setTesterId(final String testerId) {
        this.testerId = testerId;
    }

    public String getProbecardId() {
        return probecardId;
    }

    public void setProbecardId(final String probecardId) {
        this.probecardId = probecardId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(final String operatorId) {
        this.operatorId = operatorId;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(final int temperature) {
        this.temperature = temperature;
    }

    /**
     * After parsing, this holds 0 to 65535 because of the mask in the constructor.
     */
    public int getFailCnt() {
        return failCnt;
    }

    public void setFailCnt(final int failCnt) {
        this.failCnt = failCnt;
    }

    public int getPassCnt() {
        return passCnt;
    }

    public void setPassCnt(final int passCnt) {
        this.passCnt = passCnt;
    }

    public int getDoubleChips() {
        return doubleChips;
    }

    public void setDoubleChips(final int doubleChips) {
        this.doubleChips = doubleChips;
    }

    public int getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(final int totalCnt) {
        this.totalCnt = totalCnt;
    }

    /**
     * After parsing, this can be negative, since the yield is not masked.
     */
    public int getYield() {
        return yield;
    }

    public void setYield(final int yield) {
        this.yield = yield;
    }

    public int getNeff() {
        return neff;
    }

    public void setNeff(final int neff) {
        this.neff = neff;
    }

    /**
     * Null when the file's flat character was not a key of FLAT_MAP.
     */
    public Flat getFlat() {
        return flat;
    }

    public void setFlat(final Flat flat) {
        this.flat = flat;
    }

    public long getDiameter() {
        return diameter;
    }

    public void setDiameter(final long diameter) {
        this.diameter = diameter;
    }

    /**
     * Read as a 4-byte value and written back through writeInteger4Bytes.
     */
    public long getxSize() {
        return xSize;
    }

    public void setxSize(final long xSize) {
        this.xSize = xSize;
    }

    public long getySize() {
        return ySize;
    }

    public void setySize(final long ySize) {
        this.ySize = ySize;
    }

    public long getMaxX() {
        return maxX;
    }

    public void setMaxX(final long maxX) {
        this.maxX = maxX;
    }

    public long getMaxY() {
        return maxY;
    }

    public void setMaxY(final long maxY) {
        this.maxY = maxY;
    }

    public long getMinX() {
        return minX;
    }

    public void setMinX(final long minX) {
        this.minX = minX;
    }

    public long getMinY() {
        return minY;
    }

    public void setMinY(final long minY) {
        this.minY = minY;
    }

    public long getRefX1() {
        return refX1;
    }

    public void setRefX1(final long refX1) {
        this.refX1 = refX1;
    }

    public long getRefY1() {
        return refY1;
    }

    public void setRefY1(final long refY1) {
        this.refY1 = refY1;
    }

    public long getRefX2() {
        return refX2;
    }

    public void setRefX2(final long refX2) {
        this.refX2 = refX2;
    }

    public long getRefY2() {
        return refY2;
    }

    public void setRefY2(final long refY2) {
        this.refY2 = refY2;
    }

    public long getbMode() {
        return bMode;
    }

    public void setbMode(final long bMode) {
        this.bMode = bMode;
    }

    public String getMeasureType() {
        return measureType;
    }

    public void setMeasureType(final String measureType) {
        this.measureType = measureType;
    }

    public String getTestVar() {
        return testVar;
    }

    public void setTestVar(final String testVar) {
        this.testVar = testVar;
    }

    /**
     * The raw header byte, written back unchanged by toStream.
     */
    public byte getWaferPass() {
        return waferPass;
    }

    public void setWaferPass(final byte waferPass) {
        this.waferPass = waferPass;
    }

    /**
     * npar sizes every per-parameter block and the value loop of each die in both reading and
     * writing.
     */
    public int getNpar() {
        return npar;
    }

    /**
     * Lists indexed by par must hold at least npar entries, and each written block must hold
     * exactly npar, so npar and those lists have to change together.
     */
    public void setNpar(final int npar) {
        this.npar = npar;
    }

    /**
     * Includes every header field, the stream wrapper and the flexible header lists, but not the
     * dies.
     */
    @Override
    public String toString() {
        return "Tha2Wafermap{" + "inputStream=" + inputStream + ", mapId='" + mapId + '\'' + ", version='" + version
                + '\'' + ", lotId='" + lotId + '\'' + ", waferId=" + waferId + ", repeatCnt=" + repeatCnt + ", date="
                + date + ", progId='" + progId + '\'' + ", productId='" + productId + '\'' + ", typeId='" + typeId
                + '\'' + ", proberId='" + proberId + '\'' + ", testerId='" + testerId + '\'' + ", probecardId='"
                + probecardId + '\'' + ", operatorId='" + operatorId + '\'' + ", temperature=" + temperature
                + ", failCnt=" + failCnt + ", passCnt=" + passCnt + ", doubleChips=" + doubleChips + ", totalCnt="
                + totalCnt + ", yield=" + yield + ", neff=" + neff + ", flat=" + flat + ", diameter=" + diameter
                + ", xSize=" + xSize + ", ySize=" + ySize + ", maxX=" + maxX + ", maxY=" + maxY + ", minX=" + minX
                + ", minY=" + minY + ", refX1=" + refX1 + ", refY1=" + refY1 + ", refX2=" + refX2 + ", refY2=" + refY2
                + ", bMode=" + bMode + ", measureType='" + measureType + '\'' + ", testVar='" + testVar + '\''
                + ", waferPass=" + waferPass + ", npar=" + npar + ", parameterNames=" + parameterNames
                + ", measurementUnits=" + measurementUnits + ", screenLimits=" + screenLimits + ", toleranceLimits="
                + toleranceLimits + ", validations=" + validations + ", comment='" + comment + '\'' + ", dummyXY="
                + dummyXY + ", datatypes=" + datatypes + ", particleMap=" + particleMap + ", gridInfo=" + gridInfo
                + ", usageBlock=" + usageBlock + ", excludeBlock=" + excludeBlock + ", ehi=" + ehi + ", usi=" + usi
                + ", controlLimits=" + controlLimits + ", targets=" + targets + ", warningLimits=" + warningLimits
                + ", evaluationCriteriums=" + evaluationCriteriums + ", specificParameterProperties="
                + specificParameterProperties + '}';
    }

    /**
     * Returns the reading end of a pipe at once, while a new thread writes the whole map into it.
     * The caller must keep reading to the end, because the writer blocks whenever the pipe's
     * buffer is full. For a parsed map, the dies come from getDies, so the writer consumes the
     * rest of the source stream as it writes.
     */
    public InputStream toStream() throws IOException {
        final PipedOutputStream pos = new PipedOutputStream();
        PipedInputStream pis = new PipedInputStream();
        // The two ends are connected before the thread starts, so the writer never writes to an
        // unconnected pipe.
        pos.connect(pis);
        new Thread() {
            @Override
            public void run() {
                try {
                    OutputStreamUtil.writeExactString(pos, mapId, MAPID_LENGTH);
                    OutputStreamUtil.writeExactString(pos, version, VERSION_LENGTH);
                    OutputStreamUtil.writeExactString(pos, lotId, LOTNAME_LENGTH);
                    // Both two-digit numbers are formatted before writing: waferId 7 becomes "07"
                    // and repeatCnt 7 becomes " 7".
                    OutputStreamUtil.writeExactString(pos, String.format("%02d", waferId), WAFERID_LENGTH);
                    OutputStreamUtil.writeExactString(pos, String.format("% 2d", repeatCnt), REPEATCNT_LENGTH);
                    // The one Date is split into the two 8-character header fields, which reverses
                    // the constructor's join.
                    OutputStreamUtil.writeExactString(pos, new SimpleDateFormat("dd.MM.yy").format(date), DATE_LENGTH);
                    OutputStreamUtil.writeExactString(pos, new SimpleDateFormat("HH:mm:ss").format(date), TIME_LENGTH);
                    OutputStreamUtil.writeExactString(pos, progId, PROGID_LENGTH);
                    OutputStreamUtil.writeExactString(pos, productId, PRODUCTID_LENGTH);
                    OutputStreamUtil.writeExactString(pos, typeId, TYPEID_LENGTH);
                    OutputStreamUtil.writeExactString(pos, proberId, PROBERID_LENGTH);
                    OutputStreamUtil.writeExactString(pos, testerId, TESTERID_LENGTH);
                    OutputStreamUtil.writeExactString(pos, probecardId, PROBECARD_LENGTH);
                    OutputStreamUtil.writeExactString(pos, operatorId, OPERATORID_LENGTH);
                    // The seven 2-byte values follow in the same order the constructor reads them.
                    OutputStreamUtil.writeInteger2Bytes(pos, temperature);
                    OutputStreamUtil.writeInteger2Bytes(pos, failCnt);
                    OutputStreamUtil.writeInteger2Bytes(pos, passCnt);
                    OutputStreamUtil.writeInteger2Bytes(pos, doubleChips);
                    OutputStreamUtil.writeInteger2Bytes(pos, totalCnt);
                    OutputStreamUtil.writeInteger2Bytes(pos, yield);
                    OutputStreamUtil.writeInteger2Bytes(pos, neff);
                    OutputStreamUtil.writeCharacter(pos, FLAT_CHARACTER_MAP.get(flat));
                    pos.write(0); // Reserve
                    pos.write(new byte[64]); // Category Summary
                    OutputStreamUtil.writeInteger4Bytes(pos, diameter);
                    OutputStreamUtil.writeInteger4Bytes(pos, xSize);
                    OutputStreamUtil.writeInteger4Bytes(pos, ySize);
                    OutputStreamUtil.writeInteger4Bytes(pos, maxX);
                    OutputStreamUtil.writeInteger4Bytes(pos, maxY);
                    OutputStreamUtil.writeInteger4Bytes(pos, minX);
                    OutputStreamUtil.writeInteger4Bytes(pos, minY);
                    OutputStreamUtil.writeInteger4Bytes(pos, refX1);
                    OutputStreamUtil.writeInteger4Bytes(pos, refY1);
                    OutputStreamUtil.writeInteger4Bytes(pos, refX2);
                    OutputStreamUtil.writeInteger4Bytes(pos, refY2);
                    OutputStreamUtil.writeInteger4Bytes(pos, bMode);
                    OutputStreamUtil.writeExactString(pos, measureType, MEASURETYPE_LENGTH);
                    // The reserve field goes out empty, whatever reserve holds.
                    OutputStreamUtil.writeExactString(pos, "", RESERVE_LENGTH);
                    OutputStreamUtil.writeExactString(pos, testVar, TESTVAR_LENGTH);
                    OutputStreamUtil.writeByte(pos, waferPass);
                    // Each list written below must hold exactly npar entries, because the reader
                    // takes npar entries per block.
                    OutputStreamUtil.writeInteger2Bytes(pos, npar);
                    // Every flexible header block is written only when its data exists, and each
                    // block is written at most once (EHI and USI as one tag per entry). The parser
                    // accepts the tags in any order, so this sequence only fixes the byte layout.
                    // It does not affect what is read back.
                    writeParameterNames(pos);
                    // Each of these calls writes its tag and payload only when its list or value
                    // is present and non-empty.
                    writeMeasurementUnits(pos);
                    writeDataTypes(pos);
                    writeToleranceLimits(pos);
                    writeEhi(pos);
                    writeScreenLimits(pos);
                    writeValidFlag(pos);
                    writeComment(pos);

                    // Bare tags: no payload follows DUMMY_XY or PARTICLE_MAP.
                    if (dummyXY) {
                        OutputStreamUtil.writeByte(pos, (byte) DUMMY_XY);
                    }
                    if (particleMap) {
                        OutputStreamUtil.writeByte(pos, (byte) PARTICLE_MAP);
                    }
                    // Like every other block, grid, usage and exclude data follow their tag.
                    writeGridInfo(pos);
                    // The usage and exclude payloads are left to OutputStreamUtil, just as the
                    // constructor leaves their reading to InputStreamUtil.
                    if (usageBlock != null) {
                        OutputStreamUtil.writeByte(pos, (byte) USAGE_BLOCK);
                        OutputStreamUtil.writeStrucUBLData(pos, usageBlock);
                    }
                    if (excludeBlock != null) {
                        OutputStreamUtil.writeByte(pos, (byte) EXCLUDE_BLOCK);
                        OutputStreamUtil.writeStrucEBLData(pos, excludeBlock);
                    }
                    // The remaining per-parameter blocks are each skipped when their list is null
                    // or empty.
                    writeUsi(pos);
                    writeControlLimits(pos);
                    writeTargets(pos);
                    writeWarningLimits(pos);
                    writeEvaluationCriteriums(pos);
                    writeSpecificParameterProperties(pos);
                    // END closes the flexible header, and the dies follow directly after it.
                    OutputStreamUtil.writeByte(pos, (byte) END);
                    // For a parsed map this iterates the lazy reader, so the input stream is
                    // consumed while writing. After setDies it walks the stored list.
                    for (TestResult t : getDies()) {
                        OutputStreamUtil.writeInteger2Bytes(pos, t.getXCoord());
                        OutputStreamUtil.writeInteger2Bytes(pos, t.getYCoord());
                        // Status bits are packed the way parseDieStatus unpacks them; a die that
                        // is TESTED and RETESTED gets 0x41.
                        byte status = 0x00;
                        Set<DieStatus> statuses = t.getStatus();
                        if (statuses.contains(DieStatus.TESTED)) {
                            status |= 1;
                        }
                        if (statuses.contains(DieStatus.UNTESTED)) {
                            status |= (1 << 1);
                        }
                        if (statuses.contains(DieStatus.SKIPPED)) {
                            status |= (1 << 2);
                        }
                        if (statuses.contains(DieStatus.INK_ONLY)) {
                            status |= (1 << 3);
                        }
                        if (statuses.contains(DieStatus.INVALID)) {
                            status |= (1 << 4);
                        }
                        if (statuses.contains(DieStatus.MANUALLY_CHANGED)) {
                            status |= (1 << 5);
                        }
                        if (statuses.contains(DieStatus.RETESTED)) {
                            status |= (1 << 6);
                        }
                        OutputStreamUtil.writeByte(pos, status);
                        // Values go out in parameterNames order. Each is encoded by the
                        // Parameter's own type rather than by the header's datatypes list, and a
                        // type that reaches the default case writes no bytes.
                        for (int par = 0; par < npar; par++) {
                            // The lookup is by name, so every die must contain each name in
                            // parameterNames.
                            Parameter<?> parameter = t.getParameters().get(parameterNames.get(par));
                            DataType dataType = parameter.getType();
                            switch (dataType) {
                            case NUMERICAL:
                            case LOGICAL:
                                OutputStreamUtil.writeStrucN(pos, (Double) parameter.getValue());
                                break;
                            case LONG_INT:
                                OutputStreamUtil.writeInteger4Bytes(pos, (Integer) parameter.getValue());
                                break;
                            case STRING:
                                OutputStreamUtil.writeStrucC2(pos, (String) parameter.getValue());
                                break;
                            default:
                            }
                        }
                        // Flushing after each die tells a reader blocked on the pipe that data is
                        // ready.
                        pos.flush();
                    }
                    // The ESC byte makes the reader's hasNext report that no die follows; closing
                    // the pipe then ends the returned stream.
                    OutputStreamUtil.writeByte(pos, (byte) EOF);
                    pos.flush();
                    pos.close();
                } catch (IOException e) {
                    // The AssertionError ends the writer thread; the code reading the returned
                    // stream does not receive it.
                    throw new AssertionError(e);
                }
            }
        }.start();
        return pis;
    }

    /**
     * Packs each property set into one byte using bits 0 to 2, the layout
     * parseSpecificParameterProperties reads. For example, {CUSTOMER_REQUIRED,
     * IMPORTANT_AUTOMOTIVE} gives 2 | 4 = 6.
     */
    private void writeSpecificParameterProperties(final OutputStream pos) throws IOException {
        writeParameters(pos, (byte) SSP, specificParameterProperties,
                new Action<Set<SpecificParameterProperty>>() {
                    @Override
                    public void action(final OutputStream os, final Set<SpecificParameterProperty> par)
                            throws IOException {
                        byte ssp = 0;
                        if (par.contains(SpecificParameterProperty.PCM_TEST_CONTROL_PARAMETER)) {
                            ssp |= 1;
                        }
                        if (par.contains(SpecificParameterProperty.CUSTOMER_REQUIRED)) {
                            ssp |= (1 << 1);
                        }
                        if (par.contains(SpecificParameterProperty.IMPORTANT_AUTOMOTIVE)) {
                            ssp |= (1 << 2);
                        }
                        OutputStreamUtil.writeByte(os, ssp);
                    }
                });
    }

    /**
     * Writes each criterion byte unchanged, matching how the reader keeps them raw.
     */
    private void writeEvaluationCriteriums(final OutputStream pos) throws IOException {
        writeParameters(pos, (byte) EVC, evaluationCriteriums, new Action<Byte>() {
            @Override
            public void action(final OutputStream os, final Byte par) throws IOException {
                OutputStreamUtil.writeByte(os, par);
            }
        });
    }

    /**
     * Writes one StrucL pair per parameter behind the WLIMIT tag, the encoding the constructor
     * reads for that tag.
     */
    private void writeWarningLimits(final OutputStream pos) throws IOException {
        writeParameters(pos, (byte) WLIMIT, warningLimits, new Action<Tuple<Double, Double>>() {
            @Override
            public void action(final OutputStream os, final Tuple<Double, Double> par) throws IOException {
                OutputStreamUtil.writeStrucL(os, par);
            }
        });
    }

    /**
     * Each target is written as one StrucN number, matching the TARGET reader.
     */
    private void writeTargets(final OutputStream pos) throws IOException {
        writeParameters(pos, (byte) TARGET, targets, new Action<Double>() {
            @Override
            public void action(final OutputStream os, final Double par) throws IOException {
                OutputStreamUtil.writeStrucN(os, par);
            }
        });
    }

    /**
     * Control limits use the same StrucL pair encoding, behind the CLIMIT tag.
     */
    private void writeControlLimits(final OutputStream pos) throws IOException {
        writeParameters(pos, (byte) CLIMIT, controlLimits, new Action<Tuple<Double, Double>>() {
            @Override
            public void action(final OutputStream os, final Tuple<Double, Double> par) throws IOException {
                OutputStreamUtil.writeStrucL(os, par);
            }
        });
    }

    /**
     * A null or empty map writes nothing, so no USI tag appears in the output.
     */
    private void writeUsi(final OutputStream pos) throws IOException {
        if (usi == null || usi.isEmpty()) {
            return;
        }
        writeKeyValues(pos, (byte) USI, usi);
    }

    /**
     * Works like writeUsi but uses the EHI tag.
     */
    private void writeEhi(final OutputStream pos) throws IOException {
        if (ehi == null || ehi.isEmpty()) {
            return;
        }
        writeKeyValues(pos, (byte) EHI, ehi);
    }

    /**
     * Each pair is written as one "key=value" string behind its own tag, since the reader takes
     * one entry per tag.
     */
    private void writeKeyValues(final OutputStream pos, final byte tag, final Map<String, String> values) throws IOException {
        // Writes nothing for a null map.
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            OutputStreamUtil.writeByte(pos, tag);
            // For example, key A with value 1 becomes the StrucC2 string "A=1" after one tag byte.
            // The map's iteration order decides the order of the entries.
            OutputStreamUtil.writeStrucC2(pos, String.format("%s=%s", e.getKey(), e.getValue()));
        }
    }

    /**
     * Writes the GRID tag followed by six 4-byte fields (24 bytes of payload) in the order
     * xMatrix, yMatrix, xSize, ySize, xOffset, yOffset. Nothing is written when gridInfo is null.
     */
    private void writeGridInfo(final OutputStream pos) throws IOException {
        if (gridInfo != null) {
            OutputStreamUtil.writeByte(pos, (byte) GRID);
            OutputStreamUtil.writeInteger4Bytes(pos, gridInfo.xMatrix);
            OutputStreamUtil.writeInteger4Bytes(pos, gridInfo.yMatrix);
            OutputStreamUtil.writeInteger4Bytes(pos, gridInfo.xSize);
            OutputStreamUtil.writeInteger4Bytes(pos, gridInfo.ySize);
            OutputStreamUtil.writeInteger4Bytes(pos, gridInfo.xOffset);
            OutputStreamUtil.writeInteger4Bytes(pos, gridInfo.yOffset);
        }
    }

    /**
     * Codes 0 to 3 mirror the constructor's DATA_TYPE switch, so the four known types read back as
     * themselves.
     */
    private void writeDataTypes(final OutputStream pos) throws IOException {
        writeParameters(pos, (byte) DATA_TYPE, datatypes, new Action<DataType>() {
            @Override
            public void action(final OutputStream os, final DataType par) throws IOException {
                switch (par) {
                case NUMERICAL:
                    OutputStreamUtil.writeByte(os, (byte) 0);
                    break;
                case LOGICAL:
                    OutputStreamUtil.writeByte(os, (byte) 1);
                    break;
                case LONG_INT:
                    OutputStreamUtil.writeByte(os, (byte) 2);
                    break;
                case STRING:
                    OutputStreamUtil.writeByte(os, (byte) 3);
                    break;
                default:
                    // Any other code reads back as UNKNOWN; one byte keeps the block npar long.
                    OutputStreamUtil.writeByte(os, (byte) 4);
                    break;
                }
            }
        });
    }

    /**
     * A null or empty comment writes nothing; otherwise it writes the COMMENT tag and one StrucC
     * string.
     */
    private void writeComment(final OutputStream pos) throws IOException {
        if (comment == null || comment.isEmpty()) {
            return;
        }
        OutputStreamUtil.writeByte(pos, (byte) COMMENT);
        OutputStreamUtil.writeStrucC(pos, comment);
    }

    /**
     * Sets one bit for each Validation present, at the positions parseValidations tests. For
     * example, {Validation, ControlPlan} gives 1 | 8 = 9.
     */
    private void writeValidFlag(final OutputStream pos) throws IOException {
        writeParameters(pos, (byte) VALID, validations, new Action<Set<Validation>>() {
            @Override
            public void action(final OutputStream os, final Set<Validation> par) throws IOException {
                byte flag = 0;
                for (Validation validation : par) {
                    switch (validation) {
                    case Validation:
                        flag |= 1;
                        break;
                    case InternalValidation:
                        flag |= (1 << 1);
                        break;
                    case Info:
                        flag |= (1 << 2);
                        break;
                    case ControlPlan:
                        flag |= (1 << 3);
                        break;
                    case ExtraPassFail:
                        flag |= (1 << 4);
                        break;
                    case ExtraInfo:
                        flag |= (1 << 5);
                        break;
                    default:
                        break;
                    }
                }
                OutputStreamUtil.writeByte(pos, flag);
            }
        });
    }

    /**
     * Tolerance limits go out as one StrucL pair per parameter behind the TLIMIT tag.
     */
    private void writeToleranceLimits(final OutputStream pos) throws IOException {
        writeParameters(pos, (byte) TLIMIT, toleranceLimits, new Action<Tuple<Double, Double>>() {
            @Override
            public void action(final OutputStream os, final Tuple<Double, Double> par) throws IOException {
                OutputStreamUtil.writeStrucL(os, par);
            }
        });
    }

    /**
     * Screen limits go out as one StrucL pair per parameter behind the LIMIT tag.
     */
    private void writeScreenLimits(final OutputStream pos) throws IOException {
        writeParameters(pos, (byte) LIMIT, screenLimits, new Action<Tuple<Double, Double>>() {
            @Override
            public void action(final OutputStream os, final Tuple<Double, Double> par) throws IOException {
                OutputStreamUtil.writeStrucL(os, par);
            }
        });
    }

    /**
     * Names use StrucC, the encoding the NAME block is read with.
     */
    private void writeParameterNames(final OutputStream os) throws IOException {
        writeParameters(os, (byte) NAME, parameterNames, new Action<String>() {
            @Override
            public void action(final OutputStream os, final String par) throws IOException {
                OutputStreamUtil.writeStrucC(os, par);
            }
        });
    }

    /**
     * Units use StrucC as well, matching the UNIT reader.
     */
    private void writeMeasurementUnits(final OutputStream os) throws IOException {
        writeParameters(os, (byte) UNIT, measurementUnits, new Action<String>() {
            @Override
            public void action(final OutputStream os, final String par) throws IOException {
                OutputStreamUtil.writeStrucC(os, par);
            }
        });
    }

    /**
     * Returns the reserve text read from the header; there is no setter, and toStream does not
     * write this value back.
     */
    public String getReserve() {
        return reserve;
    }

    /**
     * Writes the tag and then one encoded entry per list element, in list order. A null or empty
     * list writes nothing, not even the tag, so the reader treats the block as absent. The list
     * size itself is not written, so it must equal npar.
     */
    private static <T> void writeParameters(final OutputStream os, final byte type, final List<T> par,
            final Action<T> action) throws IOException {
        if (par == null || par.size() == 0) {
            return;
        }
        OutputStreamUtil.writeByte(os, type);
        for (T p : par) {
            action.action(os, p);
        }
    }

    /**
     * Callback that encodes one list element onto the stream for writeParameters.
     */
    public interface Action<T> {

        void action(OutputStream os, T par) throws IOException;
    }
}
