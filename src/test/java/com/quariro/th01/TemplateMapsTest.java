/*
 * Builds a new map of each of TH01, TH02 and THA2 from its template, sets a lot id, a south flat
 * and three dies, writes it to bytes and reads them back, checking that the header fields and dies
 * survive; for THA2 it also checks the VTH parameter and its screen limit.
 */
package com.quariro.th01;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.quariro.th01.impl.util.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import static com.quariro.th01.MapBytes.dies;
import static com.quariro.th01.MapBytes.read;
import static org.junit.Assert.assertEquals;

/**
 * A new map of each version from its template, filled with dies, written and read back.
 */
public class TemplateMapsTest {

    @Test
    public void newMapsOfEachVersionWriteAndReadBack() throws Exception {
        for (String version : Arrays.asList("TH01", "TH02", "THA2")) {
            IThWafermap map = ThWafermap.create(version);
            map.setLotId("NEWLOT");
            map.setFlat(Flat.South);
            // One parameter map is shared by all three dies; only THA2 reads it back below.
            Parameter<Double> vth = new Parameter<Double>(1.25, DataType.NUMERICAL);
            vth.setScreenLimit(new Tuple<Double, Double>(1.0, 2.0));
            Map<String, Parameter> parameters = ImmutableMap.<String, Parameter>of("VTH", vth);
            List<IThDie> dies = new ArrayList<IThDie>();
            for (int x = 0; x < 3; x++) {
                // Dies sit on the diagonal (0,0), (1,-1), (2,-2) with bin codes x + 1, so 1, 2 and
                // 3.
                dies.add(IThDie.create(version, x, -x, x + 1, ImmutableSet.of(DieStatus.TESTED), parameters));
            }
            map.setDies(dies);

            byte[] written = IOUtils.toByteArray(map.toStream());
            IThWafermap again = read(written);
            assertEquals(version, again.getVersion());
            assertEquals("NEWLOT", again.getLotId());
            assertEquals(Flat.South, again.getFlat());
            // THA2 dies read back with a null bin code, so only TH01 and TH02 expect the x + 1
            // codes.
            List<String> expected = version.equals("THA2")
                    ? Arrays.asList("0,0:null:[TESTED]", "1,-1:null:[TESTED]", "2,-2:null:[TESTED]")
                    : Arrays.asList("0,0:1:[TESTED]", "1,-1:2:[TESTED]", "2,-2:3:[TESTED]");
            // The version is the failure message, so a failure names the format that broke.
            assertEquals(version, expected, dies(again));
            if (version.equals("THA2")) {
                Parameter read = read(written).getDies().iterator().next().getParameters().get("VTH");
                assertEquals(1.25, (Double) read.getValue(), 1e-12);
                assertEquals(new Tuple<Double, Double>(1.0, 2.0), read.getScreenLimit());
            }
        }
    }
}
