package com.quariro.th01.stack.impl;

import com.quariro.th01.DieStatus;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.stack.StackStrategy;

/**
 * This implementation of the {@link StackStrategy interface} checks first if
 * the die passed the Conti test. If it didn't, the die gets the Conti bincode.
 * Otherwise the die keeps its CP bincode.
 * 
 * A die without a Conti result gets bincode 0; a die with only a Conti result
 * gets bincode 0 and is marked ink only.
 * 
 */
public class ContiStackStrategy implements StackStrategy {
	@Override
	public ThWafermap stack(ThWafermap partner, ThWafermap second)
			throws Exception {
		return partner;
	}

	@Override
	public THDie stack(THDie quariro, THDie template) {
		if (quariro == null) {
			// A die only on the Conti map keeps its position but gets bincode 0 and is ink only.
			template.setBincode(0);
			template.setStatus(DieStatus.INK_ONLY);
			return template;
		}
		
		if (template == null) {
			quariro.setBincode(0);
			return quariro;
		}

		// A Conti failure wins over any CP result; its bincode replaces the CP bincode.
		if (template.getBincode() != 1) {
			quariro.setBincode(template.getBincode());
			return quariro;
		}
		
		// From here on the CP bincode is returned unchanged.
		if (quariro.getBincode() != 1) {
			return quariro;
		}
		
		return quariro;
	}
}
