/*
 * Holds six nullable Integer grid values as a value object: the constructor stores them unchanged,
 * and equals, hashCode and toString each read all six, so two grids match only when every field
 * matches. A field that is null in both grids counts as equal.
 */
package com.quariro.th01.impl;

/**
 * Structure grid data representation
 *
 */
public final class StrucGrid {

    /**
     * Boxed Integer fields allow null, so the comparisons below go through equals rather than ==,
     * which would compare object identity for values outside Integer's small cached range.
     */
    public final Integer xMatrix;
    public final Integer yMatrix;
    public final Integer xSize;
    public final Integer ySize;
    public final Integer xOffset;
    public final Integer yOffset;

    public StrucGrid(Integer xMatrix, Integer yMatrix,
                     Integer xSize, Integer ySize,
                     Integer xOffset, Integer yOffset) {
        this.xMatrix = xMatrix;
        this.yMatrix = yMatrix;
        this.xSize = xSize;
        this.ySize = ySize;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StrucGrid strucGrid = (StrucGrid) o;

        // Each check treats null against null as equal but null against a value as unequal; the
        // field order here differs from hashCode, which is harmless because both cover all six
        // fields.
        if (xMatrix != null ? !xMatrix.equals(strucGrid.xMatrix) : strucGrid.xMatrix != null) return false;
        if (xOffset != null ? !xOffset.equals(strucGrid.xOffset) : strucGrid.xOffset != null) return false;
        if (xSize != null ? !xSize.equals(strucGrid.xSize) : strucGrid.xSize != null) return false;
        if (yMatrix != null ? !yMatrix.equals(strucGrid.yMatrix) : strucGrid.yMatrix != null) return false;
        if (yOffset != null ? !yOffset.equals(strucGrid.yOffset) : strucGrid.yOffset != null) return false;
        if (ySize != null ? !ySize.equals(strucGrid.ySize) : strucGrid.ySize != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null field adds 0, so a grid with all six fields null hashes to 0.
        int result = xMatrix != null ? xMatrix.hashCode() : 0;
        result = 31 * result + (yMatrix != null ? yMatrix.hashCode() : 0);
        result = 31 * result + (xSize != null ? xSize.hashCode() : 0);
        result = 31 * result + (ySize != null ? ySize.hashCode() : 0);
        result = 31 * result + (xOffset != null ? xOffset.hashCode() : 0);
        result = 31 * result + (yOffset != null ? yOffset.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StrucGrid{" +
                "xMatrix=" + xMatrix +
                ", yMatrix=" + yMatrix +
                ", xSize=" + xSize +
                ", ySize=" + ySize +
                ", xOffset=" + xOffset +
                ", yOffset=" + yOffset +
                '}';
    }
}
