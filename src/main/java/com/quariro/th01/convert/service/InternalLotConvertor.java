package com.quariro.th01.convert.service;

import com.quariro.converter.lotconvertor.LotConvertor;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.dto.utils.LotUtils;

import org.perf4j.aop.Profiled;

/**
 * This class represents the <code>LotConvertor</code> that's called when a user defined format needs to be produced.
 * Every wafermap of the lot is converted by the given <code>ConvertorService</code>, stored in the wafermap data store
 * and added to the wafermap under the configured format name.
 */
public class InternalLotConvertor implements LotConvertor {
	private final ConvertorService convertorService;
	private final WafermapDataStore wmds;
	private final String format;

	public InternalLotConvertor(ConvertorService convertorService, WafermapDataStore wmds, String format) {
		this.convertorService = convertorService;
		this.wmds = wmds;
		this.format = format;
	}

	@Profiled
	@Override
	public LotVO convert(LotVO l) throws Exception {
		// Builds a new lot in which every wafermap carries an extra format entry pointing at its
		// converted data.
		return LotUtils.eachWafermap(l, new LotUtils.WafermapFunction() {
			@Override
			public WafermapVO apply(LotVO lot, WaferVO wafer, WafermapVO wafermap) throws Exception {
				byte[] converted = convertorService.convert(lot, wafer, wafermap);
				// The data store assigns the key; only that key is recorded on the wafermap, not
				// the bytes themselves.
				String key = wmds.put(converted);
				// The result of addFormat is returned, not the original wafermap, so the new
				// format ends up in the new lot.
				return wafermap.addFormat(format, key);
			}
		});
	}
}
