package com.quariro.th01.stack;

import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;

/**
 * Combines two dies into one single die.
 */
public interface StackStrategy {
	/**
	 * Merges headers; the returned map receives the stacked dies.
	 */
	ThWafermap stack(ThWafermap partner, ThWafermap template) throws Exception;

	/**
	 * Either argument may be null, but never both; returning null drops the die.
	 */
	THDie stack(THDie partner, THDie template);
}
