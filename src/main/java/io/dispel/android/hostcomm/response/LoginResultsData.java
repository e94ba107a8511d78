/*
 * Pairs a backend_token string with the UserData user it belongs to.
 */
package io.dispel.android.hostcomm.response;

public class LoginResultsData {
    public String backend_token;
    public UserData user;

    public LoginResultsData() {}

    public LoginResultsData(String backend_token, UserData user) {
        this.backend_token = backend_token;
        this.user = user;
    }
}
