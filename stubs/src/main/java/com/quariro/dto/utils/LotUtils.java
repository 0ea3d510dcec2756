package com.quariro.dto.utils;

import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the platform's lot helper: eachWafermap builds a new lot whose wafermaps are what
 * the function gives for each wafermap of the given lot.
 */
public final class LotUtils {

    private LotUtils() {
    }

    public interface WafermapFunction {
        WafermapVO apply(LotVO lot, WaferVO wafer, WafermapVO wafermap) throws Exception;
    }

    public static LotVO eachWafermap(LotVO lot, WafermapFunction function) throws Exception {
        Set<WaferVO> wafers = new LinkedHashSet<WaferVO>();
        for (WaferVO wafer : lot.getWafers()) {
            List<WafermapVO> wafermaps = new ArrayList<WafermapVO>();
            for (WafermapVO wafermap : wafer.getWafermaps()) {
                wafermaps.add(function.apply(lot, wafer, wafermap));
            }
            wafers.add(new WaferVO(wafer.getProperties(), wafermaps));
        }
        return new LotVO(lot.getItem(), lot.getConfig(), wafers);
    }
}
