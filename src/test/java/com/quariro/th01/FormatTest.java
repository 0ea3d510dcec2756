/*
 * Fixture images th01, th02 and tha2 are built with MapBytes, and FormatEdgeCasesTest reuses the
 * first two. Each read test checks the parsed fields against the fixture, writes the map back and
 * compares the bytes of a second write. editsTh01 then walks one TH01 map through die replacement,
 * pass categories, gridding, shifting, rotation and header setters, with each step's expected
 * numbers following from the previous state.
 */
package com.quariro.th01;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableList;
import com.quariro.th01.impl.BinRecord;
import com.quariro.th01.impl.BinType;
import com.quariro.th01.impl.TestResult;
import com.quariro.th01.impl.Validation;
import com.quariro.th01.impl.util.Tuple;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import static com.quariro.th01.MapBytes.dies;
import static com.quariro.th01.MapBytes.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Reading each version from a stream, writing it back, and editing a TH01 map.
 */
public class FormatTest {

    /**
     * Three dies: bin 1 at (0,0) and (1,0), and bin 2 at (0,1).
     */
    static byte[] th01() throws Exception {
        return MapBytes.header("TH01", 'W', 0, 1, 0, 1)
                .die(1, DieStatus.TESTED, 0, 0).die(1, DieStatus.TESTED, 1, 0).die(2, DieStatus.TESTED, 0, 1)
                .toByteArray();
    }

    static byte[] th02() throws Exception {
        MapBytes m = MapBytes.header("TH02", 'S', 0, 1, 0, 0);
        m.bytes(6).strucC("probed twice", false).bytes(7);
        // The LotID entry in the EHI is what getLotId returns for this map.
        m.bytes(13).strucC("LotID=LOT-0123456789AB", true).bytes(13).strucC("Prober=P1", true);
        m.bytes(14).strucC("Route=R7", true);
        // Two bin records follow: bin 1 with count 2, P and good, and bin 2 with count 1, F and
        // open. They read back as a Pass and a Fail BinRecord.
        m.bytes(20, 0, 2).shorts(1).ints(2).bytes('P').strucC("good", false).shorts(2).ints(1).bytes('F').strucC("open", false);
        return m.bytes(255).die(1, DieStatus.TESTED, 0, 0).die(2, DieStatus.INK_ONLY, 1, 0).bytes(27).toByteArray();
    }

    static byte[] tha2() throws Exception {
        MapBytes m = MapBytes.tha2Header(2);
        m.bytes(1).strucC("VTH", false).strucC("NAME", false);
        m.bytes(2).strucC("V", false).strucC("", false);
        m.bytes(8, 0, 3);
        // Mantissa and power-of-ten pairs: (5,-1) and (15,-1) give VTH the screen limit (0.5,
        // 1.5), and (0,0) and (1,0) give NAME (0.0, 1.0).
        m.bytes(3).strucN(5, -1).strucN(15, -1).strucN(0, 0).strucN(1, 0);
        m.bytes(5, 1, 4);
        m.bytes(13).strucC("Tester=T9", true);
        m.bytes(255);
        // The first die at (-1,0) has VTH 75×10^-2 = 0.75 and NAME a. The second at (1,2) has
        // status flags 1|64, which read as TESTED plus RETESTED, and VTH -12.0.
        m.shorts(-1, 0).bytes(1).strucN(75, -2).strucC("a", true);
        m.shorts(1, 2).bytes(1 | 64).strucN(-12, 0).strucC("bc", true);
        return m.bytes(27).toByteArray();
    }

    @Test
    public void readsAndWritesTh01() throws Exception {
        IThWafermap map = read(th01());

        assertEquals("TH01", map.getVersion());
        assertEquals("LOT1", map.getLotId());
        assertEquals(7, map.getWaferId());
        assertEquals(2, map.getRepeatCnt());
        assertEquals("12.03.21 10:20:30", new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(map.getDate()));
        assertEquals("DEVICE1", map.getDeviceId());
        assertEquals(Flat.West, map.getFlat());
        assertEquals(Integer.valueOf(3), map.getRefX1());
        assertEquals(Integer.valueOf(-2), map.getRefY1());
        assertNull(map.getRefX2());
        assertEquals(ImmutableSet.of(1), map.getPassCategories());
        assertEquals(Arrays.asList("0,0:1:[TESTED]", "1,0:1:[TESTED]", "0,1:2:[TESTED]"), dies(map));

        // TH01 round-trips byte for byte against the fixture itself.
        assertArrayEquals(th01(), IOUtils.toByteArray(map.toStream()));
    }

    @Test
    public void readsAndWritesTh02WithExtendedHeader() throws Exception {
        IThWafermap map = read(th02());

        assertEquals("probed twice", map.getComment());
        assertTrue(map.isDummyXY());
        assertEquals(ImmutableMap.of("LotID", "LOT-0123456789AB", "Prober", "P1"), map.getEhi());
        assertEquals("LOT-0123456789AB", map.getLotId());
        assertEquals(ImmutableMap.of("Route", "R7"), map.getUsi());
        // BinRecord equality over all fields lets the whole set be compared at once.
        assertEquals(ImmutableSet.of(new BinRecord(1, 2, BinType.Pass, "good"), new BinRecord(2, 1, BinType.Fail, "open")),
                map.getBinInfo());
        assertEquals(Flat.South, map.getFlat());
        assertEquals(Arrays.asList("0,0:1:[TESTED]", "1,0:2:[INK_ONLY]"), dies(map));

        byte[] written = IOUtils.toByteArray(map.toStream());
        IThWafermap again = read(written);
        assertEquals(map.getComment(), again.getComment());
        assertEquals(map.getEhi(), again.getEhi());
        assertEquals(map.getUsi(), again.getUsi());
        assertEquals(map.getBinInfo(), again.getBinInfo());
        assertEquals(dies(map), dies(again));
        // A second write equals the first, so writing is stable once a map has been read back,
        // even though the test does not compare against the input bytes.
        assertArrayEquals(written, IOUtils.toByteArray(again.toStream()));
    }

    @Test
    public void readsAndWritesTha2WithParameters() throws Exception {
        IThWafermap map = read(tha2());

        assertEquals("THA2", map.getVersion());
        assertEquals("DEVICE1", map.getDeviceId());
        assertEquals(Flat.West, map.getFlat());
        assertEquals(ImmutableMap.of("Tester", "T9"), map.getEhi());
        List<TestResult> dies = testResults(map);
        assertEquals(2, dies.size());
        TestResult first = dies.get(0);
        assertEquals(-1, first.getXCoord());
        assertEquals(ImmutableSet.of(DieStatus.TESTED), first.getStatus());
        Parameter vth = first.getParameters().get("VTH");
        assertEquals(DataType.NUMERICAL, vth.getType());
        assertEquals(0.75, (Double) vth.getValue(), 1e-12);
        assertEquals("V", vth.getUnit());
        assertEquals(new Tuple<Double, Double>(0.5, 1.5), vth.getScreenLimit());
        assertEquals(ImmutableSet.of(Validation.Validation), vth.getValidations());
        assertEquals("a", first.getParameters().get("NAME").getValue());
        assertEquals(DataType.STRING, first.getParameters().get("NAME").getType());
        TestResult second = dies.get(1);
        assertEquals(ImmutableSet.of(DieStatus.TESTED, DieStatus.RETESTED), second.getStatus());
        assertEquals(-12.0, (Double) second.getParameters().get("VTH").getValue(), 1e-12);

        byte[] written = IOUtils.toByteArray(read(tha2()).toStream());
        IThWafermap again = read(written);
        assertEquals(ImmutableMap.of("Tester", "T9"), again.getEhi());
        List<TestResult> againDies = testResults(again);
        assertEquals(2, againDies.size());
        assertEquals("bc", againDies.get(1).getParameters().get("NAME").getValue());
        // The second die's NAME still has its screen limit after the round trip.
        assertEquals(new Tuple<Double, Double>(0.0, 1.0), againDies.get(1).getParameters().get("NAME").getScreenLimit());
        assertArrayEquals(written, IOUtils.toByteArray(read(written).toStream()));
    }

    @SuppressWarnings("unchecked")
    private static List<TestResult> testResults(IThWafermap map) {
        // The unchecked cast relies on the THA2 reader giving TestResult dies.
        return ImmutableList.copyOf((Iterable<TestResult>) map.getDies());
    }

    @Test
    public void editsTh01() throws Exception {
        ThWafermap map = ThWafermap.create(th01());

        // The INK_ONLY die at (0,1) has bin 1 but is left out of the counts. So bin 1 has a
        // summary of 2, and of the 3 tested dies 2 pass, giving a yield of 2×100/3 = 66 after
        // truncation.
        map.setDies(Arrays.<THDie>asList(new TH01Die(0, 0, 1, DieStatus.TESTED), new TH01Die(1, 0, 1, DieStatus.TESTED),
                new TH01Die(2, 0, 3, DieStatus.TESTED), new TH01Die(0, 1, 1, DieStatus.INK_ONLY)));
        assertEquals(3, map.getCats());
        assertEquals(2, map.getCatSummary(1));
        assertEquals(1, map.getCatSummary(3));
        assertEquals(3, map.getNeff());
        assertEquals(2, map.getPassCnt());
        assertEquals(1, map.getFailCnt());
        assertEquals(66, map.getYield());
        assertEquals(3, map.getTotalCnt());
        assertEquals(Arrays.asList(0, 2, 0, 1), Arrays.asList(map.getMinX(), map.getMaxX(), map.getMinY(), map.getMaxY()));

        // With 1 and 3 both passing, all 3 tested dies pass, and the yield becomes 100.
        map.setPassCats(Arrays.asList(1, 3));
        assertEquals(Arrays.asList(1, 3), map.getPassCats());
        assertTrue(map.isPassCat(3));
        assertFalse(map.isPassCat(2));
        assertEquals(3, map.getPassCnt());
        assertEquals(100, map.getYield());
        map.setPassCats(Arrays.asList(3));
        // Adding 1 to the list [3] gives [1, 3], not [3, 1].
        map.addPassCode(1);
        assertEquals(Arrays.asList(1, 3), map.getPassCats());

        assertEquals(3, map.dieAt(2, 0).getBincode());
        // Rows run from maxY down and columns from minX. So grid[0][0] is (0,1), grid[0][1] is the
        // empty (1,1), and grid[1][2] is (2,0).
        THDie[][] grid = map.wafermap();
        assertEquals(2, grid.length);
        assertEquals(DieStatus.INK_ONLY, grid[0][0].getStatus());
        assertNull(grid[0][1]);
        assertEquals(3, grid[1][2].getBincode());

        // Shifting by +2 in x and -1 in y moves the bin 3 die from (2,0) to (4,-1).
        map.shiftX((short) 2);
        map.shiftY((short) -1);
        assertEquals(3, map.dieAt(4, -1).getBincode());
        assertEquals(Arrays.asList(2, 4, -1, 0), Arrays.asList(map.getMinX(), map.getMaxX(), map.getMinY(), map.getMaxY()));

        map.setFlat('N');
        // Rotating right maps (x,y) to (y,-x): (4,-1) becomes (-1,-4), and the N flat becomes O.
        // The reference point (3,-2) becomes (-2,-3), so the earlier shifts did not move it.
        map.rotateRight();
        assertEquals('O', map.getFlat());
        assertEquals(3, map.dieAt(-1, -4).getBincode());
        assertEquals(Arrays.asList(-1, 0, -4, -2), Arrays.asList(map.getMinX(), map.getMaxX(), map.getMinY(), map.getMaxY()));
        assertEquals(Arrays.asList(6, 5), Arrays.asList(map.getXSize(), map.getYSize()));
        assertEquals(Integer.valueOf(-2), map.getRefX1());
        assertEquals(Integer.valueOf(-3), map.getRefY1());
        assertNull(map.getRefX2());

        map.setLotId("LOT2");
        map.setDeviceId("DEVICE2");
        map.setWaferId((byte) 12);
        assertEquals(Arrays.asList("LOT2", "DEVICE2", "12"),
                Arrays.asList(map.getLotId(), map.getDeviceId(), String.valueOf(map.getWaferId())));
    }
}
