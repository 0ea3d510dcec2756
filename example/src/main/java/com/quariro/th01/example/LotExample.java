/*
 * Runs one lot of TH map files through a Camel route and writes the results to disk. main loads
 * the settings, then stores the stacking template and each map file's bytes in one
 * WafermapDataStore. It builds a LotVO with one WaferVO per map file, and each wafer's single
 * WafermapVO holds that file's store key. The route from direct:lot calls the rotation processor,
 * then the stack processor when stack.template is set, then each format's LotConvertor in listed
 * order. All stages share the store, so maps and format outputs pass between them as keys, and
 * main reads them back by key to write the files.
 */
package com.quariro.th01.example;

import com.quariro.converter.lotconvertor.LotConvertor;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.template.TemplateEngine;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.convert.amkor.impl.AmkorConvertorServiceImpl;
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
import com.quariro.th01.rotate.impl.RotationProcessorImpl;
import com.quariro.th01.rotate.impl.RotationServiceBean;
import com.quariro.th01.stack.OpticalStackStrategy;
import com.quariro.th01.stack.OptopacStackStrategy;
import com.quariro.th01.stack.StackServiceImpl;
import com.quariro.th01.stack.StackStrategy;
import com.quariro.th01.stack.impl.ContiStackStrategy;
import com.quariro.th01.stack.impl.LeisterStackStrategy;
import com.quariro.th01.stack.impl.MpdDualBincodeStackStrategy;
import com.quariro.th01.stack.impl.StackServiceProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.commons.io.FileUtils;

/**
 * Does the platform's part for one lot: stores the map files, builds the lot and sends it through
 * one Camel route (rotation, stacking when a template is set, then each format), and writes each
 * wafer's resulting map and formats into the output folder.
 *
 * Arguments: output folder, lot settings file, one or more TH map files (one wafer each).
 */
public final class LotExample {

    /** The bin code that the optical and Leister strategies give a die failing only optically. */
    private static final byte OPTICAL_FAIL_CODE = 9;

    /**
     * Any failure propagates out of main as an exception, whether it is an unreadable file, an
     * unknown format or stack strategy, or an error inside the route.
     */
    public static void main(String[] args) throws Exception {
        // With fewer than three arguments the program exits with status 2 before it reads
        // anything.
        if (args.length < 3) {
            System.err.println("usage: LotExample <output folder> <lot settings> <map file>...");
            System.exit(2);
        }
        File out = new File(args[0]);
        Properties settings = new Properties();
        InputStream in = new FileInputStream(args[1]);
        // The finally block closes the settings stream even when load throws.
        try {
            settings.load(in);
        } finally {
            in.close();
        }

        WafermapDataStore wmds = new WafermapDataStore();
        TemplateEngine templateEngine = new TemplateEngine();
        // One RotationServiceBean instance is shared by the rotation processor and by the
        // convertor services that take a rotation argument.
        RotationServiceBean rotation = new RotationServiceBean();
        final RotationProcessorImpl rotationProcessor = new RotationProcessorImpl(rotation, wmds);
        String template = settings.getProperty("stack.template");
        // Stacking is set up only when stack.template is given. stack.strategy then defaults to
        // optical, and an unknown name throws before the route is built.
        final StackServiceProcessor stackProcessor = template == null ? null : new StackServiceProcessor(
                new StackServiceImpl(wmds, strategy(settings.getProperty("stack.strategy", "optical"))));
        // The template bytes are stored once, and the same key is put on every wafer as
        // stack-wafermap.
        String templateKey = template == null ? null : wmds.put(FileUtils.readFileToByteArray(new File(template)));

        // A LinkedHashMap keeps formats in listed order, which is the order the route converts in.
        // For formats=sinf, ,sinf the blank entry is skipped, and the second sinf replaces the
        // first convertor but keeps its first position. An empty or missing formats setting gives
        // no convertors.
        final Map<String, LotConvertor> convertors = new LinkedHashMap<String, LotConvertor>();
        for (String format : settings.getProperty("formats", "").split(",")) {
            if (!format.trim().isEmpty()) {
                convertors.put(format.trim(), convertor(format.trim(), wmds, templateEngine, rotation));
            }
        }

        // Every setting except item, formats and the stack.* keys is passed to the lot as config,
        // so with stack.template=t.th and x=1 only x reaches the config.
        Map<String, String> config = new HashMap<String, String>();
        for (String key : settings.stringPropertyNames()) {
            if (!key.equals("item") && !key.equals("formats") && !key.startsWith("stack.")) {
                config.put(key, settings.getProperty(key));
            }
        }
        Set<WaferVO> wafers = new LinkedHashSet<WaferVO>();
        for (int i = 2; i < args.length; i++) {
            File map = new File(args[i]);
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("filename", map.getName());
            // The last extension is cut off to form the wafer id: W07.th01 gives W07, a.b.c gives
            // a.b, and a name without a dot stays as it is.
            properties.put("waferid", map.getName().replaceFirst("\\.[^.]*$", ""));
            if (templateKey != null) {
                properties.put("stack-wafermap", templateKey);
            }
            List<WafermapVO> wafermaps = new ArrayList<WafermapVO>();
            // Each wafer starts with exactly one wafermap, holding the store key of its file's
            // bytes.
            wafermaps.add(new WafermapVO(wmds.put(FileUtils.readFileToByteArray(map))));
            wafers.add(new WaferVO(properties, wafermaps));
        }
        // A missing item setting becomes an empty string.
        LotVO lot = new LotVO(settings.getProperty("item", ""), config, wafers);

        CamelContext camel = new DefaultCamelContext();
        camel.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                // Every stage receives the lot as the message body. Each RouteDefinition call
                // returns the definition, so reassigning route appends the next stage behind the
                // previous ones.
                RouteDefinition route = from("direct:lot").bean(rotationProcessor, "process");
                if (stackProcessor != null) {
                    route = route.process(stackProcessor);
                }
                for (LotConvertor convertor : convertors.values()) {
                    route = route.bean(convertor, "convert");
                }
            }
        });
        // requestBody sends the lot, waits for the route to finish and converts the returned body
        // to LotVO. The finally block stops the context even when the route throws.
        camel.start();
        LotVO processed;
        try {
            processed = camel.createProducerTemplate().requestBody("direct:lot", lot, LotVO.class);
        } finally {
            camel.stop();
        }

        // The folder is created only after processing has succeeded. The result of mkdirs is not
        // checked, so a failure to create it shows up on the first write.
        out.mkdirs();
        for (WaferVO wafer : processed.getWafers()) {
            String waferid = (String) wafer.getProperties().get("waferid");
            for (WafermapVO wafermap : wafer.getWafermaps()) {
                // getTh01 gives the store key of the wafer's map after processing. The bytes are
                // parsed here only to print the map's version and flat.
                byte[] map = wmds.get(wafermap.getTh01());
                ThWafermap th = ThWafermap.create(map);
                // The processed map keeps its input file name inside the output folder.
                write(new File(out, (String) wafer.getProperties().get("filename")), map,
                        th.getVersion() + " map, flat " + th.getFlat());
                for (Map.Entry<String, String> format : wafermap.getFormats().entrySet()) {
                    // Each format entry's value is a store key, and its file is named
                    // waferid.format.txt, for example W07.sinf.txt.
                    write(new File(out, waferid + "." + format.getKey() + ".txt"), wmds.get(format.getValue()),
                            format.getKey() + " format");
                }
            }
        }
    }

    /**
     * Writes the bytes first and prints the path, the description and the byte count only after
     * the write returns.
     */
    private static void write(File file, byte[] data, String what) throws Exception {
        FileUtils.writeByteArrayToFile(file, data);
        System.out.println("wrote " + file + " (" + what + ", " + data.length + " bytes)");
    }

    /**
     * Names match exactly and case-sensitively. Two of the strategies take OPTICAL_FAIL_CODE as
     * their fail code.
     */
    private static StackStrategy strategy(String name) {
        if (name.equals("optical")) return new OpticalStackStrategy(OPTICAL_FAIL_CODE);
        if (name.equals("optopac")) return new OptopacStackStrategy();
        if (name.equals("conti")) return new ContiStackStrategy();
        if (name.equals("leister")) return new LeisterStackStrategy(OPTICAL_FAIL_CODE);
        if (name.equals("mpd")) return new MpdDualBincodeStackStrategy();
        throw new IllegalArgumentException("Unknown stack strategy " + name);
    }

    /**
     * Each known format gets a ConvertorService wrapped in an InternalLotConvertor that carries
     * the format key. The one exception is continental-regensburg, which returns its own
     * LotConvertor, and any other name throws IllegalArgumentException.
     */
    private static LotConvertor convertor(String format, WafermapDataStore wmds, TemplateEngine templateEngine,
            RotationServiceBean rotation) throws Exception {
        // Both services that take bin code rules get this same empty, immutable map.
        Map<Integer, DieConvertorRule> rules = Collections.emptyMap();
        ConvertorService service;
        if (format.equals("amkor")) service = new AmkorConvertorServiceImpl(wmds, templateEngine, rotation);
        else if (format.equals("conti")) service = new ContiConvertorServiceImpl(wmds, templateEngine, rotation);
        else if (format.equals("mpd")) service = new MpdConvertorServiceImpl(wmds, templateEngine, format);
        else if (format.equals("carsem")) service = new CarsemConvertorServiceImpl(templateEngine, wmds);
        else if (format.equals("sinf")) service = new SinfConvertorServiceImpl(templateEngine, wmds, rules);
        else if (format.equals("pactech")) service = new PactechSinfConvertorServiceImpl(templateEngine, wmds, rules);
        else if (format.equals("continental-regensburg")) {
            return new ContiRegensburgLotConvertor(new ContiRegensbrugConvertorServiceImpl(templateEngine, wmds), wmds);
        } else throw new IllegalArgumentException("Unknown format " + format);
        return new InternalLotConvertor(service, wmds, format);
    }
}
