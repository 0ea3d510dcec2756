package com.quariro.dto.processor;

import com.quariro.dto.LotVO;

/**
 * Stand-in for the platform's lot processor interface: a step of a lot route.
 */
public interface LotProcessor {
    LotVO process(LotVO lot) throws Exception;
}
