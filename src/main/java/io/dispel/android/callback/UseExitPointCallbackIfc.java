/*
 * Receives a UseExitPointResponse after an exit point is chosen, or the Exception that failed the
 * request.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.UseExitPointResponse;

public interface UseExitPointCallbackIfc {
    public void complete(UseExitPointResponse response, Exception error);
}
