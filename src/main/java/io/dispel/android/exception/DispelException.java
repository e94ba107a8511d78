package io.dispel.android.exception;

/**
 * Generic Dispel exception.
 */
public class DispelException extends Exception {

    /**
     * Creates a default dispel exception.
     */
    public DispelException(){}

    /**
     * Creates an exception with a message.
     * @param msg exception message.
     */
    public DispelException(String msg){
        // Base type, so callers can catch every Dispel-specific failure in one handler.
        super(msg);
    }
}
