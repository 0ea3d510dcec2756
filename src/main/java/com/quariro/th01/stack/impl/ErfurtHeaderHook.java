/*
 * Hook that overwrites the stacked wafermap's header with fixed product, measurement type and
 * program values, an empty reserve, and the current date.
 */
package com.quariro.th01.stack.impl;

import com.quariro.th01.ThWafermap;
import com.quariro.th01.stack.StackServiceHook;

import java.util.Date;

public class ErfurtHeaderHook implements StackServiceHook {

	@Override
	public void afterStack(ThWafermap th01WaferMap) {
		th01WaferMap.setProductId("AcmeWk");
		th01WaferMap.setMeasurementType("QOLE");
		th01WaferMap.setReserve("");
		th01WaferMap.setProgId("Contoso");
		th01WaferMap.setDate(new Date());
	}

}
