package com.quariro.th01;

import java.nio.ByteBuffer;

/**
 * Standard 06-byte-length ASCII wafermap 
 * 
 *
 */
public class TH01Die extends THDie {
    
    /**
     * Layout of one 6-byte die record: bin code at byte 0, status at byte 1, X as a short at bytes
     * 2-3, Y as a short at bytes 4-5.
     */
    public static final int XCOORD_OFFSET = 2;
    public static final int BINCODE_OFFSET = 0;
    public static final int STATUS_OFFSET = 1;
    public static final int YCOORD_OFFSET = 4;

    protected int index;
    protected ByteBuffer buffer;

    /**
     * These fields are filled only by the coordinate constructor and stay in memory until
     * writeDieToBuffer copies them into a stream buffer; until then the getters read them.
     */
    protected Short x;
    protected Short y;
    protected Byte bincode;
    protected DieStatus dieStatus;

    /**
     * Class constructor.
     *
     * @param index index of die in stream
     * @param buffer	reference to buffer containing whole stream of die
     */
    public TH01Die(int index, ByteBuffer buffer) {
        this.index = index;
        this.buffer = buffer;
    }

    public TH01Die(int x, int y, int binCode, DieStatus status) {
        // Coordinates are narrowed to short and the bin code to byte, so larger values wrap; 300
        // as a bin code becomes 44.
        this.x = (short) x;
        this.y = (short) y;
        this.bincode = (byte) binCode;
        this.dieStatus = status;
    }


    /**
     * Gets die test bin code.
     *
     * @return bincode value in <i>int</i> format
     */
    public int getBincode() {
        if (buffer == null) return bincode & 0xff;
        setOffsetInDie(BINCODE_OFFSET);
        // The byte is read unsigned, so a stored bin code of 200 reads back as 200.
        return buffer.get() & 0xff;
    }


    /**
     * Every getter reads from the buffer, or, for a die built by the coordinate constructor that
     * writeDieToBuffer has not given a buffer yet, from its fields.
     */
    public DieStatus getStatus() {
        if (buffer == null) return dieStatus;
        setOffsetInDie(STATUS_OFFSET);
        byte status = buffer.get();
        return DieStatus.statusFor(status);
    }

    /**
     * Gets X coordinate of die on wafer.
     *
     * @return value of X coordinate of die in <i>int</i> format
     */
    public int getXCoord() {
        if (buffer == null) return x;
        setOffsetInDie(XCOORD_OFFSET);
        return buffer.getShort();
    }

    /**
     * Gets Y coordinate of die on wafer.
     *
     * @return value of Y coordinate of die in <i>int</i> format
     */
    public int getYCoord() {
        if (buffer == null) return y;
        setOffsetInDie(YCOORD_OFFSET);
        return buffer.getShort();
    }

    public void setXCoord(int x) {
        setOffsetInDie(XCOORD_OFFSET);
        buffer.putShort((short) x);
    }

    public void setYCoord(int y) {
        setOffsetInDie(YCOORD_OFFSET);
        buffer.putShort((short) y);
    }

    public void setBincode(int bincode) {
        setOffsetInDie(BINCODE_OFFSET);
        buffer.put((byte) bincode);
    }

    @Override
    public void writeDieToBuffer(int idx, ByteBuffer mapStreamBuffer) {
        // The index and buffer must be set before the setters run, because each setter positions
        // itself from them.
        this.index = idx;
        this.buffer = mapStreamBuffer;

        setXCoord(x);
        setYCoord(y);
        setBincode(bincode);
        // A null dieStatus throws NullPointerException here, after the other three fields have
        // already been written.
        setStatus(dieStatus);
    }

    public void setStatus(DieStatus status) {
        setOffsetInDie(STATUS_OFFSET);
        buffer.put(status.getStatus());

    }

    /**
     * This reads through the getters, as equals and hashCode do.
     */
    @Override
    public String toString() {
        return String.format("(%d, %d) %s %s", getXCoord(),
                getYCoord(),
                getBincode(),
                getStatus());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compared through the getters, so dies backed by a buffer compare by their stored record.
        if (o == null || !(o instanceof  TH01Die)) return false;

        TH01Die th01Die = (TH01Die) o;

        if (getBincode() != th01Die.getBincode()) return false;
        if (getStatus() != th01Die.getStatus()) return false;
        if (getXCoord() != th01Die.getXCoord()) return false;
        if (getYCoord() != th01Die.getYCoord()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = getXCoord();
        result = 31 * result + getYCoord();
        result = 31 * result + getBincode();
        result = 31 * result + (getStatus() != null ? getStatus().hashCode() : 0);
        return result;
    }

    /**
     * Sets offset of reading/writing in ByteBuffer. It depends of Die index.
     * Offset can be one of BINCODE_OFFSET, STATUS_OFFSET, XCOORD_OFFSET, YCOORD_OFFSET.
     *
     * @param offset 	byte offset of read/write operation
     */
    protected void setOffsetInDie(int offset) {
        // Moves the buffer position shared by every die in the stream, so dies using one buffer
        // are not safe for concurrent use. For index 3 and the X offset, the position is 288 + 18
        // + 2 = 308.
        buffer.position(ThWafermap.HEADER_LENGTH + index * ThWafermap.DIE_LENGTH + offset);
    }

}
