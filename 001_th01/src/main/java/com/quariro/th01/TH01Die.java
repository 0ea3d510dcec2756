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
     * writeDieToBuffer copies them into a stream buffer.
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
        // Coordinates are narrowed to short and the bin code to byte, so larger values wrap; 200
        // as a bin code becomes -56.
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
        setOffsetInDie(BINCODE_OFFSET);
        // The byte is sign-extended, so a stored bin code of 200 reads back as -56.
        return new Byte(buffer.get());
    }


    /**
     * Every getter reads from the buffer, so a die built by the coordinate constructor throws
     * NullPointerException until writeDieToBuffer has given it a buffer.
     */
    public DieStatus getStatus() {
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
        setOffsetInDie(XCOORD_OFFSET);
        return buffer.getShort();
    }

    /**
     * Gets Y coordinate of die on wafer.
     *
     * @return value of Y coordinate of die in <i>int</i> format
     */
    public int getYCoord() {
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
     * This reads from the buffer, while equals and hashCode use only the in-memory fields.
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
        // Dies backed only by a buffer have all fields null, so any two of them compare equal.
        if (o == null || !(o instanceof  TH01Die)) return false;

        TH01Die th01Die = (TH01Die) o;

        if (bincode != null ? !bincode.equals(th01Die.bincode) : th01Die.bincode != null) return false;
        if (dieStatus != th01Die.dieStatus) return false;
        if (x != null ? !x.equals(th01Die.x) : th01Die.x != null) return false;
        if (y != null ? !y.equals(th01Die.y) : th01Die.y != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = x != null ? x.hashCode() : 0;
        result = 31 * result + (y != null ? y.hashCode() : 0);
        result = 31 * result + (bincode != null ? bincode.hashCode() : 0);
        result = 31 * result + (dieStatus != null ? dieStatus.hashCode() : 0);
        return result;
    }

    /**
     * Sets offset of reading/writing in ByteBuffer. It depends of Die index.
     * Offset can be one of BINCODE_OFFSET, STATUS_OFFSET, XCOORD_OFFSET, YCOORD_OFFSET.
     *
     * @param offset 	byte offset of read/write operation
     */
    protected void setOffsetInDie(int offset) {
        // 288-byte header, then 6 bytes per die
        final int pos = 288 + index * 6 + offset;
        // Moves the buffer position shared by every die in the stream, so dies using one buffer
        // are not safe for concurrent use. For index 3 and the X offset, the position is 288 + 18
        // + 2 = 308.
        buffer.position(pos);
    }

}
