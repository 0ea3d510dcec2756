/*
 * Sets up the shared reference-die convertor for carsem output: the superclass gets the datastore,
 * template engine, the name carsem, the text of the carsemnew.vm resource and a CarsemUtils
 * instance under the key carsemutils. The count from requiredRefdies is set per instance and
 * defaults to 2.
 */
package com.quariro.th01.convert.carsem.impl;

import com.google.common.collect.ImmutableMap;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.foundation.util.IO;
import com.quariro.template.TemplateEngine;
import com.quariro.th01.convert.service.SimpleRefdieConvertorService;

import java.io.IOException;

public class CarsemConvertorServiceImpl extends SimpleRefdieConvertorService {
    private static final String CARSEM = "carsem";

    private static final int REQUIRED_REFDIES = 2;

    private final int requiredrefdies;

    public CarsemConvertorServiceImpl(TemplateEngine templateEngine, WafermapDataStore wmds) throws IOException {
        this(templateEngine, wmds, REQUIRED_REFDIES);
    }
    
    public CarsemConvertorServiceImpl(TemplateEngine templateEngine, WafermapDataStore wmds, int requiredrefdies) throws IOException {
        
        // The template resource is read here, so an IOException while loading it passes out of
        // both constructors.
        super(wmds, templateEngine, CARSEM, IO.resourceAsString(CarsemConvertorServiceImpl.class, "carsemnew.vm"), ImmutableMap.<String,Object>of("carsemutils", new CarsemUtils()));
        this.requiredrefdies = requiredrefdies;
    }

    @Override
    public int requiredRefdies() {
        return requiredrefdies;
    }

}
