/*
 * Stacks a template map onto a tested map with each strategy and checks the resulting dies, then
 * runs the key-based service with header hooks and drives lot stacking through two Camel routes.
 * The tested and template helpers build row-0 maps that overlap at x 0, 1, 2, 5 and 6, with x 3
 * only in the tested map and, when asked, x 4 only in the template, so every strategy meets each
 * case.
 */
package com.quariro.th01.stack;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.th01.DieStatus;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.stack.impl.ContiStackStrategy;
import com.quariro.th01.stack.impl.ErfurtHeaderHook;
import com.quariro.th01.stack.impl.LeisterStackStrategy;
import com.quariro.th01.stack.impl.MpdDualBincodeStackStrategy;
import com.quariro.th01.stack.impl.StackServiceProcessor;
import com.quariro.th01.stack.impl.UpdateHeader;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.Test;

import static com.quariro.th01.MapBytes.dies;
import static com.quariro.th01.MapBytes.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Stacking a template map onto a map with each strategy, the hooks, and the lot services.
 */
public class StackTest {
    private final WafermapDataStore wmds = new WafermapDataStore();

    /** Dies at x 0 to 6 on row 0: both maps at 0, 1, 2, 5, 6; only the tested map at 3. */
    private static ThWafermap tested(String version) throws Exception {
        // Bin codes by x: 1, 1, 3, 1 at x 0 to 3, then 1 at x 5 and 6.
        return map(version, 'N', 0, 0, 1, 1, 0, 1, 2, 0, 3, 3, 0, 1, 5, 0, 1, 6, 0, 1);
    }

    /** The template of the tested map; with onlyInTemplate, it has a die at x 4 that the other lacks. */
    private static ThWafermap template(boolean onlyInTemplate) throws Exception {
        // Bin codes by x: 1, 2, 1 at x 0 to 2, 15 at x 5, 0 at x 6, and 1 at x 4 with
        // onlyInTemplate.
        ThWafermap template = onlyInTemplate ? map("TH01", 'N', 0, 0, 1, 1, 0, 2, 2, 0, 1, 5, 0, 15, 6, 0, 0, 4, 0, 1)
                : map("TH01", 'N', 0, 0, 1, 1, 0, 2, 2, 0, 1, 5, 0, 15, 6, 0, 0);
        template.setDeviceId("TEMPLATE");
        return template;
    }

    private static ThWafermap stack(StackStrategy strategy, ThWafermap tested, ThWafermap template) {
        return new StackServiceImpl(new WafermapDataStore(), strategy).stack(tested, template);
    }

    @Test
    public void opticalFailsAPassingDieThatFailsOptically() throws Exception {
        ThWafermap stacked = stack(new OpticalStackStrategy((byte) 9), tested("TH01"), template(true));

        // A tested bin 1 meeting template bin 2, 15 or 0 becomes bin 9, while tested bin 3 stays;
        // the die only in the tested map gets bin 0, and the one only in the template gets bin 0
        // INK_ONLY.
        assertEquals(ImmutableSet.of("0,0:1:TESTED", "1,0:9:TESTED", "2,0:3:TESTED", "3,0:0:TESTED", "4,0:0:INK_ONLY",
                "5,0:9:TESTED", "6,0:9:TESTED"), dies(stacked));
        assertEquals("TEMPLATE", stacked.getDeviceId());
    }

    @Test
    public void optopacKeepsTheTestedDieUnlessTheTemplateSays0Or15() throws Exception {
        ThWafermap stacked = stack(new OptopacStackStrategy(), tested("TH01"), template(false));

        // The dies at x 3 and 6 drop out; x 5 takes the template's 15, and the rest keep the
        // tested bin.
        assertEquals(ImmutableSet.of("0,0:1:TESTED", "1,0:1:TESTED", "2,0:3:TESTED", "5,0:15:TESTED"), dies(stacked));
        try {
            stack(new OptopacStackStrategy(), tested("TH01"), template(true));
            fail("stacked a die that was only in the template");
        } catch (AssertionError expected) {
            assertEquals("Can't stack a die when the tested die isn't defined.", expected.getMessage());
        }
    }

    @Test
    public void contiTakesTheFailingContiBincodeOntoATh02Map() throws Exception {
        ThWafermap stacked = stack(new ContiStackStrategy(), tested("TH02"), template(true));

        assertEquals("TH02", stacked.getVersion());
        // A tested bin 1 takes the template's bin (2, 15 or 0), while tested bin 3 stays; the
        // result stays TH02 and reads back from its bytes.
        assertEquals(ImmutableSet.of("0,0:1:TESTED", "1,0:2:TESTED", "2,0:3:TESTED", "3,0:0:TESTED", "4,0:0:INK_ONLY",
                "5,0:15:TESTED", "6,0:0:TESTED"), dies(ThWafermap.create(stacked.toBytes())));
    }

    @Test
    public void leisterStacksOntoTheTemplateAndDropsDiesItLacks() throws Exception {
        ThWafermap stacked = stack(new LeisterStackStrategy((byte) 9), tested("TH01"), template(true));

        // x 3, absent from the template, is dropped; the failing tested bin 3 at x 2 becomes 9,
        // and the template-only die at x 4 comes in as bin 0 TESTED.
        assertEquals(ImmutableSet.of("0,0:1:TESTED", "1,0:2:TESTED", "2,0:9:TESTED", "4,0:0:TESTED", "5,0:15:TESTED",
                "6,0:0:TESTED"), dies(stacked));
    }

    @Test
    public void mpdDualBincodeTakesBin2AndTheTemplatesStatus() throws Exception {
        ThWafermap template = template(true);
        // Index 4 of the template's die list; the expected set shows it is the die at x 6.
        template.getDies().get(4).setStatus(DieStatus.SKIPPED);
        ThWafermap stacked = stack(new MpdDualBincodeStackStrategy(), tested("TH01"), template);

        // x 1 takes the template's 2, tested bin 3 at x 2 becomes 0, both one-sided dies become
        // bin 0 INK_ONLY, and the skipped template die at x 6 keeps bin 1 with status SKIPPED.
        assertEquals(ImmutableSet.of("0,0:1:TESTED", "1,0:2:TESTED", "2,0:0:TESTED", "3,0:0:INK_ONLY", "4,0:0:INK_ONLY",
                "5,0:1:TESTED", "6,0:1:SKIPPED"), dies(stacked));
    }

    @Test
    public void hooksRewriteTheHeaderOfTheStackedMapStoredByKey() throws Exception {
        StackServiceImpl service = new StackServiceImpl(wmds, new ContiStackStrategy(),
                Arrays.<StackServiceHook>asList(new ErfurtHeaderHook(), new UpdateHeader(Arrays.asList(1, 15))));
        // Both maps are stored and passed by key, and the stacked map comes back as a new key.
        String key = service.stack(wmds.put(template(true).toBytes()), wmds.put(tested("TH01").toBytes()));

        ThWafermap stacked = ThWafermap.create(wmds.get(key));
        assertEquals(Arrays.asList("AcmeWk", "QOLE", "Contoso"),
                Arrays.asList(stacked.getProductId(), stacked.getMeasurementType(), stacked.getProgId()));
        // The pass categories match the list given to UpdateHeader, with a pass count of 2.
        assertEquals(Arrays.asList(1, 15), stacked.getPassCats());
        assertEquals(2, stacked.getPassCnt());
        assertEquals(7, dies(stacked).size());
    }

    private LotVO lot(Map<String, Object> properties) throws Exception {
        WaferVO wafer = new WaferVO(properties, Arrays.asList(new WafermapVO(wmds.put(tested("TH01").toBytes()))));
        return new LotVO("ITEM", Collections.<String, String>emptyMap(), ImmutableSet.of(wafer));
    }

    private ThWafermap firstMap(LotVO lot) {
        return ThWafermap.create(wmds.get(lot.getWafers().iterator().next().getWafermaps().get(0).getTh01()));
    }

    @Test
    public void camelStacksALotWithTheTemplateHeaderOrPerWafer() throws Exception {
        // direct:lot calls the service's process method with the template key in the template
        // header; direct:wafers uses StackServiceProcessor, which reads the key from each wafer's
        // stack-wafermap property.
        final StackServiceImpl service = new StackServiceImpl(wmds, new OpticalStackStrategy((byte) 9));
        CamelContext camel = new DefaultCamelContext();
        camel.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:lot").bean(service, "process");
                from("direct:wafers").process(new StackServiceProcessor(service));
            }
        });
        camel.start();
        try {
            ProducerTemplate producer = camel.createProducerTemplate();
            String template = wmds.put(template(true).toBytes());
            Map<String, Object> none = Collections.emptyMap();

            LotVO stacked = producer.requestBodyAndHeader("direct:lot", lot(none), "template", template, LotVO.class);
            // Stacking through the route gives the same dies as stacking the maps directly.
            assertEquals(dies(stack(new OpticalStackStrategy((byte) 9), tested("TH01"), template(true))), dies(firstMap(stacked)));
            LotVO lot = lot(none);
            // Without a template header, the route hands back the very same lot.
            assertSame(lot, producer.requestBody("direct:lot", lot, LotVO.class));

            stacked = producer.requestBody("direct:wafers", lot(ImmutableMap.<String, Object>of("stack-wafermap", template)), LotVO.class);
            assertEquals("TEMPLATE", firstMap(stacked).getDeviceId());
            try {
                // With neither header nor property, the processor fails and Camel wraps the error.
                producer.requestBody("direct:wafers", lot(none));
                fail("stacked a wafer without a template");
            } catch (CamelExecutionException expected) {
                assertEquals("The template can't be null.", expected.getCause().getMessage());
            }
        } finally {
            // Stopped in finally so that a failed assertion still shuts the context down.
            camel.stop();
        }
    }
}
