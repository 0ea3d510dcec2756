/*
 * Requires enough of the lot's configured reference dies to fall inside the wafermap before
 * conversion continues. The inherited convert passes the reference dies parsed from the lot
 * configuration and the pre-processed wafermap to validateRefdies. This override keeps the dies
 * that lie within the map's X and Y bounds and logs a warning for each one it rejects. It throws
 * if fewer than requiredRefdies remain, and otherwise hands the full collection to the base hook.
 */
package com.quariro.th01.convert.service;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.Die;
import com.quariro.template.TemplateEngine;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.exception.Th01Exception;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.perf4j.aop.Profiled;

/**
 * This class is an implementation of the <code>SimpleInternalConvertorService</code> class that requires a minimum
 * number of refdies inside the wafermap to be configured.
 */
public class SimpleRefdieConvertorService extends SimpleInternalConvertorService {
	private Logger log = Logger.getLogger(SimpleRefdieConvertorService.class);

	public SimpleRefdieConvertorService(WafermapDataStore wmds, final TemplateEngine templateEngine, final String format,
		final String template, Map<String, Object> contextParameters) {
		super(wmds, templateEngine, format, template, contextParameters);
	}

	public SimpleRefdieConvertorService(WafermapDataStore wmds, final TemplateEngine templateEngine, final String format,
		final String template) {
		super(wmds, templateEngine, format, template);
	}

	@Override
	@Profiled
	public void validateRefdies(final Collection<Die> refdies, final ThWafermap th01) {
		log.debug("Validating the reference dies.");
		Iterable<Die> v = Iterables.filter(refdies, new Predicate<Die>() {
			@Override
			public boolean apply(Die d) {
				try {
					boolean inside = true;
					// Min and max may come in either order, so each axis accepts values between
					// them in whichever direction the range runs; with minX 10 and maxX 0, x 5
					// passes.
					if (th01.getMinX() < th01.getMaxX()) {
						inside &= d.getX() >= th01.getMinX() && d.getX() <= th01.getMaxX();
					} else {
						inside &= d.getX() <= th01.getMinX() && d.getX() >= th01.getMaxX();
					}
					if (th01.getMinY() < th01.getMaxY()) {
						inside &= d.getY() >= th01.getMinY() && d.getY() <= th01.getMaxY();
					} else {
						inside &= d.getY() <= th01.getMinY() && d.getY() >= th01.getMaxY();
					}
					if (!inside) {
						log.warn(String.format("Reference die %s is not inside wafermap %s (x: %d %d, y: %d %d).", d,
							th01, th01.getMinX(), th01.getMaxX(), th01.getMinY(), th01.getMaxY()));
					}
					return inside;
				} catch (Th01Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		Set<Die> valid = ImmutableSet.copyOf(v);
		if (valid.size() < requiredRefdies()) {
			// The invalid count is the input size minus the kept set's size.
			throw new AssertionError(String.format("Required %d refdies,  but only %d valid were configured.  "
				+ "%d invalid referencedie(s) were filtered out.", requiredRefdies(), valid.size(), refdies.size()
				- valid.size()));
		}
		super.validateRefdies(refdies, th01);
	}

	/**
	 * The threshold used by validateRefdies; subclasses can override it to require more or fewer
	 * dies.
	 */
	public int requiredRefdies() {
		return 2;
	}
}
