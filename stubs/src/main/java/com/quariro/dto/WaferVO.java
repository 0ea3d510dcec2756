package com.quariro.dto;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's wafer value object: the wafer's properties (such as waferid,
 * filename, stack-wafermap) and its wafermaps.
 */
public final class WaferVO {
    private final Map<String, Object> properties;
    private final List<WafermapVO> wafermaps;

    public WaferVO(Map<String, Object> properties, List<WafermapVO> wafermaps) {
        this.properties = Collections.unmodifiableMap(properties);
        this.wafermaps = Collections.unmodifiableList(wafermaps);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public List<WafermapVO> getWafermaps() {
        return wafermaps;
    }

    @Override
    public String toString() {
        return "WaferVO{properties=" + properties + ", wafermaps=" + wafermaps + '}';
    }
}
