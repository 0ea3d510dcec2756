/*
 * Supplies inert defaults for the extended-header accessors: every setter discards its argument,
 * the map getters return an empty map, isDummyXY returns false, and getComment and getBinInfo
 * return null. Th02WafermapAdapter overrides all ten of them.
 */
package com.quariro.th01.impl.adapter;

import com.quariro.th01.impl.BinRecord;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Base for adapters (Th01WafermapAdapter, Th02WafermapAdapter).
 */
public class AbstractWafermapAdapter {
    protected AbstractWafermapAdapter() {
    }

    public void setComment(String comment) {
    }

    public String getComment() {
        return null;
    }

    public boolean isDummyXY() {
        return false;
    }

    public void setDummyXY(boolean dummyXY) {
    }

    public Map<String, String> getEhi() {
        return Collections.emptyMap();
    }

    public void setEhi(Map<String, String> ehi) {
    }

    public Map<String, String> getUsi() {
        return Collections.emptyMap();
    }

    public void setUsi(Map<String, String> usi) {
    }

    /**
     * This returns null rather than an empty set, so callers of the Th01 adapter must null-check
     * bin info.
     */
    public Set<BinRecord> getBinInfo() {
        return null;
    }

    public void setBinInfo(Set<BinRecord> binRecord) {
    }
}
