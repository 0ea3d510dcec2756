/*
 * Converts wafermaps through a Velocity-style template under the name "conti". The template is
 * read from the "conti.vm" resource beside this class, and a ContiConvertorUtilsImpl is exposed to
 * it as "contiutils". Each wafermap is rotated west before the superclass's own preprocessing
 * runs.
 */
package com.quariro.th01.convert.conti.impl;

import com.google.common.collect.ImmutableMap;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.foundation.util.IO;
import com.quariro.template.TemplateEngine;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.convert.service.SimpleInternalConvertorService;
import com.quariro.th01.rotate.RotationService;

import java.io.IOException;

public class ContiConvertorServiceImpl extends SimpleInternalConvertorService {

    public static final String CONTI = "conti";

    private final RotationService rotation;

    public ContiConvertorServiceImpl(WafermapDataStore wmds, TemplateEngine templateEngine, RotationService rotation) throws IOException {
        // The template text is loaded once, at construction, so a new instance is needed to pick
        // up changes to the resource.
        super(wmds,
                templateEngine,
                CONTI,
                IO.resourceAsString(ContiConvertorServiceImpl.class, "conti.vm"),
                ImmutableMap.<String, Object>of("contiutils", new ContiConvertorUtilsImpl()));

        this.rotation = rotation;
    }

    @Override
    public ThWafermap preProcess(ThWafermap thWafermap) {
        // Rotating first means the superclass preprocessing and the template both see the
        // west-rotated map.
        ThWafermap rotated = rotation.rotateWest(thWafermap);
        return super.preProcess(rotated);
    }
}
