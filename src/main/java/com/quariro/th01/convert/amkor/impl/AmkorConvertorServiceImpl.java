/*
 * Builds the Amkor converter on the shared internal converter service: it loads the amkor.vm
 * template from the classpath, gives the template an AmkorConvertorUtils object under the key "u",
 * and has preProcess turn each wafermap south.
 */
package com.quariro.th01.convert.amkor.impl;

import com.google.common.collect.ImmutableMap;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.foundation.util.IO;
import com.quariro.template.TemplateEngine;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.convert.service.SimpleInternalConvertorService;
import com.quariro.th01.rotate.RotationService;

import java.io.IOException;

/**
 * Implementation of Amkor converter service
 */
public class AmkorConvertorServiceImpl extends SimpleInternalConvertorService {

    public static final String AMKOR = "amkor";

    private final RotationService rotation;

    public AmkorConvertorServiceImpl(WafermapDataStore wmds, TemplateEngine templateEngine, RotationService rotation) throws IOException {
        // Only one helper is bound, so the template reaches the date and sort helpers through "u".
        super(wmds, templateEngine, AMKOR, IO.resourceAsString(AmkorConvertorServiceImpl.class, "amkor.vm"), ImmutableMap.<String, Object>of("u", new AmkorConvertorUtils()));
        this.rotation = rotation;
    }

    @Override
    public ThWafermap preProcess(ThWafermap thWafermap) {
        // Returns whatever the rotation service gives back, not the argument.
        return rotation.rotateSouth(thWafermap);
    }
}
