package com.quariro.th01.stack;

import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;

/**
 * This implementation of the {@link StackStrategy interface} takes the tested
 * die.
 * 
 * When the template die has bincode 15, the template die is taken instead.
 * Dies without a template die, or with template bincode 0, are left out.
 * 
 */
public class OptopacStackStrategy implements StackStrategy {
	@Override
	public ThWafermap stack(ThWafermap partner, ThWafermap second)
			throws Exception {
		return partner;
	}

	@Override
	public THDie stack(THDie quariro, THDie template) {
		// The tested die is required; a die that is only in the template makes the whole stacking
		// fail.
		if (quariro == null) {
			throw new AssertionError(
					"Can't stack a die when the tested die isn't defined.");
		}

		// Returning null drops the die from the stacked map.
		if (template == null || template.getBincode() == 0) {
			return null;
		}

		// Bincode 15 is checked after bincode 0, so the template die replaces the tested die only
		// here.
		if (template.getBincode() == 15) {
			return template;
		}

		return quariro;
	}
}
