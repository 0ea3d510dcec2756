package com.quariro.th01.stack.impl;

import com.quariro.th01.DieStatus;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.stack.StackStrategy;

/**
 * MPD dual bincode implementation for stacking two wafermaps.
 * Dies missing from either wafermap get bincode 0 and are marked ink only.
 * When the template die isn't <code>TESTED</code>, its status is copied to
 * the stacked die.
 */
public class MpdDualBincodeStackStrategy implements StackStrategy {
    private static final byte bin0 = (byte) 0x00;
    private static final byte bin1 = (byte) 0x01;
    private static final byte bin2 = (byte) 0x02;

    @Override
    public ThWafermap stack(ThWafermap partner, ThWafermap second) throws Exception {
        return partner;
    }

    @Override
    public final THDie stack(THDie quariro, THDie template) {
        // A die on one map only gets bincode 0, ink only; the template die is returned when the
        // tested die is missing.
        if (quariro == null) {
            return failure(template);
        }
        if (template == null) {
            return failure(quariro);
        }
        int bincode = quariro.getBincode();
        // The status is copied before binning, so a non-TESTED template status is kept even when
        // the die fails.
        if (template.getStatus() != DieStatus.TESTED) {
            quariro.setStatus(template.getStatus());
        }

        // 1st layer of bincoding comes from the die's own bincode
        if (bincode != 1) {
            quariro.setBincode(bin0);
            return quariro;
        }
        // 2nd layer of bincoding comes from the template's bin 2
        // prevent binning of measurement failed devices
        if (bincode == 1 && template.getBincode() == bin2) {
            quariro.setBincode(bin2);
            return quariro;
        }
        return quariro;

    }

    /**
     * Changes the given die in place.
     */
    private static final THDie failure(THDie die) {
        die.setBincode((byte) 0x00);
        die.setStatus(DieStatus.INK_ONLY);
        return die;
    }
}
