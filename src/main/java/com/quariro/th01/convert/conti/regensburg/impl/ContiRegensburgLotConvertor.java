/*
 * Runs the conti-regensburg convertor over the wafermaps of a lot via LotUtils.eachWafermap,
 * storing each converted file in the data store.
 */
package com.quariro.th01.convert.conti.regensburg.impl;

import com.quariro.converter.lotconvertor.LotConvertor;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.dto.utils.LotUtils;
import com.quariro.th01.convert.service.ConvertorService;

public class ContiRegensburgLotConvertor implements LotConvertor {

	private final ConvertorService convertorService;
	private final WafermapDataStore wmds;

	public ContiRegensburgLotConvertor(ConvertorService convertorService, WafermapDataStore wmds) {
		this.convertorService = convertorService;
		this.wmds = wmds;
	}

	public LotVO convert(LotVO l) throws Exception {
		return LotUtils.eachWafermap(l, new LotUtils.WafermapFunction() {
		
			public WafermapVO apply(LotVO lot, WaferVO wafer, WafermapVO wafermap) throws Exception {
				byte[] converted = convertorService.convert(lot, wafer, wafermap);
				// The data store returns a key for the stored bytes, which addFormat then records
				// on the wafermap under the format name.
				String key = wmds.put(converted);
				return wafermap.addFormat("continental-regensburg", key);
			}
		});
	}
}
