/*
 * Merges a partner wafermap with a template wafermap die by die, matching dies by coordinate.
 * process runs the stack over every wafermap of a lot. The string stack loads both maps from the
 * data store, calls the object stack and stores the result under a new key. The object stack first
 * lets the strategy adjust the whole wafermap, then pairs dies by Coord and hands each pair to the
 * same strategy. It then replaces the partner's dies with the results and finally runs every
 * registered hook on the stacked map.
 */
package com.quariro.th01.stack;

import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.dto.utils.LotUtils;
import com.quariro.th01.TH01Die;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.stack.impl.Coord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Header;
import org.apache.log4j.Logger;
import org.perf4j.aop.Profiled;
import org.springframework.util.Assert;

/**
 * Combines two wafermaps and creates one composite wafermap.
 * 
 */
public class StackServiceImpl implements StackService {
	private static final Logger log = Logger.getLogger(StackServiceImpl.class);
	private final WafermapDataStore wmds;
	/**
	 * Used for both the wafermap-level and the die-level step of every stacking.
	 */
	private final StackStrategy defaultStackstrategy;
	/**
	 * addHook adds to this list, so a list passed to the three-argument constructor must accept
	 * add; the two-argument constructor supplies an ArrayList.
	 */
	private final List<StackServiceHook> hooks;

	public StackServiceImpl(WafermapDataStore wmds,
			StackStrategy defaultStackstrategy) {
		this(wmds, defaultStackstrategy, new ArrayList<StackServiceHook>());
	}

	public StackServiceImpl(WafermapDataStore wmds,
			StackStrategy defaultStackstrategy, List<StackServiceHook> hooks) {
		this.wmds = wmds;
		this.defaultStackstrategy = defaultStackstrategy;
		this.hooks = hooks;
	}

	@Override
	@Profiled
	public LotVO process(final @Header("template") String template, LotVO lot) throws Exception {
		log.info("Processing lot for stack service.");
		Assert.notNull(lot, "The lot can't be null!");
		// A null template header leaves the lot untouched; otherwise each wafermap's th01
		// reference is replaced by the key of its stacked copy.
		if (template == null) {
			if(log.isDebugEnabled()){
				log.debug("No template defined to stack with.  Returning the original lot for " + lot);
			}
			return lot;
		} else {
			return LotUtils.eachWafermap(lot, new LotUtils.WafermapFunction() {
				@Override
				public WafermapVO apply(LotVO lot, WaferVO wafer, WafermapVO wafermap) throws Exception {
					return wafermap.setTh01(stack(template, wafermap.getTh01()));
				}
			});
		}
	}

	@Override
	@Profiled
	public String stack(String template, String wafermap) {
		// Both arguments are data store keys; below, the wafermap bytes become the partner and the
		// template bytes the template, the reverse of the parameter order.
		byte[] t = wmds.get(template);
		byte[] w = wmds.get(wafermap);

		ThWafermap stacked = stack(ThWafermap.create(w), ThWafermap.create(t));

		// Returns the key under which the stacked bytes were stored, not either input key.
		return wmds.put(stacked.toBytes());
	}

	@Override
	@Profiled
	public final ThWafermap stack(ThWafermap partner, ThWafermap template) {
		if(log.isDebugEnabled()){
			log.debug(String.format("Stacking wafermap %s with template %s and stack strategy %s", partner, template, defaultStackstrategy));
		}

		try {
			// The strategy may return a different wafermap object, so partner is reassigned;
			// checked exceptions are rethrown unchecked.
			partner = defaultStackstrategy.stack(partner, template);
		} catch (Exception e) {
			log.error("Exception while stacking: " + e);
			throw new RuntimeException(e);
		}

		// Order matters: partner dies go in first as (die, null), then template dies fill the
		// second slot or add (null, die) for coordinates the partner lacks.
		Map<Coord, Tuple<? extends THDie, ? extends THDie>> map = transformWafermapToMap(partner);
		map = attachSecondWafermap(map, template);
		List<THDie> dies = stackDies(map, defaultStackstrategy);

		if(log.isDebugEnabled()){
			log.debug("Setting the stacked dies in the partner wafermap.");
		}
		// The partner is modified in place and also returned, so callers holding it see the
		// stacked dies.
		partner.setDies(dies);
		
		if(log.isDebugEnabled()){
			log.debug("Calling the hooks with the stacked wafermap.");
		}
		onAfterStacking(partner);

		return partner;
	}

	@Profiled
	public void addHook(StackServiceHook hook) {
		if(log.isDebugEnabled()){
			log.debug("Adding hook after stacking: " + hook);
		}
		hooks.add(hook);
	}

	private void onAfterStacking(ThWafermap wafermap){
		log.info("Calling hooks for the stacked wafermap.");
		for (StackServiceHook hook : hooks) {
			if(log.isDebugEnabled()){
				log.debug(String.format("Calling hook %s for wafermap %s", hook, wafermap));
			}
			// Null entries in the hook list are skipped rather than failing.
			if (hook != null) {
				hook.afterStack(wafermap);
			}
		}
	}

	private List<THDie> stackDies(
			Map<Coord, Tuple<? extends THDie, ? extends THDie>> map,
			StackStrategy stackstrategy) {
		if(log.isDebugEnabled()){
			log.debug("Stacking the dies with the stackstrategy " + stackstrategy);
		}
		List<THDie> stackedDies = new ArrayList<THDie>();
		// HashMap iteration order is unspecified, so the stacked dies need not follow the
		// partner's original die order.
		for (Tuple<? extends THDie, ? extends THDie> dieValues : map.values()) {
			try {
				THDie die = stackstrategy.stack(dieValues.first,
						dieValues.second);
				// A null from the strategy drops the die at that coordinate; kept results are
				// copied into new TH01Die objects carrying only x, y, bincode and status.
				if (die != null) {
					stackedDies.add(new TH01Die(die.getXCoord(), die
							.getYCoord(), die.getBincode(), die.getStatus()));
				}
			} catch (Exception e) {
				// Every map entry was built from a real die, so at least one side is non-null and
				// its coordinates name the failing position.
				THDie exceptionDie = dieValues.first == null ? dieValues.second
						: dieValues.first;
				throw new AssertionError(String.format(
						"Exception while stacking die at %d, %d: ",
						exceptionDie.getXCoord(), exceptionDie.getYCoord()), e);
			}
		}
		return stackedDies;
	}

	private static Map<Coord, Tuple<? extends THDie, ? extends THDie>> transformWafermapToMap(
			ThWafermap wafermap) {
		log.debug("Transforming the th01 wafermap to a collection of dies.");
		Map<Coord, Tuple<? extends THDie, ? extends THDie>> map = new HashMap<Coord, Tuple<? extends THDie, ? extends THDie>>();
		for (THDie die : wafermap.getDies()) {
			// If two partner dies yield equal Coord keys, the later one replaces the earlier.
			map.put(new Coord(die.getXCoord(), die.getYCoord()), new Tuple<THDie, THDie>(die, null));
		}
		return map;
	}

	private static Map<Coord, Tuple<? extends THDie, ? extends THDie>> attachSecondWafermap(
			Map<Coord, Tuple<? extends THDie, ? extends THDie>> map,
			ThWafermap wafermap) {
		log.debug("Adding the dies for the second map to the collection of dies.");
		for (THDie die : wafermap.getDies()) {
			Coord coord = new Coord(die.getXCoord(), die.getYCoord());

			// A later template die at an equal coordinate likewise replaces the earlier one in the
			// second slot while keeping the partner die.
			if (map.containsKey(coord)) {
				Tuple<? extends THDie, ? extends THDie> v = map.get(coord);
				Tuple<? extends THDie, ? extends THDie> newVal = new Tuple<THDie, THDie>(
						v.first, die);
				map.put(coord, newVal);
			} else {
				Tuple<THDie, THDie> newVal = new Tuple<THDie, THDie>(null, die);
				map.put(coord, newVal);
			}
		}

		return map;
	}

	/**
	 * Immutable pair of the partner die (first) and template die (second) at one coordinate;
	 * either side may be null.
	 */
	private static class Tuple<T, V> {
		// implemented like a C.struct
		public final T first;
		public final V second;

		public Tuple(T _first, V _second) {
			this.first = _first;
			this.second = _second;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			Tuple tuple = (Tuple) o;

			if (first != null ? !first.equals(tuple.first)
					: tuple.first != null) {
				return false;
			}
			if (second != null ? !second.equals(tuple.second)
					: tuple.second != null) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Null-safe hash: with first null and a second whose hash is 5, the result is 31 * 0 +
			// 5 = 5.
			int result = first != null ? first.hashCode() : 0;
			result = 31 * result + (second != null ? second.hashCode() : 0);
			return result;
		}
	}
}
