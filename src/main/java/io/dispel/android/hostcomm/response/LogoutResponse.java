/*
 * Reply of NodeApi.logoutUser, holding a success string and an int status code.
 */
package io.dispel.android.hostcomm.response;

public class LogoutResponse {
    public String success;
    public int status;

    public LogoutResponse() {}

    public LogoutResponse(String success, int status) {
        this.success = success;
        this.status = status;
    }
}
