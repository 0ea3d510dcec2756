package com.quariro.th01.stack;

import com.quariro.th01.DieStatus;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;

/**
 * This implementation of the {@link StackStrategy interface} combines the tests
 * together.
 * 
 * If the die failed one of the two let it fail, else let the die pass.
 * 
 * There is also a FAIL code to distinguish between failed because of electrical
 * or optical configuration.
 * 
 */
public class OpticalStackStrategy implements StackStrategy {
	private final byte opticalFailCode;

	public OpticalStackStrategy(byte opticalFailCode) {
		this.opticalFailCode = opticalFailCode;
	}

	@Override
	public ThWafermap stack(ThWafermap partner, ThWafermap second)
			throws Exception {
		// Only the device id is copied from the second map; every other header field of the
		// partner is kept.
		partner.setDeviceId(second.getDeviceId());
		return partner;
	}

	@Override
	public THDie stack(THDie quariro, THDie template) {
		// A die that is only in the template keeps its position but gets bincode 0 and is marked
		// ink only.
		if (quariro == null) {
			template.setBincode(0);
			template.setStatus(DieStatus.INK_ONLY);
			return template;
		}

		if (template == null) {
			quariro.setBincode(0);
			return quariro;
		}

		// An electrical failure wins: its bincode is kept even when the optical test also failed.
		if (quariro.getBincode() != 1) {
			return quariro;
		}

		if (template.getBincode() != 1) {
			// Only dies with bincode 1 on both maps stay 1; a die that fails only optically gets
			// the optical fail code.
			quariro.setBincode(opticalFailCode);
			return quariro;
		} else {
			return quariro;
		}
	}
}
