/*
 * Receives the active-service reply as an ActiveProjectResponse, or the Exception that ended the
 * request.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.ActiveProjectResponse;

public interface ActiveProjectCallbackIfc {
    public void complete(ActiveProjectResponse response, Exception error);
}
