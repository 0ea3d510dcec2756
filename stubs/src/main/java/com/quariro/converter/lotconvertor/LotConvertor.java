package com.quariro.converter.lotconvertor;

import com.quariro.dto.LotVO;

/**
 * Stand-in for the platform's lot convertor interface: adds a format to the wafermaps of a lot.
 */
public interface LotConvertor {
    LotVO convert(LotVO lot) throws Exception;
}
