/*
 * Broker reply to useVpnExitPoint, holding a request_status string and the chosen exitIp. The
 * constructor's requestStatus argument fills request_status.
 */
package io.dispel.android.hostcomm.response;

public class UseExitPointResponse {
    public String request_status;
    public String exitIp;

    public UseExitPointResponse() {}

    public UseExitPointResponse(final String requestStatus, final String exitIp) {
        this.request_status = requestStatus;
        this.exitIp = exitIp;
    }
}
