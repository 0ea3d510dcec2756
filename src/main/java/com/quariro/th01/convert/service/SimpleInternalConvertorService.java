package com.quariro.th01.convert.service;

import com.google.common.collect.ImmutableMap;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.Die;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.template.TemplateEngine;
import com.quariro.template.util.wafermap.WafermapUtils;
import com.quariro.th01.ThWafermap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.perf4j.aop.Profiled;

/**
 * This convertor service can be used to quickly implement simple convertor services. The only requirement is that a
 * template engine needs to be given so that it can be used to convert the wafermap to the given format.
 *
 * The template given in the constructor is registered under the format name. A lot can use a custom template instead
 * by defining it in the lot configuration as the <code>CONVERTORTEMPLATE</code> parameter.
 */
public abstract class SimpleInternalConvertorService implements ConvertorService {
	private static final Logger log = Logger.getLogger(SimpleInternalConvertorService.class);
	/**
	 * Matches keys like "refdie.3.x"; the index may be empty, which parseInt rejects with a
	 * NumberFormatException.
	 */
	private static final Pattern REFDIE_PATTERN = Pattern.compile("refdie\\.(\\d*)\\.([xy])");

	public static final String CONVERTORTEMPLATE = "convertortemplate";
	protected final WafermapDataStore wmds;
	protected final TemplateEngine templateEngine;
	protected final String format;
	protected final Map<String, Object> contextParameters;
	protected final String template;
	private final boolean waferIdRequired;

	public SimpleInternalConvertorService(WafermapDataStore wmds, final TemplateEngine templateEngine, final String format,
		final String template, Map<String, Object> contextParameters, final boolean waferIdRequired) {
		super();
		Validate.notNull(wmds, "The wafermap data store can't be null.");
		Validate.notNull(templateEngine, "The template engine can't be null.");
		Validate.notNull(format, "The format name can't be null.");
		Validate.notNull(template, "The template can't be null.");
		Validate.notNull(contextParameters, "The context parameters can't be null.");
		this.wmds = wmds;
		this.templateEngine = templateEngine;
		this.format = format;
		this.template = template;
		this.contextParameters = contextParameters;
		this.waferIdRequired = waferIdRequired;
		// The template is registered under the format name, so two services sharing an engine and
		// a format name also share one template.
		templateEngine.registerTemplate(format, template);
	}

	public SimpleInternalConvertorService(WafermapDataStore wmds, final TemplateEngine templateEngine, final String format,
		final String template, Map<String, Object> contextParameters) {
		// By default a waferid property must be present on every wafer.
		this(wmds, templateEngine, format, template, contextParameters, true);
	}

	public SimpleInternalConvertorService(WafermapDataStore wmds, final TemplateEngine templateEngine, final String format,
		final String template) {
		this(wmds, templateEngine, format, template, Collections.<String, Object>emptyMap());
	}

	@Override
	@Profiled(tag = "simpleInternalConvertorService#convert")
	public final byte[] convert(final LotVO lot, final WaferVO wafer, final WafermapVO wafermap) {
		log.info(String.format("Converting wafermap to %s format", format));
		Validate.notNull(lot, "The lot can't be null.");
		Validate.notNull(wafer, "The wafermap can't be null.");
		Validate.notNull(wafermap, "The wafermap can't be null.");
		Validate.notNull(wafermap.getTh01(), "The th01 wafermap can't be null.");
		byte[] buff = wmds.get(wafermap.getTh01());
		Validate.notNull(buff, "The th01 wafermap can't be found in the wafermap data store.");
		// Only the "waferid" property is read; it must be a String or the cast fails.
		String waferid = (String) wafer.getProperties().get("waferid");
		if (waferIdRequired) {
			Validate.notNull(waferid, String.format("The waferid can't be null for %s wafers.", format));
		}
		ThWafermap th01 = preProcess(ThWafermap.create(buff));
		Collection<Die> refdies = extractRefdies(lot);
		validateRefdies(refdies, th01);
		// ImmutableMap.Builder rejects duplicate keys at build(), so contextParameters must not
		// use wafermap, wafermaputils, refdies, waferid, lotVO, waferVO or wafermapVO.
		ImmutableMap.Builder<String, Object> context = new ImmutableMap.Builder<String, Object>();
		context.putAll(contextParameters);
		context.put("wafermap", th01);
		context.put("wafermaputils", new WafermapUtils());
		context.put("refdies", refdies);
		// When the waferid is not required and absent, the key is left out entirely, since the
		// builder rejects null values.
		if (waferid != null) {
			context.put("waferid", waferid);
		}
		context.put("lotVO", lot);
		context.put("waferVO", wafer);
		context.put("wafermapVO", wafermap);
		if (log.isDebugEnabled()) {
			log.debug("Merging with context " + context);
		}

		// getBytes uses the platform default charset, so the output encoding depends on the JVM
		// settings.
		return evaluateTemplate(lot, context.build()).getBytes();
	}

	private String evaluateTemplate(LotVO lot, Map<String, Object> context) {
		// A CONVERTORTEMPLATE entry in the lot config is evaluated as template text and takes
		// precedence over the registered template.
		if (lot.getConfig().containsKey(CONVERTORTEMPLATE)) {
			return templateEngine.evaluate(context, (String) lot.getConfig().get(CONVERTORTEMPLATE));
		}
		return templateEngine.merge(format, context);
	}

	/**
	 * This method doesn't do anything by default. Subclasses can override it to pre-process the wafermap before it is
	 * converted.
	 *
	 * @param thWafermap
	 *            the functional wafermap read from the th01 format
	 * @return the updated functional wafermap
	 */
	public ThWafermap preProcess(ThWafermap thWafermap) {
		return thWafermap;
	}

	/**
	 * This method exists for subclasses to override.
	 *
	 * @param refdies
	 * @param th01
	 *            wafermap
	 */
	public void validateRefdies(Collection<Die> refdies, ThWafermap th01) {
		// do a noop
	}

	/**
	 * Groups the refdie.N.x and refdie.N.y config entries by index N into one Die each. For
	 * example, refdie.1.x=5 and refdie.1.y=7 give Die(5, 7). If only one axis is given for an
	 * index, the other coordinate stays null. The order of the result is not defined.
	 */
	private static Collection<Die> extractRefdies(LotVO lot) {
		Map<Integer, Die> refdies = new HashMap<Integer, Die>();

		for (String key : lot.getConfig().keySet()) {
			Matcher m = REFDIE_PATTERN.matcher(key);
			if (m.matches()) {
				Integer i = Integer.parseInt(m.group(1));
				// Config values must be String decimal integers, or the cast or parse fails.
				int v = Integer.parseInt((String) lot.getConfig().get(key));
				String dimension = m.group(2);
				if (refdies.containsKey(i)) {
					Die d = refdies.get(i);
					if (dimension.equals("x")) {
						// Die appears to return a new instance from setX/setY, so the returned
						// value is stored back under the same index.
						refdies.put(i, d.setX(v));
					} else if (dimension.equals("y")) {
						refdies.put(i, d.setY(v));
					}
				} else {
					// The pattern only allows x or y, so the else branch here always means y.
					if (dimension.equals("x")) {
						refdies.put(i, new Die(v, null));
					} else {
						refdies.put(i, new Die(null, v));
					}
				}
			}
		}

		return refdies.values();
	}
}
