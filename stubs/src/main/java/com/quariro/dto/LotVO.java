package com.quariro.dto;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the lot-processing platform's lot value object (the platform is not part of this
 * project): the lot's item, its configuration and its wafers. It is immutable; setConfig gives a
 * changed copy.
 */
public final class LotVO {
    private final String item;
    private final Map<String, String> config;
    private final Set<WaferVO> wafers;

    public LotVO(String item, Map<String, String> config, Set<WaferVO> wafers) {
        this.item = item;
        this.config = Collections.unmodifiableMap(config);
        this.wafers = Collections.unmodifiableSet(new LinkedHashSet<WaferVO>(wafers));
    }

    public String getItem() {
        return item;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public LotVO setConfig(Map<String, String> config) {
        return new LotVO(item, config, wafers);
    }

    public Set<WaferVO> getWafers() {
        return wafers;
    }

    @Override
    public String toString() {
        return "LotVO{item=" + item + ", config=" + config + ", wafers=" + wafers + '}';
    }
}
