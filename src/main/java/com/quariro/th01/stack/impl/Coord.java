package com.quariro.th01.stack.impl;

/**
 * Position of a die on the wafer; key for matching the dies of two stacked wafermaps.
 */
public final class Coord {
    public final int x;
    public final int y;

    public Coord(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Coord coord = (Coord) o;

        return x == coord.x && y == coord.y;
    }

    @Override
    public int hashCode() {
        // Equal coords hash alike. Distinct ones may collide, e.g. (1, 0) and (0, 31) both give
        // 31, which only costs lookup speed.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "Coord{" + "x=" + x + ", y=" + y + '}';
    }
}
