/*
 * SINF convertor variant that renders through its own template resource under its own template
 * name. Parsing, validation and context building are inherited unchanged.
 */
package com.quariro.th01.convert.sinf.impl;

import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.foundation.util.IO;
import com.quariro.template.TemplateEngine;

import java.io.IOException;
import java.util.Map;

public class PactechSinfConvertorServiceImpl extends SinfConvertorServiceImpl {

    public PactechSinfConvertorServiceImpl(final TemplateEngine templateEngine, final WafermapDataStore wmds, final Map<Integer, DieConvertorRule> rules) throws IOException {
        super(templateEngine, wmds, rules);
    }

    /**
     * Called from the parent constructor, after templateEngine is assigned, so the template is
     * already registered when convert first merges it.
     */
    @Override
    public void registerTemplate() throws IOException {
        templateEngine.registerTemplate(getTemplateName(), IO.resourceAsString(SinfConvertorServiceImpl.class, "pactechsinf.vm"));
    }
    
    @Override
    protected String getTemplateName() {
        // This name is used both to register and to merge, so overriding it here keeps the two in
        // step.
        return "pactech";
    }
}
