package com.quariro.th01.impl.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Util to manage double like strucN. A strucN represent a float / double as an integer and an exponent.
 */
public final class DoubleUtil {

    private DoubleUtil() {

    }

    /**
     * Get the mantissa part of a double or float seen as a strucN.
     *
     * @param v - The double to parse.
     * @return The mantissa of the given double.
     */
    public static long mantissa(double v) {

        // valueOf uses the shortest decimal text of the double, so 0.1 gives 0.1 rather than its
        // binary expansion.
        BigDecimal bd = BigDecimal.valueOf(v);
        MathContext mc = new MathContext(9);
        bd = bd.round(mc);
        // Mantissa and exponent must be computed the same way, so that mantissa * 10^exponent
        // rebuilds the value, e.g. 12.50 gives 125 and -1.
        bd = bd.stripTrailingZeros();
        return bd.unscaledValue().longValue();

    }

    /**
     * Get the exponent of any double or float.
     *
     * @param v - The double to parse.
     * @return The exponent of the given double.
     */
    public static int exponent(double v) {

        // Zero is special-cased because stripping trailing zeros from zero could leave a nonzero
        // scale.
        if (v == 0.0) {
            return 0;
        }

        BigDecimal bd = BigDecimal.valueOf(v);
        MathContext mc = new MathContext(9);
        bd = bd.round(mc); // Round to 9 significant digits.
        bd = bd.stripTrailingZeros();
        return -bd.scale();

    }

}
