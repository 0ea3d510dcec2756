/*
 * Rotates every wafermap of a lot so its flat faces the direction named by the lot config's
 * "rotation" entry, and turns the config's x/y point pairs by the same amount. process reads the
 * current flat from the first wafermap of a wafer that has maps, and derives one Rotation from it.
 * It then hands each stored TH01 map to the RotationService, stores the result under a new key and
 * sets a rotated copy of the config on the returned lot. That single Rotation is applied to all
 * config points, so the points follow the prototype map's starting flat.
 */
package com.quariro.th01.rotate.impl;

import com.google.common.collect.ImmutableList;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.dto.processor.LotProcessor;
import com.quariro.dto.utils.LotUtils;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.exception.Th01Exception;
import com.quariro.th01.rotate.RotationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.perf4j.aop.Profiled;
import org.springframework.util.Assert;

public class RotationProcessorImpl implements LotProcessor {

    /**
     * Amount a config point is turned, chosen in getRotationNeeded from the compass distance
     * between the current and the target flat.
     */
    private static enum Rotation { NONE, CW, CCW, FLIP };

    private static final Logger log = Logger.getLogger(RotationProcessorImpl.class);

    private final RotationService rotationService;

    /**
     * Store of TH01 map bytes by key: read to find the current flat and to load each map, written
     * with each rotated map, whose new key replaces the old one on the wafermap.
     */
    private final WafermapDataStore wmds;

    public RotationProcessorImpl(RotationService rotationService, WafermapDataStore wmds) {
        this.rotationService = rotationService;
        this.wmds = wmds;
    }

    /**
     * Returns the lot as given when the config has no "rotation" key. Otherwise the value is
     * matched case-insensitively against the four directions, and anything else fails the Spring
     * assertion with IllegalArgumentException; a null config fails the same way before any work.
     */
    @Override
    @Profiled
    public LotVO process(LotVO l) throws Exception {
        log.info("Rotating all wafermaps.");
        Map<String, String> config = l.getConfig();
        Assert.notNull(config, "The config can't be null.");

        LotVO result = l;
        if (config.containsKey("rotation")) {
            String orientation = config.get("rotation").toLowerCase();
            Assert.isTrue(Arrays.asList("south", "east", "north", "west").contains(orientation),
                    "Orientation should be one of south, east, north or west.");

            if (log.isDebugEnabled()) {
                log.debug("Rotating wafermaps to orientation " + orientation);
            }

            // The current flat is read from one prototype map as stored before this rotation; with
            // no wafer holding any wafermap this throws AssertionError.
            String currentOrientation = getCurrentOrientation(findWaferWithWafermaps(l));
            Rotation rotation = getRotationNeeded( currentOrientation, orientation );

            // The config that gets rotated is a copy of the incoming lot's config, set on the lot
            // that eachWafermap returned.
            result = rotateWafermaps(l, orientation)
                    .setConfig(rotateConfiguration(l.getConfig(), rotation));
        } else {
            if (log.isDebugEnabled()) {
                log.debug("No rotation parameter set,  skipping rotation.");
            }
        }
        return result;
    }

    /**
     * Maps the flat code of the prototype's first wafermap to a direction name, where both 'E' and
     * 'O' give "east". An unknown code, or a Th01Exception while reading the flat, becomes
     * IllegalStateException.
     */
    @Profiled
    protected String getCurrentOrientation(WaferVO prototype) {
        WafermapVO map = prototype.getWafermaps().iterator().next();
        ThWafermap th01 = ThWafermap.create(wmds.get(map.getTh01()));

        String flat;
        try {
            switch( th01.getFlat() ) {
                case 'E': flat = "east"; break;
                case 'N': flat = "north"; break;
                case 'O': flat = "east"; break;
                case 'S': flat = "south"; break;
                case 'W': flat = "west"; break;
                default: throw new IllegalStateException("TH01 map returns illegal flat location");
            }
        } catch( Th01Exception e ) {
            throw new IllegalStateException("TH01 exception in rotate service : ", e);
        }
        return flat;
    }

    /**
     * (4 + n - c) % 4 is how many steps forward the target lies in the south, west, north, east
     * list, with the added 4 keeping it non-negative. Example: current east (3) to target south
     * (0) gives (4 + 0 - 3) % 4 = 1, so CW; south to north gives 2, so FLIP. From process both
     * names are always in the list, so the default is not reached.
     */
    @Profiled
    protected Rotation getRotationNeeded( String currentOrientation, String newOrientation ) {
        List<String> compass = ImmutableList.of("south", "west", "north", "east");

        int c = compass.indexOf(currentOrientation);
        int n = compass.indexOf(newOrientation);

        switch( (4 + n - c)%4 ) {
            case 0 :
                return Rotation.NONE;
            case 1 :
                return Rotation.CW;
            case 2 :
                return Rotation.FLIP;
            case 3 :
                return Rotation.CCW;
            default :
                throw new IllegalStateException("Impossible switch case encountered in RotationProcessorImpl");
        }
    }

    /**
     * Each TH01 map's bytes are loaded and must exist, are turned through the service to the
     * target flat, stored, and the wafermap is returned pointing at the new key. Each map is
     * turned from its own flat, apart from the Rotation used for the config.
     */
    @Profiled
    private LotVO rotateWafermaps(LotVO l, final String orientation) throws Exception {

        LotUtils.WafermapFunction rotateFunction = new LotUtils.WafermapFunction() {
            @Override
            public WafermapVO apply(LotVO lot, WaferVO wafer, WafermapVO wafermap) throws Exception {

                // rotate th01 wafermap and store it
                byte[] th01 = wmds.get(wafermap.getTh01());
                Assert.notNull(th01, "The th01 wafermap can't be null.");
                ThWafermap rotated = executeRotate(orientation, ThWafermap.create(th01));
                String key = wmds.put(rotated.toBytes());
                return wafermap.setTh01(key);
            }
        };
        return LotUtils.eachWafermap( l, rotateFunction );
    }

    /**
     * Works on a HashMap copy, so the caller's config is left unchanged; point names come from the
     * original keys, and all other entries are copied through as they are.
     */
    @Profiled
    private Map<String, String> rotateConfiguration(Map<String, String> config, Rotation rotation) {
        Map<String, String> map = new HashMap<>(config);
        for (String point : findPoints(config.keySet())) {
            rotatePoint(map, point, rotation);
        }
        return map;
    }

    /**
     * A point is a prefix p whose keys p.x and p.y both exist; for example "origin.x" with
     * "origin.y" yields "origin", while "a.x" without "a.y" is skipped.
     */
    @Profiled
    private List<String> findPoints(Set<String> keys) {
        List<String> points = new ArrayList<>();
        for (String key : keys) {
            if (key.endsWith(".x")) {
                String point = key.substring(0, key.length() - 2);
                if (keys.contains(point + ".y")) {
                    points.add(point);
                }
            }
        }
        return points;
    }

    /**
     * Both coordinates must parse as ints, or NumberFormatException is thrown. CW maps (x, y) to
     * (y, -x), FLIP to (-x, -y) and CCW to (-y, x); for (3, 5) these give (5, -3), (-3, -5) and
     * (-5, 3). NONE writes the parsed values back unchanged in plain int form.
     */
    @Profiled
    private void rotatePoint(Map<String, String> map, String s, Rotation rotation) {
        int x = Integer.parseInt(map.get(s + ".x"));
        int y = Integer.parseInt(map.get(s + ".y"));
        int newx = x, newy = y;
        if (rotation.equals(Rotation.CW) ) { newx=y; newy=-x; }
        else if (rotation.equals(Rotation.FLIP) ) { newx=-x; newy=-y; }
        else if (rotation.equals(Rotation.CCW) ) { newx=-y; newy=x; }
        map.put(s + ".x", String.valueOf(newx));
        map.put(s + ".y", String.valueOf(newy));
    }

    /**
     * Dispatches on the lowercase direction name; process validates it first, so the
     * AssertionError only guards other callers.
     */
    @Profiled
    private ThWafermap executeRotate(String orientation , ThWafermap wafermap) {

        if( orientation.equals("south") )       return rotationService.rotateSouth( wafermap );
        else if( orientation.equals("north") )  return rotationService.rotateNorth( wafermap );
        else if( orientation.equals("east") )   return rotationService.rotateEast( wafermap );
        else if( orientation.equals("west") )   return rotationService.rotateWest( wafermap );

        throw new AssertionError("Invalid orientation "+orientation);
    }

    /**
     * Picks the first wafer, in the set's iteration order, that has at least one wafermap; that
     * wafer's first map serves as the orientation prototype.
     */
    @Profiled
    private static WaferVO findWaferWithWafermaps(LotVO lot) {
        Set<WaferVO> wafers = lot.getWafers();
        for (WaferVO w : wafers) {
            if (!w.getWafermaps().isEmpty()) {
                return w;
            }
        }
        throw new AssertionError("No wafer found with wafermaps.");
    }
}
