package com.quariro.th01.convert.sinf.impl;

import com.quariro.th01.DieStatus;

/**
 * What a SINF bin code becomes in the TH01 map: the TH01 bin code and the die status.
 */
public class DieConvertorRule {

    private final int bincode;
    private final DieStatus status;

    /**
     * Instances are immutable, so one rule can be shared by every die decoded from its SINF code.
     */
    public DieConvertorRule(int bincode, DieStatus status) {
        this.bincode = bincode;
        this.status = status;
    }

    public int getBincode() {
        return bincode;
    }

    public DieStatus getStatus() {
        return status;
    }
}
