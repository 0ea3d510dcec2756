/*
 * Helpers for the carsem template: they count a wafermap's dies and keep only the reference dies
 * whose coordinates fall inside the map's X and Y bounds. The tested count is the total minus
 * those in-bounds reference dies.
 */
package com.quariro.th01.convert.carsem.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.quariro.dto.Die;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.exception.Th01Exception;

import java.util.Collection;

public class CarsemUtils {
	
	public int totalNumberOfDies(ThWafermap th01WaferMap) {
		return th01WaferMap.getDies().size();
	}
	
	public Collection<Die> filterWithinWafermap(final ThWafermap th01, Collection<Die> refdies) {
		return ImmutableSet.copyOf(Iterables.filter(refdies, new Predicate<Die>() {
			@Override
			public boolean apply(Die d) {
				// Bounds are inclusive, and a reversed axis is handled: with minX 10 and maxX 0, x
				// from 0 to 10 is accepted.
				boolean inside = true;
				try {
					// the wafermap axes may run in either direction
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
					return inside;
				} catch (Th01Exception e) {
					// A Predicate cannot throw checked exceptions, so a failing bound getter is
					// rethrown unchecked.
					throw new RuntimeException(e);
				}
			}
		}));
	}
	
	public int testedNumberOfDies(ThWafermap th01WaferMap, Collection<Die> refdies) {
		// For example, 100 dies and 3 reference dies, 2 of them in bounds, gives 98.
		return totalNumberOfDies(th01WaferMap) - filterWithinWafermap(th01WaferMap, refdies).size();
	}
}
