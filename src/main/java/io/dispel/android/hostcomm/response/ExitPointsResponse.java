/*
 * Broker reply to getVpnExitPoints, holding a list of HostData exit points, each with its
 * resources, plus an ErrorData error.
 */
package io.dispel.android.hostcomm.response;

import java.util.List;

public class ExitPointsResponse {
    public ErrorData error;
    public List<HostData> hosts;

    public ExitPointsResponse() {}

    public ExitPointsResponse(final ErrorData error, final List<HostData> hosts) {
        this.error = error;
        this.hosts = hosts;
    }
}
