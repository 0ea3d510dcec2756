/*
 * A TH01Die whose records are located from a caller-supplied die offset and ThWafermap.DIE_LENGTH
 * instead of the fixed start and width used in TH01Die.
 */
package com.quariro.th01;

import java.nio.ByteBuffer;

public class TH02Die extends TH01Die {

	private final int dieOffset;

	public TH02Die(int dieOffset, int index, ByteBuffer buffer) {
		super(index, buffer);
		this.dieOffset = dieOffset;
	}

	@Override
	protected void setOffsetInDie(int offset) {
		buffer.position(dieOffset + index * ThWafermap.DIE_LENGTH + offset);
	}
}
