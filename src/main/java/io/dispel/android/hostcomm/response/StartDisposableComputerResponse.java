/*
 * Reply of NodeApi.startDisposableComputer, wrapping the provisioned ProjectData.
 */
package io.dispel.android.hostcomm.response;

public class StartDisposableComputerResponse {

    public ProjectData project;

    public StartDisposableComputerResponse() {}

    public StartDisposableComputerResponse(final ProjectData project) {
        this.project = project;
    }
}
