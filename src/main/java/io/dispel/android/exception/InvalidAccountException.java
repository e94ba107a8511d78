package io.dispel.android.exception;

/**
 * Exception for invalid Dispel account.
 */
public class InvalidAccountException extends DispelException{

    /**
     * Creates a default invalid account exception.
     */
    public InvalidAccountException(){}

    /**
     * Creates invalid account exception with a message.
     * @param msg exception message.
     */
    public InvalidAccountException(String msg){
        // Passes the message up to DispelException; the no-argument form leaves the message null.
        super(msg);
    }
}
