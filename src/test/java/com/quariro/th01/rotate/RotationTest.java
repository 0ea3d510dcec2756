/*
 * Checks RotationServiceBean turning a map's flat in place, moving its dies, bounds and reference
 * die with it. It also checks RotationProcessorImpl turning each stored wafermap of a lot by the
 * lot's rotation setting and rewriting the lot's refdie settings.
 */
package com.quariro.th01.rotate;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.rotate.impl.RotationProcessorImpl;
import com.quariro.th01.rotate.impl.RotationServiceBean;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import static com.quariro.th01.MapBytes.dies;
import static com.quariro.th01.MapBytes.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * Turning a map to a side, and turning the maps of a lot.
 */
public class RotationTest {

    @Test
    public void rotationServiceTurnsTheFlatToTheSideAsked() throws Exception {
        RotationServiceBean rotation = new RotationServiceBean();
        // Two dies on a north map: (1,0) with bin 1 and (0,2) with bin 2; the header puts
        // reference die 1 at (3,-2).
        ThWafermap map = map("TH01", 'N', 1, 0, 1, 0, 2, 2);

        assertSame(map, rotation.rotateWest(map));
        assertEquals('W', map.getFlat());
        // Turning west maps (x,y) to (-y,x): (1,0) goes to (0,1) and (0,2) goes to (-2,0).
        assertEquals(ImmutableSet.of("0,1:1:TESTED", "-2,0:2:TESTED"), dies(map));
        // The bounds follow the moved dies: x from -2 to 0, y from 0 to 1.
        assertEquals(Arrays.asList(-2, 0, 0, 1), Arrays.asList(map.getMinX(), map.getMaxX(), map.getMinY(), map.getMaxY()));
        // The reference die (3,-2) moves by the same rule to (2,3).
        assertEquals(Arrays.asList(2, 3), Arrays.asList(map.getRefX1(), map.getRefY1()));

        rotation.rotateEast(map);
        assertEquals('O', map.getFlat());
        // Going east from west is a half turn, (x,y) to (-x,-y), giving (0,-1) and (2,0).
        assertEquals(ImmutableSet.of("0,-1:1:TESTED", "2,0:2:TESTED"), dies(map));
    }

    private static LotVO lot(WafermapDataStore wmds, Map<String, String> config) throws Exception {
        String key = wmds.put(map("TH01", 'N', 1, 0, 1, 0, 2, 2).toBytes());
        WaferVO wafer = new WaferVO(Collections.<String, Object>emptyMap(), Arrays.asList(new WafermapVO(key)));
        return new LotVO("ITEM", config, ImmutableSet.of(wafer));
    }

    @Test
    public void rotationProcessorTurnsTheMapsAndTheLotsPoints() throws Exception {
        WafermapDataStore wmds = new WafermapDataStore();
        RotationProcessorImpl processor = new RotationProcessorImpl(new RotationServiceBean(), wmds);
        LotVO lot = lot(wmds, ImmutableMap.of("rotation", "East", "refdie.1.x", "3", "refdie.1.y", "-2", "name", "kept"));

        // process gives a new lot whose wafermap points at a new key; the bytes under the old key
        // still show a north flat.
        LotVO rotated = processor.process(lot);
        String before = lot.getWafers().iterator().next().getWafermaps().get(0).getTh01();
        String after = rotated.getWafers().iterator().next().getWafermaps().get(0).getTh01();
        assertNotEquals(before, after);
        ThWafermap map = ThWafermap.create(wmds.get(after));
        assertEquals('O', map.getFlat());
        assertEquals(ImmutableSet.of("0,-1:1:TESTED", "2,0:2:TESTED"), dies(map));
        // The refdie point (3,-2) turns east like the dies, (x,y) to (y,-x), so it becomes
        // (-2,-3); the other settings stay as they were.
        assertEquals(ImmutableMap.of("rotation", "East", "refdie.1.x", "-2", "refdie.1.y", "-3", "name", "kept"),
                rotated.getConfig());
        assertEquals('N', ThWafermap.create(wmds.get(before)).getFlat());

        LotVO unrotated = lot(wmds, ImmutableMap.of("refdie.1.x", "3", "refdie.1.y", "-2"));
        // Without a rotation setting, the lot itself is returned unchanged.
        assertSame(unrotated, processor.process(unrotated));
        try {
            processor.process(lot(wmds, ImmutableMap.of("rotation", "up")));
            fail("rotated to an unknown side");
        } catch (IllegalArgumentException expected) {
        }
    }
}
