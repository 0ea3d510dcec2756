package com.quariro.th01;

/**
 * Enumeration of the possible statuses for a Die defined with a byte value
 */
public enum DieStatus {
	TESTED(1),          /* Die tested and has an attributed bincode */
	UNTESTED(2),        /* Die not tested */
	SKIPPED(4),         /* Die skipped */
	INK_ONLY(8),        /* Die ink only */
	INVALID(16),        /* Die incorrectly decoded */
	MANUALLY_CHANGED(32),
	RETESTED(64);       /* When a die should be retested */

	/**
	 * Values are single bits 1 to 64, so each fits a signed byte without going negative.
	 */
	private byte status;

	DieStatus(int _status) {
		this.status = (byte) _status;
	}

	public byte getStatus() {
		return status;
	}

	/**
	 * Unknown bytes, including combined flags such as 3, map to UNTESTED rather than failing, so a
	 * corrupt status reads as an untested die.
	 */
	public static DieStatus statusFor(byte status) {
		switch (status) {
			case 1:
				return TESTED;
			case 2:
				return UNTESTED;
			case 4:
				return SKIPPED;
			case 8:
				return INK_ONLY;
			case 16:
				return INVALID;
			case 32:
				return MANUALLY_CHANGED;
			case 64:
				return RETESTED;
			default:
				return UNTESTED;
		}
	}
}
