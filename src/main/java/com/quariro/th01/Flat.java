package com.quariro.th01;

/**
 * Wafer flat orientation enumerator.
 *
 */
public enum Flat {
    /** North oriented flat */
    North,
    
    /** East oriented flat */
    East,

    /** South oriented flat */
    South,
    
    /** West oriented flat */
    West;
}
