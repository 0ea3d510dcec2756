package com.quariro.th01.convert.amkor.impl;

import com.google.common.collect.ImmutableSortedSet;
import com.quariro.template.util.wafermap.WafermapUtils;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.SortedSet;

/**
 * Utils for Amkor
 */
public class AmkorConvertorUtils {

    /**
     * Format date using java.text.SimpleDateFormat
     * @param format date format to be used
     * @param date date to format
     * @return formatted date
     */
    public String simpleDateFormat(String format, Date date) {
        // A new formatter per call, since SimpleDateFormat instances are not thread safe.
        return new SimpleDateFormat(format).format(date);
    }

    public SortedSet<WafermapUtils.CatSummary> sort(Iterable<WafermapUtils.CatSummary> s) {
        // Sorting with the comparator below puts ordinary bins first by bincode, then inked, then
        // skipped. Summaries the comparator rates as equal collapse into one.
        return ImmutableSortedSet.orderedBy(new CatSummaryComparator()).addAll(s).build();
    }


    public static class CatSummaryComparator implements Comparator<WafermapUtils.CatSummary> {
        public int compare(final WafermapUtils.CatSummary f, final WafermapUtils.CatSummary o) {
            // Two skipped or two inked summaries compare like ordinary ones, by bincode, then count.
            if (f.equals(o))
                return 0;

            if (f.isSkipped() && !o.isSkipped())
                return 1;

            if (o.isSkipped() && !f.isSkipped())
                return -1;

            if (f.isInked() && !o.isInked())
                return 1;

            if (o.isInked() && !f.isInked())
                return -1;

            // Subtraction can overflow for bincodes of opposite sign far apart.
            if (f.getBincode() != o.getBincode())
                return f.getBincode() - o.getBincode();
            return f.getCount() - o.getCount();
        }
    }
}
