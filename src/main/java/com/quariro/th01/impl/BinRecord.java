/*
 * Immutable value type for a bin record. Ordering looks only at the bin code, while equality and
 * hashing use all four fields, so two records for bin 1 with counts 2 and 3 compare as 0 yet are
 * not equal.
 */
package com.quariro.th01.impl;

/**
 * One record of the TH02 bin information block: bin code, number of dies, bin type and name.
 * Records are ordered by bin code and equal by value.
 */
public final class BinRecord implements Comparable<BinRecord> {

    public final int bincode;
    public final long count;
    public final BinType type;
    public final String name;

    public BinRecord(int bincode, long count, BinType type, String name) {
        this.bincode = bincode;
        this.count = count;
        this.type = type;
        this.name = name;
    }

    @Override
    public int compareTo(BinRecord o) {
        // Integer.compare gives the sign without the overflow a subtraction could hit for bin
        // codes far apart.
        return Integer.compare(bincode, o.bincode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BinRecord that = (BinRecord) o;

        if (bincode != that.bincode) return false;
        if (count != that.count) return false;
        if (type != that.type) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = bincode;
        // The long count is folded into an int by xoring its upper and lower 32 bits, the same way
        // Long.hashCode does it.
        result = 31 * result + (int) (count ^ (count >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BinRecord{" + "bincode=" + bincode + ", count=" + count + ", type=" + type + ", name='" + name + '\'' + '}';
    }
}
