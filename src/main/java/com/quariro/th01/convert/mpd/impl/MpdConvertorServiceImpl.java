/*
 * Builds a convertor by reading the template text from the classpath once, when constructed, and
 * passing it with a fixed helper map to the shared base convertor constructor; a failed read
 * surfaces as IOException.
 */
package com.quariro.th01.convert.mpd.impl;

import com.google.common.collect.ImmutableMap;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.template.TemplateEngine;
import com.quariro.th01.convert.service.SimpleInternalConvertorService;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * Convertor using the "mpdnew.vm" template, with {@link MpdUtil} available as "mpdutil" in the template context.
 */
public class MpdConvertorServiceImpl extends SimpleInternalConvertorService {
   public MpdConvertorServiceImpl(WafermapDataStore wmds, TemplateEngine templateEngine, String format)
         throws IOException {
      // The template bytes are decoded with the platform default charset, so non-ASCII template
      // text depends on the JVM's settings.
      super(
         wmds,
         templateEngine,
         format,
         new String(
            IOUtils.toByteArray(
               MpdConvertorServiceImpl.class.getClassLoader().getResource("mpdnew.vm"))),
         ImmutableMap.<String, Object>of("mpdutil", new MpdUtil()));
   }
}
