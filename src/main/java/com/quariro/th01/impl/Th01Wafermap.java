package com.quariro.th01.impl;

import com.quariro.th01.ThWafermap;
import com.quariro.th01.exception.Th01Exception;

/*
 * implements all the features of a TH01 wafermap. Mainly this implementation
 * extends the general <ThWafermap> with toString() and all-in constructor.
 */
public final class Th01Wafermap extends ThWafermap {

    public Th01Wafermap(byte[] map)
    {
        super(map);
        this.map = map;
    }

    @Override
    public String toString()
    {
        try {
            return String.format("TH01 Wafermap for %s-%d",this.getLotId(),
                    this.getWaferId());
        } catch (Th01Exception e) {
            // The lot and wafer getters throw a checked Th01Exception, which toString cannot
            // declare.
            throw new AssertionError(e);
        }
    }
}
