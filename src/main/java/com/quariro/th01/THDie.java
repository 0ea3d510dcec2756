/*
 * Abstract contract for one die record: get and set its coordinates, bincode and status, and copy
 * it into a byte buffer.
 */
package com.quariro.th01;

import java.nio.ByteBuffer;

public abstract class THDie {
    public THDie() {
    }

    public abstract int getBincode();

    public abstract DieStatus getStatus();

    public abstract int getXCoord();

    public abstract int getYCoord();

    public abstract void setXCoord(int x);

    public abstract void setYCoord(int y);

    public abstract void setBincode(int bincode);

    /**
     * In TH01Die, position is a record index rather than a byte offset.
     */
    public abstract void writeDieToBuffer(int position, ByteBuffer buffer);

    public abstract void setStatus(DieStatus status);
}
