/*
 * Receives the StartDisposableComputerResponse holding the provisioned ProjectData, or the
 * Exception that ended the request.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.StartDisposableComputerResponse;

public interface StartDisposableComputerCallbackIfc {
    public void complete(StartDisposableComputerResponse response, Exception error);
}
