/*
 * Hook that writes the configured pass codes into the stacked wafermap's pass categories.
 */
package com.quariro.th01.stack.impl;

import com.quariro.th01.ThWafermap;
import com.quariro.th01.stack.StackServiceHook;

import java.util.List;

public final class UpdateHeader implements StackServiceHook {
    private final List<Integer> passcodes;

    public UpdateHeader(List<Integer> passcodes) {
        this.passcodes = passcodes;
    }

    @Override
    public final void afterStack(ThWafermap wafermap) {
        try {
            // Any exception from the setter is rethrown unchecked and so escapes the stack
            // service's hook loop.
            wafermap.setPassCats(passcodes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
