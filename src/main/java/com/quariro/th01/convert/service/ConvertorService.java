package com.quariro.th01.convert.service;

import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;

/**
 * This interface represents a wafermap convertor to a user defined format.
 */
public interface ConvertorService {
	/**
	 * Returns the converted wafermap as raw bytes, which callers store as-is in the wafermap data
	 * store.
	 */
	byte[] convert(LotVO lot, WaferVO wafer, WafermapVO wafermap) throws Exception;
}
