/*
 * Turns one wafer's stored th01 wafermap into text output by merging it into a velocity-style
 * template named "continental-regensburg". The constructor loads the template from the classpath
 * and registers it, so every later convert call can merge by name alone. convert checks its
 * inputs, builds reference dies from the lot config, reads the raw wafermap bytes from the data
 * store and parses them, then merges these with the wafer id into the template.
 */
package com.quariro.th01.convert.conti.regensburg.impl;

import com.google.common.collect.ImmutableMap;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.Die;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.foundation.util.IO;
import com.quariro.template.TemplateEngine;
import com.quariro.template.util.wafermap.WafermapUtils;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.convert.service.ConvertorService;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class ContiRegensbrugConvertorServiceImpl implements ConvertorService {

	private static final String CONTI_REGENSBURG = "continental-regensburg";
	/**
	 * Group 1 is the die index and group 2 the axis; because the digits are optional, a key like
	 * refdie..x matches and then fails in Integer.parseInt with a NumberFormatException.
	 */
	private static final Pattern REFDIE_PATTERN = Pattern.compile("refdie\\.(\\d*)\\.([xy])");
	private static final Logger log = Logger.getLogger(ContiRegensbrugConvertorServiceImpl.class);

	private final TemplateEngine templateEngine;
	private final WafermapDataStore wmds;
	
	public ContiRegensbrugConvertorServiceImpl(TemplateEngine templateEngine, WafermapDataStore wmds) throws IOException {
		this.templateEngine = templateEngine;
		this.wmds = wmds;
		// The template is registered under the same name that merge uses below; failing to read
		// the resource throws IOException out of the constructor.
		templateEngine.registerTemplate(CONTI_REGENSBURG, IO.resourceAsString(ContiRegensbrugConvertorServiceImpl.class, "contiregensburg.vm"));
	}
	
	public byte[] convert(LotVO lot, WaferVO wafer, WafermapVO wafermap) {
		log.info("Converting wafermap to conti regensburg format");
		Validate.notNull(lot, "The lot can't be null.");
		Validate.notNull(wafer, "The wafermap can't be null.");
		Validate.notNull(wafermap, "The wafermap can't be null.");
		Validate.notNull(wafermap.getTh01(), "The th01 wafermap can't be null.");
		// The filename must be present, but it is not put into the template context.
		String filename = (String) wafer.getProperties().get("filename");
		Validate.notNull(filename, "The filename can't be null for continental wafers.");
		String waferid = (String) wafer.getProperties().get("waferid");
		Validate.notNull(waferid, "The waferid can't be null for continental wafers.");
		Collection<Die> refdies = extractRefdies(lot);
		byte[] buff = wmds.get(wafermap.getTh01());
		ThWafermap th01 = ThWafermap.create(buff);
		
		ImmutableMap<String, Object> context = ImmutableMap.<String, Object>of(
			"wafermap", th01, 
			"waferid", waferid,
			"wafermaputils", new WafermapUtils(),
			"refdies", refdies
		);
		
		if (log.isDebugEnabled()) {
			log.debug("Merging with context " + context);
		}
		
		String converted = templateEngine.merge(CONTI_REGENSBURG, context);
		// getBytes() encodes with the platform default charset.
		return converted.getBytes();
	}

	// Builds the reference dies from lot config entries of the form refdie.<n>.x / refdie.<n>.y
	private static Collection<Die> extractRefdies(LotVO lot) {
		// Entries are keyed by die index so the x and y keys of one die join whatever the key
		// order; e.g. refdie.2.x=10 makes Die(10, null) and refdie.2.y=5 then sets y, giving one
		// die (10, 5).
		Map<Integer, Die> refdies = new HashMap<Integer, Die>();
		for (String key : lot.getConfig().keySet()) {
			Matcher m = REFDIE_PATTERN.matcher(key);
			if (m.matches()) {
				Integer i = Integer.parseInt(m.group(1));
				// The config value must be a String holding an int, or the cast or parse throws.
				int v = Integer.parseInt((String) lot.getConfig().get(key));
				String dimension = m.group(2);
				
				if (refdies.containsKey(i)) {
					Die d = refdies.get(i);
					if (dimension.equals("x")) {
						refdies.put(i, d.setX(v));
					} else if (dimension.equals("y")) {
						refdies.put(i, d.setY(v));
					}
				} else {
					if (dimension.equals("x")) {
						refdies.put(i, new Die(v, null));
					} else {
						refdies.put(i, new Die(null, v));
					}
				}
			}
		}
		// The result follows HashMap order, not index order, and a die given only one axis keeps
		// null for the other.
		return refdies.values();
	}
}
