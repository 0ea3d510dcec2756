/*
 * Holds one six-byte die record, either as a view over a shared ByteBuffer located by its record
 * index or as loose values waiting to be written. Getters read the buffer when one is set and the
 * held fields otherwise, while setters always write to the buffer. Every access first moves the
 * buffer's position, so callers sharing the buffer must not rely on that position.
 */
package com.quariro.th01;

import java.nio.ByteBuffer;

public class TH01Die extends THDie {
	/**
	 * Byte offsets inside a record: bincode at 0, status at 1, x as a two-byte short at 2, y as a
	 * short at 4.
	 */
	public static final int XCOORD_OFFSET = 2;
	public static final int BINCODE_OFFSET = 0;
	public static final int STATUS_OFFSET = 1;
	public static final int YCOORD_OFFSET = 4;
	protected int index;
	protected ByteBuffer buffer;
	protected Short x;
	protected Short y;
	protected Byte bincode;
	protected DieStatus dieStatus;

	public TH01Die(int index, ByteBuffer buffer) {
		this.index = index;
		this.buffer = buffer;
	}

	/**
	 * Values are narrowed here, so a bincode of 200 is held as byte -56 and getBincode returns 200
	 * again.
	 */
	public TH01Die(int _x, int _y, int _bc, DieStatus _dieStatus) {
		this.x = (short) _x;
		this.y = (short) _y;
		this.bincode = (byte) _bc;
		this.dieStatus = _dieStatus;
	}

	@Override
	public int getBincode() {
		if (buffer == null) return bincode & 0xff;
		setOffsetInDie(BINCODE_OFFSET);
		// The byte is read unsigned, 0 to 255.
		return buffer.get() & 0xff;
	}

	@Override
	public DieStatus getStatus() {
		// A die built from coordinates reads its fields until it is written to a buffer.
		if (buffer == null) return dieStatus;
		setOffsetInDie(STATUS_OFFSET);
		byte status = buffer.get();
		return DieStatus.statusFor(status);
	}

	@Override
	public int getXCoord() {
		if (buffer == null) return x;
		setOffsetInDie(XCOORD_OFFSET);
		return buffer.getShort();
	}

	@Override
	public int getYCoord() {
		if (buffer == null) return y;
		setOffsetInDie(YCOORD_OFFSET);
		return buffer.getShort();
	}

	@Override
	public void setXCoord(int x) {
		setOffsetInDie(XCOORD_OFFSET);
		buffer.putShort((short) x);
	}

	@Override
	public void setYCoord(int y) {
		setOffsetInDie(YCOORD_OFFSET);
		buffer.putShort((short) y);
	}

	@Override
	public void setBincode(int bincode) {
		setOffsetInDie(BINCODE_OFFSET);
		buffer.put((byte) bincode);
	}

	/**
	 * Binds this die to the record index and buffer, then copies the held values in, so later
	 * getters read the buffer.
	 */
	@Override
	public void writeDieToBuffer(int position, ByteBuffer _buffer) {
		this.index = position;
		this.buffer = _buffer;
		setXCoord(this.x.shortValue());
		setYCoord(this.y.shortValue());
		setBincode(this.bincode.byteValue());
		setStatus(this.dieStatus);
	}

	@Override
	public void setStatus(DieStatus status) {
		setOffsetInDie(STATUS_OFFSET);
		buffer.put((byte) status.getStatus());
	}

	@Override
	public String toString() {
		return String.format("(%d, %d) %s %s", getXCoord(), getYCoord(), getBincode(), getStatus());
	}

	/**
	 * Status is not compared; hashCode uses the same three fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof THDie))
			return false;

		THDie other = (THDie) o;
		if (getXCoord() != other.getXCoord())
			return false;

		if (getYCoord() != other.getYCoord())
			return false;

		if (getBincode() != other.getBincode())
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return (getXCoord() * 31 + getYCoord()) * 31 + getBincode();
	}

	protected void setOffsetInDie(int offset) {
		// die records start at byte 288, each record is 6 bytes long
		int position = 288 + index * 6 + offset;
		// For index 2 and XCOORD_OFFSET, the position is 288 + 12 + 2 = 302.
		buffer.position(position);
	}
}
