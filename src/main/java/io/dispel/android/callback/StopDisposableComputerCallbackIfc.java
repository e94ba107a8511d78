/*
 * Receives a StopDisposableComputerResponse with its nested results, or the Exception that ended
 * the request.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.StopDisposableComputerResponse;

public interface StopDisposableComputerCallbackIfc {
    public void complete(StopDisposableComputerResponse response, Exception error);
}
