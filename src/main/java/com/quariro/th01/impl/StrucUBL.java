/*
 * Holds one row's y value with its left and right x values, compared, hashed and printed by all
 * three nullable fields.
 */
package com.quariro.th01.impl;

/**
 * Structure user bin line data representation.
 *
 */
public class StrucUBL {

    public final Integer y;
    public final Integer xLeft;
    public final Integer xRight;

    public StrucUBL(Integer y, Integer xLeft, Integer xRight) {
        this.y = y;
        this.xLeft = xLeft;
        this.xRight = xRight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of a subclass never equals a plain StrucUBL,
        // since this class is not final.
        if (o == null || getClass() != o.getClass()) return false;

        StrucUBL strucUBL = (StrucUBL) o;

        if (xLeft != null ? !xLeft.equals(strucUBL.xLeft) : strucUBL.xLeft != null) return false;
        if (y != null ? !y.equals(strucUBL.y) : strucUBL.y != null) return false;
        if (xRight != null ? !xRight.equals(strucUBL.xRight) : strucUBL.xRight != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Null fields add 0; for y=1, xLeft=2, xRight=3 the result is (1*31+2)*31+3 = 1026.
        int result = y != null ? y.hashCode() : 0;
        result = 31 * result + (xLeft != null ? xLeft.hashCode() : 0);
        result = 31 * result + (xRight != null ? xRight.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StrucUBL{" + "y=" + y + ", xLeft=" + xLeft + ", xRight=" + xRight + '}';
    }
}
