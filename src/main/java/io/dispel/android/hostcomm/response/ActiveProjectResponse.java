/*
 * Reply of NodeApi.activeProject, holding an ErrorData error, a success string, an int status and
 * a list of ProjectData results. The four-argument constructor takes success last, after status,
 * unlike the field order.
 */
package io.dispel.android.hostcomm.response;

import java.util.List;

public class ActiveProjectResponse {
    public ErrorData error;
    public String success;
    public List<ProjectData> results;
    public int status;

    public ActiveProjectResponse() {}

    public ActiveProjectResponse(
            final ErrorData error,
            final List<ProjectData> results,
            final int status,
            final String success) {
        this.error = error;
        this.success = success;
        this.results = results;
        this.status = status;
    }
}
