/*
 * Unchecked exception raised when turning a wafermap fails, naming that wafermap in its message
 * and keeping the cause.
 */
package com.quariro.th01.rotate.impl;

import com.quariro.th01.ThWafermap;

public class RotationException extends RuntimeException {

    public RotationException(ThWafermap wafermap, Throwable e) {
        super(String.format("Exception occured while trying to rotate wafermap %s", wafermap), e);
    }

}
