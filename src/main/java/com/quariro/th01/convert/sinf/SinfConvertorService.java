/*
 * Contract for rendering a stored wafermap as SINF bytes and for reading a SINF stream back into
 * TH01 bytes.
 */
package com.quariro.th01.convert.sinf;

import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;

import java.io.InputStream;

public interface SinfConvertorService {

    byte[] convert(LotVO lot, WaferVO wafer, WafermapVO wafermap);

    byte[] toTh01(InputStream sinf) throws Exception;

}
