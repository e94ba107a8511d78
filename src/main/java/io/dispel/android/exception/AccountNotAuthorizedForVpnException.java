package io.dispel.android.exception;

/**
 * Exception thrown if user account is not authorized for VPN use.
 */
public class AccountNotAuthorizedForVpnException extends DispelException{

    /**
     * Default AccountNotAuthorizedForVpn exception message.
     */
    public AccountNotAuthorizedForVpnException(){
        // The default message covers both missing access and no available entry point, because
        // this one exception type is used for either case.
        super("You do not have access or the network does not " +
                "have an available point of entry");
    }

    /**
     * Creates an account not authorized for vpn exception.
     * @param msg exception message.
     */
    public AccountNotAuthorizedForVpnException(String msg){
        super(msg);
    }
}
