package com.quariro.dto;

/**
 * Stand-in for the platform's die position (used for reference dies); a coordinate may be null.
 * setX and setY give a new Die.
 */
public final class Die {
    private final Integer x;
    private final Integer y;

    public Die(Integer x, Integer y) {
        this.x = x;
        this.y = y;
    }

    public Integer getX() {
        return x;
    }

    public Integer getY() {
        return y;
    }

    public Die setX(int x) {
        return new Die(x, y);
    }

    public Die setY(int y) {
        return new Die(x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Die die = (Die) o;
        return (x != null ? x.equals(die.x) : die.x == null) && (y != null ? y.equals(die.y) : die.y == null);
    }

    @Override
    public int hashCode() {
        return 31 * (x != null ? x.hashCode() : 0) + (y != null ? y.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Die(" + x + ", " + y + ")";
    }
}
