package com.quariro.dto;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's wafermap value object: the data store key of the TH map and the
 * keys of the formats made from it, by format name. setTh01 and addFormat give a changed copy.
 */
public final class WafermapVO {
    private final String th01;
    private final Map<String, String> formats;

    public WafermapVO(String th01) {
        this(th01, Collections.<String, String>emptyMap());
    }

    private WafermapVO(String th01, Map<String, String> formats) {
        this.th01 = th01;
        this.formats = Collections.unmodifiableMap(formats);
    }

    public String getTh01() {
        return th01;
    }

    public WafermapVO setTh01(String th01) {
        return new WafermapVO(th01, formats);
    }

    public Map<String, String> getFormats() {
        return formats;
    }

    public WafermapVO addFormat(String format, String key) {
        Map<String, String> added = new LinkedHashMap<String, String>(formats);
        added.put(format, key);
        return new WafermapVO(th01, added);
    }

    @Override
    public String toString() {
        return "WafermapVO{th01=" + th01 + ", formats=" + formats + '}';
    }
}
