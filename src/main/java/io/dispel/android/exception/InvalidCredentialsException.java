package io.dispel.android.exception;

/**
 * Exception for invalid Dispel credentials.
 */
public class InvalidCredentialsException extends DispelException{

    /**
     * Creates a default invalid credentials exception.
     */
    public InvalidCredentialsException(){}

    /**
     * Creates invalid credentials exception with a message.
     * @param msg exception message.
     */
    public InvalidCredentialsException(String msg){
        // Passes the message up to DispelException; the no-argument constructor leaves the message
        // null instead.
        super(msg);
    }
}
