/*
 * Reply of NodeApi.stopVpn, holding a success string, the affected ProjectData project, an
 * ErrorData error and a message string.
 */
package io.dispel.android.hostcomm.response;

public class RemoveProjectResponse {
    public String success;
    public ProjectData project;
    public ErrorData error;
    public String message;

    public RemoveProjectResponse() {}

    public RemoveProjectResponse(
            final String success,
            final ProjectData project,
            final ErrorData error,
            final String message) {
        this.success = success;
        this.error = error;
        this.project = project;
        this.message = message;
    }
}
