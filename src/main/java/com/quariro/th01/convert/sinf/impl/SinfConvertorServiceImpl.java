/*
 * Converts between TH01 wafermaps and SINF text. convert loads stored TH01 bytes by the wafermap's
 * key, adds a reference die from the lot config and merges everything through a registered
 * template. toTh01 starts from a default TH01 resource and fills it from SINF key:value lines
 * through MapParser. Its anonymous handler sets header fields as lines arrive and builds dies only
 * in after(). Subclasses swap the template by overriding registerTemplate and getTemplateName,
 * which the constructor calls once.
 */
package com.quariro.th01.convert.sinf.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.Resources;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.foundation.util.IO;
import com.quariro.template.TemplateEngine;
import com.quariro.template.util.wafermap.WafermapUtils;
import com.quariro.th01.DieStatus;
import com.quariro.th01.TH01Die;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.convert.service.ConvertorService;
import com.quariro.th01.convert.sinf.SinfConvertorService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class SinfConvertorServiceImpl implements ConvertorService, SinfConvertorService {

    private static final Logger log = Logger.getLogger(SinfConvertorServiceImpl.class);

    protected final TemplateEngine templateEngine;

    private final WafermapDataStore wmds;

    /**
     * Maps a SINF bin code to the TH01 bin code and status to store; a code with no entry falls
     * back to bin 0 with status TESTED.
     */
    private final Map<Integer, DieConvertorRule> rules;

    public SinfConvertorServiceImpl(final TemplateEngine templateEngine, final WafermapDataStore wmds, final Map<Integer, DieConvertorRule> rules) throws IOException {
        Validate.notNull(templateEngine);
        Validate.notNull(wmds);
        Validate.notNull(rules);
        this.templateEngine = templateEngine;
        this.wmds = wmds;
        this.rules = rules;
        // Runs last, after templateEngine is set, because subclass overrides of registerTemplate
        // and getTemplateName run from here.
        registerTemplate();
    }

    public void registerTemplate() throws IOException {
        templateEngine.registerTemplate(getTemplateName(), IO.resourceAsString(SinfConvertorServiceImpl.class, "sinf.vm"));
    }

    @Override
    public byte[] convert(final LotVO lot, final WaferVO wafer, final WafermapVO wafermap) {
        log.info("Converting wafermap");
        Validate.notNull(lot, "The lot can't be null.");
        Validate.notNull(wafer, "The wafermap can't be null.");
        Validate.notNull(wafermap, "The wafermap can't be null.");
        // Key under which the TH01 bytes are held in the wafermap data store.
        String key = wafermap.getTh01();
        Validate.notNull(key, "The th01 wafermap can't be null.");
        
        // Both values are later cast to String and parsed as int, so they must be numeric strings;
        // these checks only catch absence.
        Validate.notNull(lot.getConfig().get("refdie.x"), "A reference die needs to be configured for sinf.");
        Validate.notNull(lot.getConfig().get("refdie.y"), "A reference die needs to be configured for sinf.");
        
        byte[] buff = wmds.get(key);
        ThWafermap th01 = ThWafermap.create(buff);
        
        Refdie refdie = new Refdie(
                Integer.parseInt((String) lot.getConfig().get("refdie.x")), 
                Integer.parseInt((String) lot.getConfig().get("refdie.y")));

        // The template sees these four names; passchar is a fixed string and refdie carries the
        // configured reference-die coordinates.
        ImmutableMap<String, Object> context = ImmutableMap.of(
                "wafermap", th01,
                "passchar", "001",
                "refdie", refdie,
                "wafermaputils", new WafermapUtils());

        long start = System.currentTimeMillis();
        if (log.isDebugEnabled())
            log.debug("Created context " + context);
        // Merges under getTemplateName(), so a subclass renders with the template it registered;
        // getBytes uses the platform default charset.
        byte[] converted = templateEngine.merge(getTemplateName(), context).getBytes();

        if (log.isDebugEnabled()) {
            long delta = System.currentTimeMillis() - start;
            log.debug("Merged wafermap in " + delta);
        }

        return converted;
    }

    protected String getTemplateName() {
        return "sinf";
    }

    @Override
    public byte[] toTh01(final InputStream sinf) throws Exception {
        // Because the map starts from the default.th01 classpath resource, any header field the
        // SINF does not set keeps the default's value.
        final ThWafermap th01 = ThWafermap.create(
                Resources.toByteArray(getClass().getClassLoader().getResource("default.th01")));
        MapParser.parse(sinf, new MapHandler() {

            // RowData token lists, one per row in file order, kept until after() because die
            // coordinates depend on row position.
            private final List<List<String>> dies = new ArrayList<List<String>>();

            // Maps flat orientation in degrees to a compass letter; any other FNLOC value gives
            // null from get.
            private final Map<String, Character> FLAT
                    = ImmutableMap.of("0", 'N', "90", 'O', "180", 'S', "270", 'W');

            @Override
            public void before() {
                // Header values fixed for every SINF import, overwriting those from the default
                // resource.
                th01.setDate(new Date());
                th01.setProberId("SINF");
                th01.setMeasurementType("QO");
                th01.setProductId("SINF");
            }

            @Override
            public void line(String line) {
            }

            @Override
            public void element(String k, String v) {
                if (k.equals("DEVICE")) {
                    // Both groups are greedy, so the split falls at the last underscore:
                    // QUARIRO_A_B_C gives device A_B and program C.
                    Pattern p = Pattern.compile("MELEXIS_(.*)_(.*)");
                    Matcher m = p.matcher(v);
                    if (m.matches()) {
                        th01.setDeviceId(m.group(1));
                        th01.setProgId(m.group(2));
                    } else {
                        // When the value does not match the prefix pattern, the whole value
                        // becomes the device id and the program id keeps its default.
                        th01.setDeviceId(v);
                    }
                } else if (k.equals("LOT")) {
                    th01.setLotId(v);
                } else if (k.equals("WAFER")) {
                    // The value must parse as a decimal signed byte from -128 to 127; otherwise
                    // the NumberFormatException propagates out of toTh01.
                    th01.setWaferId(Byte.parseByte(v));
                } else if (k.equals("RowData")) {
                    String[] ds = v.split(" ");
                    dies.add(Arrays.asList(ds));
                } else if (k.equals("FNLOC")) {
                    th01.setFlat(FLAT.get(v));
                }
            }

            @Override
            public void after() {
                List<THDie> th01dies = new ArrayList<THDie>();
                // x resets on each row while y starts at 0 and drops by one per row, so the first
                // row is y 0 and the second is y -1.
                int x = 0, y = 0;
                int bincode;
                TH01Die die1;
                // For example, a second row "0A __ 1F" yields dies at (0,-1) and (2,-1), converted
                // by the rules for 10 and 31.
                for (List<String> row : dies) {
                    x = 0;
                    for (String die : row) {
                        // Two or three underscores mark a position with no die; it is skipped, but
                        // x still advances so later columns stay aligned.
                        if (!die.matches("_{2,3}")) {
                            // The tokens 60 and 060 map straight to 242 instead of being read as
                            // hex, which would give 96.
                            if (die.matches("0?60"))
                            {
                                bincode = 242;
                            }
                            else
                            {
                                // Other tokens are hex bin codes, so 1F gives 31 and 0A gives 10.
                                bincode = Integer.parseInt(die, 16);
                            }
                            DieConvertorRule rule = rules.get(bincode);
                            if (rule != null) {
                                die1 = new TH01Die(x, y, rule.getBincode(), rule.getStatus());
                            } else {
                                die1 = new TH01Die(x, y, 0, DieStatus.TESTED);
                            }
                            th01dies.add(die1);
                        }
                        x++;
                    }
                    y--;
                }
                th01.setDies(th01dies);
            }

        });
        // Serialises only after parse has returned, by which time after() has set the dies.
        return th01.toBytes();
    }

    /**
     * Immutable reference-die coordinate pair, handed to the template as refdie.
     */
    public static class Refdie {

        private final int x;

        private final int y;

        public Refdie(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }
}
