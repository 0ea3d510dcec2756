/*
 * Optical stacking with the two die roles swapped, dropping any die that has no template
 * counterpart.
 */
package com.quariro.th01.stack.impl;

import com.quariro.th01.THDie;
import com.quariro.th01.stack.OpticalStackStrategy;

public class LeisterStackStrategy extends OpticalStackStrategy {
	public LeisterStackStrategy(byte opticalFailCode) {
		super(opticalFailCode);
	}

	@Override
	public THDie stack(THDie quariro, THDie template) {
		if (template == null) return null;

		// The arguments are reversed, so the template die gets the optical logic's handling of the
		// tested die.
		return super.stack(template, quariro);
	}
}
