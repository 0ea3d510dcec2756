package com.quariro.template.util.wafermap;

import com.quariro.th01.DieStatus;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's template helper for wafermaps; it holds only what the convertors
 * and their templates use: the bin summaries of a map.
 */
public class WafermapUtils {

    /**
     * One summary per bin code of the dies that are neither inked nor skipped, then one for the
     * inked dies and one for the skipped dies, where there are such dies.
     */
    public List<CatSummary> catSummaries(ThWafermap wafermap) {
        Map<Integer, Integer> bins = new LinkedHashMap<Integer, Integer>();
        int inked = 0, skipped = 0;
        for (THDie die : wafermap.getDies()) {
            if (die.getStatus() == DieStatus.INK_ONLY) {
                inked++;
            } else if (die.getStatus() == DieStatus.SKIPPED) {
                skipped++;
            } else {
                Integer count = bins.get(die.getBincode());
                bins.put(die.getBincode(), count == null ? 1 : count + 1);
            }
        }
        List<CatSummary> summaries = new ArrayList<CatSummary>();
        for (Map.Entry<Integer, Integer> bin : bins.entrySet()) {
            summaries.add(new CatSummary(bin.getKey(), bin.getValue(), false, false));
        }
        if (inked > 0) {
            summaries.add(new CatSummary(-1, inked, true, false));
        }
        if (skipped > 0) {
            summaries.add(new CatSummary(-1, skipped, false, true));
        }
        return summaries;
    }

    public static final class CatSummary {
        private final int bincode;
        private final int count;
        private final boolean inked;
        private final boolean skipped;

        public CatSummary(int bincode, int count, boolean inked, boolean skipped) {
            this.bincode = bincode;
            this.count = count;
            this.inked = inked;
            this.skipped = skipped;
        }

        public int getBincode() {
            return bincode;
        }

        public int getCount() {
            return count;
        }

        public boolean isInked() {
            return inked;
        }

        public boolean isSkipped() {
            return skipped;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CatSummary that = (CatSummary) o;
            return bincode == that.bincode && count == that.count && inked == that.inked && skipped == that.skipped;
        }

        @Override
        public int hashCode() {
            return ((bincode * 31 + count) * 31 + (inked ? 1 : 0)) * 31 + (skipped ? 1 : 0);
        }
    }
}
