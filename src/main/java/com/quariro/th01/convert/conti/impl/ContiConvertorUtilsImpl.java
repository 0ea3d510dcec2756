/*
 * Gives templates a passcode: "5" when the lot item contains "90808", otherwise "1".
 */
package com.quariro.th01.convert.conti.impl;

import com.quariro.dto.LotVO;

public class ContiConvertorUtilsImpl {

    public String passcode(LotVO lot) {

        if (lot.getItem().contains("90808")) {
            return "5";
        }
        return "1";
    }
}
