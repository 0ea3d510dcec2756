/*
 * Builds map images byte by byte with MapBytes, reads them through read, ThWafermap.create or
 * Tha2Wafermap, and often writes them back through toStream and reads them again. Dies are
 * compared in the x,y:bin:[statuses] string form produced by MapBytes.dies. The TH01 and TH02
 * fixtures come from FormatTest, and tha2WithBlocks returns a fresh builder so the same image can
 * be parsed more than once.
 */
package com.quariro.th01;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.quariro.th01.impl.Tha2Wafermap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import static com.quariro.th01.MapBytes.dies;
import static com.quariro.th01.MapBytes.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Edge cases of the formats, each on good input.
 */
public class FormatEdgeCasesTest {

    /**
     * Every die built here is TESTED and has no parameters. Only the version string, coordinates
     * and bin vary.
     */
    private static IThDie die(String version, int x, int y, int bin) {
        return IThDie.create(version, x, y, bin, ImmutableSet.of(DieStatus.TESTED), Collections.<String, Parameter>emptyMap());
    }

    /**
     * The five dies repeat bin 1 three times, so any collapsing of equal bins would change the
     * expected list.
     */
    private static List<IThDie> fiveDies(String version) {
        return Arrays.asList(die(version, 0, 0, 1), die(version, 0, 1, 1), die(version, 1, 0, 2), die(version, 1, 1, 3),
                die(version, 2, 0, 1));
    }

    @Test
    public void th02SetDiesPutsTheDiesAfterTheExtendedHeader() throws Exception {
        List<String> expected = Arrays.asList("0,0:1:[TESTED]", "0,1:1:[TESTED]", "1,0:2:[TESTED]", "1,1:3:[TESTED]",
                "2,0:1:[TESTED]");
        IThWafermap map = read(FormatTest.th02());
        map.setDies(fiveDies("TH02"));
        assertEquals(expected, dies(map));
        // After a write and a read the dies keep their order, and the comment and EHI of the
        // original TH02 image survive setDies.
        IThWafermap again = read(IOUtils.toByteArray(map.toStream()));
        assertEquals(expected, dies(again));
        assertEquals("probed twice", again.getComment());
        assertEquals("P1", again.getEhi().get("Prober"));

        // A map created from the version string alone accepts the same dies and writes them in the
        // same order.
        IThWafermap created = ThWafermap.create("TH02");
        created.setDies(fiveDies("TH02"));
        assertEquals(expected, dies(read(IOUtils.toByteArray(created.toStream()))));
    }

    @Test
    public void th02ReadsEhiEntriesLongerThan127Characters() throws Exception {
        // The entries Long=... and Lon2=... are 129 and 294 characters long, both above the 127
        // the test name refers to.
        String value130 = StringUtils.repeat("x", 124), value295 = StringUtils.repeat("y", 289);
        MapBytes m = MapBytes.header("TH02", 'N', 0, 0, 0, 0);
        m.bytes(13).strucC("Long=" + value130, true).bytes(13).strucC("Lon2=" + value295, true);
        IThWafermap map = read(m.bytes(255).die(1, DieStatus.TESTED, 0, 0).bytes(27).toByteArray());

        assertEquals(ImmutableMap.of("Long", value130, "Lon2", value295), map.getEhi());
        assertEquals(Arrays.asList("0,0:1:[TESTED]"), dies(map));
    }

    @Test
    public void th02ReadsLongCommentsEhiValuesWithEqualsAndManyBinRecords() throws Exception {
        // A 200-character comment is used. Formula=a=b shows that only the first equals sign
        // splits key from value, and Empty= yields an empty value.
        String comment = StringUtils.repeat("c", 200);
        MapBytes m = MapBytes.header("TH02", 'N', 0, 0, 0, 0);
        m.bytes(6).strucC(comment, false).bytes(13).strucC("Formula=a=b", true).bytes(13).strucC("Empty=", true);
        m.bytes(20).shorts(200);
        // 200 records with bins 0 to 199 and a count of 1 each.
        for (int bin = 0; bin < 200; bin++) {
            m.shorts(bin).ints(1).bytes('F').strucC("bin", false);
        }
        IThWafermap map = read(m.bytes(255).die(1, DieStatus.TESTED, 0, 0).bytes(27).toByteArray());

        assertEquals(comment, map.getComment());
        assertEquals(ImmutableMap.of("Formula", "a=b", "Empty", ""), map.getEhi());
        assertEquals(200, map.getBinInfo().size());
        assertEquals(Arrays.asList("0,0:1:[TESTED]"), dies(map));
        // The long comment also survives being written and read again.
        assertEquals(comment, read(IOUtils.toByteArray(map.toStream())).getComment());
    }

    @Test
    public void th01DiesAreTheirRecordsAndAnEmptyStatusIsUntested() throws Exception {
        // The three dies read from the TH01 fixture stay three entries in a HashSet, so none of
        // them is equal to another.
        assertEquals(3, new HashSet<THDie>(ThWafermap.create(FormatTest.th01()).getDies()).size());

        IThWafermap map = ThWafermap.create("TH01");
        // A die written with an empty status set reads back as UNTESTED.
        map.setDies(Arrays.asList(IThDie.create("TH01", 0, 0, 200, Collections.<DieStatus>emptySet(),
                Collections.<String, Parameter>emptyMap())));
        assertEquals(Arrays.asList("0,0:200:[UNTESTED]"), dies(read(IOUtils.toByteArray(map.toStream()))));
    }

    @Test
    public void tha2ReadsLengthsAndCountsFrom32768On() throws Exception {
        // The value length of 40000 and the exclude count of 32768 both exceed Short.MAX_VALUE,
        // 32767.
        String value = StringUtils.repeat("v", 40000);
        MapBytes m = MapBytes.tha2Header(0);
        m.bytes(13).strucC("Long=" + value, true).bytes(12).shorts(32768);
        for (int i = 0; i < 32768; i++) {
            m.shorts(i % 100, 1);
        }
        Tha2Wafermap map = new Tha2Wafermap(new ByteArrayInputStream(m.bytes(255, 27).toByteArray()));

        assertEquals(value, map.getEhi().get("Long"));
        // Both sizes survive a write and a second read.
        assertEquals(32768, map.getExcludeBlock().size());
        Tha2Wafermap again = new Tha2Wafermap(map.toStream());
        assertEquals(value, again.getEhi().get("Long"));
        assertEquals(32768, again.getExcludeBlock().size());
    }

    private static MapBytes tha2WithBlocks() throws IOException {
        MapBytes m = MapBytes.tha2Header(1);
        m.bytes(1).strucC("VTH", false).bytes(8, 0);
        m.bytes(13).strucC("Tester=T9", true).bytes(13).strucC("Probe=P2", true);
        m.bytes(10).ints(3, 3, 5, 6, 1, 2);
        m.bytes(11).shorts(1, 0, -1, 1).bytes(12).shorts(2, 0, 1, 2, 2);
        m.bytes(255).shorts(0, 0).bytes(1).strucN(1, 0).shorts(1, 0).bytes(1).strucN(2, 0).shorts(0, 1).bytes(1).strucN(3, 0);
        return m.bytes(27);
    }

    @Test
    public void tha2WritesEveryHeaderBlockBehindItsTag() throws Exception {
        // Grid info is compared against a fresh parse of the same bytes, not against the map that
        // was written.
        Tha2Wafermap map = new Tha2Wafermap(new ByteArrayInputStream(tha2WithBlocks().toByteArray()));
        Tha2Wafermap again = new Tha2Wafermap(map.toStream());

        assertEquals(ImmutableMap.of("Tester", "T9", "Probe", "P2"), again.getEhi());
        assertEquals(new Tha2Wafermap(new ByteArrayInputStream(tha2WithBlocks().toByteArray())).getGridInfo(),
                again.getGridInfo());
        assertNotNull(again.getUsageBlock());
        assertEquals(1, again.getUsageBlock().size());
        assertEquals(2, again.getExcludeBlock().size());
        assertEquals(3, Iterables.size(again.getDies()));
    }

    /** Gives one byte a read and skips at most one byte a call, with nothing ever available. */
    private static InputStream trickle(final byte[] bytes) {
        // Code that expects one read to fill its buffer, one skip to skip the full count, or
        // available() to report the rest would stop short on this stream.
        return new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // A request for zero bytes stays zero, and larger requests get at most one byte.
                return super.read(b, off, Math.min(len, 1));
            }

            @Override
            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1));
            }

            @Override
            public synchronized int available() {
                return 0;
            }
        };
    }

    @Test
    public void tha2ReadsAllOfAStreamHoweverItIsChunked() throws Exception {
        IThWafermap map = ThWafermap.create(trickle(tha2WithBlocks().toByteArray()));

        // Parsing through the trickling stream still gives the header values and all three dies,
        // and the THA2 dies carry no bin code.
        assertEquals(1, map.getMinY() + 1);
        assertEquals(150, map.getDiameter());
        assertEquals(Arrays.asList("0,0:null:[TESTED]", "1,0:null:[TESTED]", "0,1:null:[TESTED]"), dies(map));
    }

    @Test
    public void tha2SetDiesKeepsEachHeaderListThatHasValues() throws Exception {
        // One image defines screen limits for VTH and the other defines none. Both then go through
        // setDies with the dies they already had.
        MapBytes withScreenLimits = MapBytes.tha2Header(1);
        withScreenLimits.bytes(1).strucC("VTH", false).bytes(8, 0).bytes(3).strucN(0, 0).strucN(5, 0);
        MapBytes withoutLimits = MapBytes.tha2Header(1);
        withoutLimits.bytes(1).strucC("VTH", false).bytes(8, 0);

        for (MapBytes m : Arrays.asList(withScreenLimits, withoutLimits)) {
            m.bytes(255).shorts(0, 0).bytes(1).strucN(7, 0).shorts(1, 0).bytes(1).strucN(8, 0).bytes(27);
            IThWafermap map = read(m.toByteArray());
            // ImmutableList.copyOf takes the dies out into a separate list before setDies replaces
            // them.
            map.setDies(ImmutableList.copyOf(map.getDies()));

            List<Object> values = new ArrayList<Object>();
            for (IThDie d : read(IOUtils.toByteArray(map.toStream())).getDies()) {
                values.add(d.getParameters().get("VTH").getValue());
            }
            // strucN(7, 0) and strucN(8, 0) read back as 7.0 and 8.0 in both cases, in the same
            // way strucN(75, -2) reads as 0.75 in FormatTest.
            assertEquals(Arrays.<Object>asList(7.0, 8.0), values);
        }
    }

    @Test
    public void eastFlatIsStoredAsO() throws Exception {
        IThWafermap map = read(FormatTest.th01());
        // Flat.East is written as the character O at FLAT_OFFSET, and getFlat still reports East.
        map.setFlat(Flat.East);

        assertEquals(Flat.East, map.getFlat());
        assertEquals('O', IOUtils.toByteArray(map.toStream())[ThWafermap.FLAT_OFFSET]);
    }

    @Test
    public void passCat31MakesOnlyBin31Pass() throws Exception {
        ThWafermap map = ThWafermap.create(FormatTest.th01());
        // Of bins 1 and 31 only 31 is a pass category, so exactly one die passes.
        map.setDies(Arrays.<THDie>asList(new TH01Die(0, 0, 1, DieStatus.TESTED), new TH01Die(1, 0, 31, DieStatus.TESTED)));
        map.setPassCats(Arrays.asList(31));

        assertEquals(Arrays.asList(31), map.getPassCats());
        assertEquals(1, map.getPassCnt());
    }

    @Test
    public void olderTh01WaferMapPassesBin31AndGridsEveryDieOfASidewaysMap() throws Exception {
        // The older TH01WaferMap class gets a W-flat header, which reads as Flat.West in
        // FormatTest.
        TH01WaferMap map = new TH01WaferMap(MapBytes.header("TH01", 'W', 0, 0, 0, 0).toByteArray());
        map.setDies(Arrays.asList(new TH01Die(0, 0, 1, DieStatus.TESTED), new TH01Die(1, 0, 31, DieStatus.TESTED),
                new TH01Die(2, 0, 1, DieStatus.TESTED)));
        map.setPassCats(Arrays.asList(31));
        assertEquals(Arrays.asList(31), map.getPassCats());

        List<Integer> gridded = new ArrayList<Integer>();
        for (TH01Die[] row : map.wafermap()) {
            for (TH01Die die : row) {
                if (die != null) gridded.add(die.getXCoord());
            }
        }
        // The dies at x 0, 1 and 2 come out of the grid in reverse order for this map.
        assertEquals(Arrays.asList(2, 1, 0), gridded);
    }
}
