/*
 * Reply of NodeApi.getVpn, with success and message strings, a VpnResponseResultsData results
 * object and a requestStatus string. The field is named requestStatus here, while
 * UseExitPointResponse uses request_status.
 */
package io.dispel.android.hostcomm.response;

public class GetVpnResponse {
    public String success;
    public String message;
    public VpnResponseResultsData results;
    public String requestStatus;

    public GetVpnResponse() {}

    public GetVpnResponse(
            final String success,
            final String message,
            final VpnResponseResultsData results,
            final String requestStatus) {
        this.success = success;
        this.message = message;
        this.results = results;
        this.requestStatus = requestStatus;
    }
}
