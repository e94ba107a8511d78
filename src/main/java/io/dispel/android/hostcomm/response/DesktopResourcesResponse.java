/*
 * Reply of NodeApi.desktopResources, with success, message and failure strings plus an int status.
 * The no-argument constructor leaves every field at null or 0 for the JSON converter to fill.
 */
package io.dispel.android.hostcomm.response;

public class DesktopResourcesResponse {
    public String success;
    public String message;
    public String failure;
    public int status;

    public DesktopResourcesResponse() {}

    public DesktopResourcesResponse(
            final String success,
            final String message,
            final String failure,
            final int status) {
        this.success = success;
        this.message = message;
        this.failure = failure;
        this.status = status;
    }
}
