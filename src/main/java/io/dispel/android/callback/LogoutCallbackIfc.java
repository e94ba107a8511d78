/*
 * Receives the LogoutResponse, or the Exception that ended the logout request.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.LogoutResponse;

public interface LogoutCallbackIfc {
    public void complete(LogoutResponse response, Exception error);
}
