package com.quariro.th01;

/**
 * Data type enumerator
 *
 */
public enum DataType {

    /** Numerical data type */
    NUMERICAL,

    /** Logical data type */
    LOGICAL,

    /** Long integer data type */
    LONG_INT,

    /** String data type */
    STRING,

    /** Unknown data type */
    UNKNOWN;
}
