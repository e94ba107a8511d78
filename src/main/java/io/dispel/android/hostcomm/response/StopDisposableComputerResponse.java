/*
 * Reply of NodeApi.stopDisposableComputer, holding a top-level success flag plus a
 * StopServiceResultsData that carries its own success, message and results.
 */
package io.dispel.android.hostcomm.response;

public class StopDisposableComputerResponse {
    public boolean success;
    public StopServiceResultsData results;

    public StopDisposableComputerResponse() {}

    public StopDisposableComputerResponse(
            final boolean success,
            final StopServiceResultsData results) {
        this.success = success;
        this.results = results;
    }
}
