package com.quariro.th01.impl.util;

/**
 * Pair of two values, e.g. a lower and an upper limit, or an offset and what was read there.
 */
public final class Tuple<A, B> {
    // implemented like a C.struct
    public final A first;
    public final B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Equal when both parts are equal, with null matching only null; hashCode counts null as 0 to
     * stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tuple<?, ?> tuple = (Tuple<?, ?>) o;

        if (first != null ? !first.equals(tuple.first) : tuple.first != null) return false;
        if (second != null ? !second.equals(tuple.second) : tuple.second != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // (null, null) hashes to 0.
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
