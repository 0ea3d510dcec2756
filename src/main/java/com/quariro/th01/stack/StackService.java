/*
 * Stacks a template wafermap onto every wafermap of a lot, onto one stored wafermap by key, or
 * onto a parsed wafermap.
 */
package com.quariro.th01.stack;

import com.quariro.dto.LotVO;
import com.quariro.th01.ThWafermap;

import org.apache.camel.Header;

public interface StackService {
	LotVO process(@Header("template") String template, LotVO input) throws Exception;

	String stack(String template, String wafermap);

	ThWafermap stack(ThWafermap partner, ThWafermap template);
}
