/*
 * Runs each convertor on a one-wafer lot whose TH01 map, built by th01, is put into a
 * WafermapDataStore and held by key. The lot helper turns key, value pairs into the lot's
 * settings, and convert runs a service through InternalLotConvertor and reads back the text stored
 * under the format's name. The SINF tests also parse text back into TH01, and several tests check
 * that bad or missing reference dies raise errors.
 */
package com.quariro.th01.convert;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.template.TemplateEngine;
import com.quariro.template.util.wafermap.WafermapUtils.CatSummary;
import com.quariro.th01.DieStatus;
import com.quariro.th01.IThDie;
import com.quariro.th01.IThWafermap;
import com.quariro.th01.Parameter;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.convert.amkor.impl.AmkorConvertorServiceImpl;
import com.quariro.th01.convert.amkor.impl.AmkorConvertorUtils;
import com.quariro.th01.convert.carsem.impl.CarsemConvertorServiceImpl;
import com.quariro.th01.convert.conti.impl.ContiConvertorServiceImpl;
import com.quariro.th01.convert.conti.regensburg.impl.ContiRegensbrugConvertorServiceImpl;
import com.quariro.th01.convert.conti.regensburg.impl.ContiRegensburgLotConvertor;
import com.quariro.th01.convert.mpd.impl.MpdConvertorServiceImpl;
import com.quariro.th01.convert.service.ConvertorService;
import com.quariro.th01.convert.service.InternalLotConvertor;
import com.quariro.th01.convert.sinf.impl.DieConvertorRule;
import com.quariro.th01.convert.sinf.impl.PactechSinfConvertorServiceImpl;
import com.quariro.th01.convert.sinf.impl.SinfConvertorServiceImpl;
import com.quariro.th01.rotate.impl.RotationServiceBean;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import static com.quariro.th01.MapBytes.dies;
import static com.quariro.th01.MapBytes.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The convertors on a lot whose map is in the stand-in data store.
 */
public class ConvertTest {
    /**
     * Shared by the helpers and every convertor, so keys written by lot and by a conversion
     * resolve in the same store.
     */
    private final WafermapDataStore wmds = new WafermapDataStore();
    private final TemplateEngine templateEngine = new TemplateEngine();
    /**
     * Die convertor rules keyed by bin code for the SINF convertors: 242 becomes bin 9 marked
     * INK_ONLY, and the other keys keep their own code as TESTED.
     */
    private final Map<Integer, DieConvertorRule> rules = ImmutableMap.of(1, new DieConvertorRule(1, DieStatus.TESTED),
            3, new DieConvertorRule(3, DieStatus.TESTED), 12, new DieConvertorRule(12, DieStatus.TESTED),
            242, new DieConvertorRule(9, DieStatus.INK_ONLY), 26, new DieConvertorRule(26, DieStatus.TESTED));

    /**
     * Wafer 03 of lot LOT7, flat north, rows from the top:
     * <pre>
     * 1 1  3
     * 1 12 1
     * . 1  .
     * </pre>
     */
    private byte[] th01() throws Exception {
        IThWafermap map = ThWafermap.create("TH01");
        map.setLotId("LOT7");
        map.setDeviceId("DEV9");
        map.setWaferId((byte) 3);
        List<IThDie> dies = new ArrayList<IThDie>();
        // Triples of x, y and bin code; y runs 0, -1, -2 from the top row down, giving seven dies,
        // five of them bin 1.
        int[][] xyBins = {{0, 0, 1}, {1, 0, 1}, {2, 0, 3}, {0, -1, 1}, {1, -1, 12}, {2, -1, 1}, {1, -2, 1}};
        for (int[] d : xyBins) {
            dies.add(IThDie.create("TH01", d[0], d[1], d[2], ImmutableSet.of(DieStatus.TESTED),
                    Collections.<String, Parameter>emptyMap()));
        }
        map.setDies(dies);
        return IOUtils.toByteArray(map.toStream());
    }

    private LotVO lot(String... config) throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        // Config comes as key, value pairs, so its length must be even or config[i + 1] runs past
        // the end.
        for (int i = 0; i < config.length; i += 2) {
            settings.put(config[i], config[i + 1]);
        }
        Map<String, Object> properties = ImmutableMap.<String, Object>of("waferid", "03", "filename", "w03.th01");
        // Each call stores the TH01 bytes again and keeps only the returned key in the wafermap.
        WaferVO wafer = new WaferVO(properties, Arrays.asList(new WafermapVO(wmds.put(th01()))));
        return new LotVO("ITEM-90808", settings, ImmutableSet.of(wafer));
    }

    private String convert(ConvertorService service, String format, LotVO lot) throws Exception {
        LotVO converted = new InternalLotConvertor(service, wmds, format).convert(lot);
        // The converted lot's single wafermap maps each format name to the data store key of its
        // text.
        WafermapVO wafermap = converted.getWafers().iterator().next().getWafermaps().get(0);
        return new String(wmds.get(wafermap.getFormats().get(format)));
    }

    @Test
    public void amkorTurnsTheMapSouthAndSummarisesTheBins() throws Exception {
        String amkor = convert(new AmkorConvertorServiceImpl(wmds, templateEngine, new RotationServiceBean()), "amkor", lot());

        assertTrue(amkor, amkor.startsWith("LOT: LOT7\nWAFER: 03\nDEVICE: DEV9\nFLAT: S\n"));
        // After the half turn, the old bottom row . 1 . comes first and the old top row 1 1 3
        // comes last, reversed; bin 1 counts its five dies.
        assertTrue(amkor, amkor.endsWith(". 1 .\n1 12 1\n3 1 1\nBIN 1: 5\nBIN 3: 1\nBIN 12: 1\n"));
    }

    @Test
    public void amkorSortsTwoSkippedSummariesTheSameWhateverTheirOrder() {
        // Both summaries share the last two flags; sort must put bin3 first whether it arrives
        // first or second.
        CatSummary bin3 = new CatSummary(3, 2, false, true), bin5 = new CatSummary(5, 1, false, true);

        assertEquals(Arrays.asList(bin3, bin5), new ArrayList<CatSummary>(new AmkorConvertorUtils().sort(Arrays.asList(bin5, bin3))));
        assertEquals(Arrays.asList(bin3, bin5), new ArrayList<CatSummary>(new AmkorConvertorUtils().sort(Arrays.asList(bin3, bin5))));
    }

    @Test
    public void contiTurnsTheMapWestWithTheLotsPasscode() throws Exception {
        String conti = convert(new ContiConvertorServiceImpl(wmds, templateEngine, new RotationServiceBean()), "conti", lot());

        assertTrue(conti, conti.contains("FLAT=W\n"));
        // Turning west makes the old right column 3, 1, . the top row, and the old left column the
        // bottom row.
        assertTrue(conti, conti.endsWith("PASSCODE=5\n3 1 .\n1 12 1\n1 1 .\n"));
    }

    @Test
    public void mpdWritesAColumnRuler() throws Exception {
        String mpd = convert(new MpdConvertorServiceImpl(wmds, templateEngine, "mpd"), "mpd", lot());

        // The first row lists the column x values 0 1 2 above the unrotated north grid.
        assertTrue(mpd, mpd.endsWith("0 1 2\n1 1 3\n1 12 1\n. 1 .\n"));
    }

    @Test
    public void carsemNeedsItsReferenceDiesInsideTheMap() throws Exception {
        CarsemConvertorServiceImpl carsem = new CarsemConvertorServiceImpl(templateEngine, wmds);
        // Reference dies (0,0) and (2,-1) are both dies of the map, so the conversion goes
        // through.
        String text = convert(carsem, "carsem", lot("refdie.1.x", "0", "refdie.1.y", "0", "refdie.2.x", "2", "refdie.2.y", "-1"));
        assertTrue(text, text.contains("TOTAL DIES: 7\nTESTED DIES: 5\n"));

        try {
            // x 5 lies outside the map's x range of 0 to 2, so only one of the two reference dies
            // counts and the convertor fails with an AssertionError.
            convert(carsem, "carsem", lot("refdie.1.x", "0", "refdie.1.y", "0", "refdie.2.x", "5", "refdie.2.y", "-1"));
            fail("a reference die outside the map was taken");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Required 2 refdies,  but only 1 valid"));
        }
    }

    @Test
    public void aLotsOwnTemplateIsUsedInsteadOfTheRegisteredOne() throws Exception {
        // The lot's convertortemplate setting replaces the registered template: lotId gives LOT7,
        // waferid gives 03 and mod(7, 4) gives 3.
        String text = convert(new MpdConvertorServiceImpl(wmds, templateEngine, "mpd"), "mpd",
                lot("convertortemplate", "$wafermap.lotId-$waferid $mpdutil.mod(7, 4)"));

        assertEquals("LOT7-03 3", text);
    }

    @Test
    public void contiRegensburgAddsItsFormatToEveryWafermap() throws Exception {
        ContiRegensburgLotConvertor convertor = new ContiRegensburgLotConvertor(
                new ContiRegensbrugConvertorServiceImpl(templateEngine, wmds), wmds);
        LotVO converted = convertor.convert(lot("refdie.1.x", "2", "refdie.1.y", "-1"));

        WafermapVO wafermap = converted.getWafers().iterator().next().getWafermaps().get(0);
        String text = new String(wmds.get(wafermap.getFormats().get("continental-regensburg")));
        assertTrue(text, text.startsWith("LOT;LOT7\nWAFER;03\n"));
        // The grid keeps the north orientation, with ; between cells, after the reference die
        // line.
        assertTrue(text, text.endsWith("REFDIE;2;-1\n1;1;3\n1;12;1\n.;1;.\n"));
    }

    @Test
    public void sinfTextComesBackAsTheSameTh01Map() throws Exception {
        SinfConvertorServiceImpl sinf = new SinfConvertorServiceImpl(templateEngine, wmds, rules);
        LotVO lot = lot("refdie.x", "1", "refdie.y", "-1");
        String text = convert(sinf, "sinf", lot);
        // Bin codes are written as three hex digits, so 12 appears as 00C, and a missing die
        // appears as ___.
        assertTrue(text, text.endsWith("REFPX:1\nREFPY:-1\nDUTMS:mm\nRowData:001 001 003\nRowData:001 00C 001\nRowData:___ 001 ___\n"));

        // Parsing the SINF text back yields the same dies and lot id as the map it came from.
        IThWafermap back = read(sinf.toTh01(new ByteArrayInputStream(text.getBytes())));
        assertEquals(dies(read(th01())), dies(back));
        assertEquals("LOT7", back.getLotId());

        String pactech = convert(new PactechSinfConvertorServiceImpl(templateEngine, wmds, rules), "pactech", lot);
        assertTrue(pactech, pactech.contains("RowData:01 01 03\n"));
        try {
            // A lot without refdie.x and refdie.y settings cannot be turned into SINF.
            convert(sinf, "sinf", lot());
            fail("converted without a reference die");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void toTh01AppliesTheDieConvertorRules() throws Exception {
        String text = "DEVICE:MELEXIS_DEV_PRG\nLOT:LOTS\nWAFER:5\nFNLOC:180\nRowData:001 05 060\nRowData:___ 60 1A\n";
        IThWafermap map = read(new SinfConvertorServiceImpl(templateEngine, wmds, rules)
                .toTh01(new ByteArrayInputStream(text.getBytes())));

        // Codes are read as hex: 001 and 1A hit rules 1 and 26, 05 has no rule and becomes bin 0
        // TESTED, and 060 and 60 both end as bin 9 INK_ONLY.
        assertEquals(Arrays.asList("0,0:1:[TESTED]", "1,0:0:[TESTED]", "2,0:9:[INK_ONLY]", "1,-1:9:[INK_ONLY]",
                "2,-1:26:[TESTED]"), dies(map));
        // The DEVICE line splits into device DEV and program PRG, and FNLOC 180 gives a south
        // flat.
        assertEquals(Arrays.asList("DEV", "PRG", "LOTS", "5", "South"), Arrays.asList(map.getDeviceId(), map.getProgId(),
                map.getLotId(), String.valueOf(map.getWaferId()), map.getFlat().toString()));
    }
}
