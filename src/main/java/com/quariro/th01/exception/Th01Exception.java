/*
 * Checked exception that carries either another exception as its cause or a message string; the
 * wafermap getters declare it.
 */
package com.quariro.th01.exception;

public class Th01Exception extends Exception {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")
    public Th01Exception( Exception exception )
    {
        super(exception);
    }

    @SuppressWarnings("unused")
    public Th01Exception( String message )
    {
        super(message);
    }
}
