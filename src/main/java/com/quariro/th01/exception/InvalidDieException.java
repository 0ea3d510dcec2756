package com.quariro.th01.exception;

/*
 * all <block>Die classes may throw this exception in case of incompatibility
 * with it's THS format it wants it behind.
 */
public class InvalidDieException extends java.lang.Exception {

    /**
     * The message should say which format rule the die data breaks.
     */
    public InvalidDieException(final String detailMessage)
    {
        super(detailMessage);
    }
}
