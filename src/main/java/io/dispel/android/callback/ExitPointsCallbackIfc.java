/*
 * Receives the broker's ExitPointsResponse listing exit points, or the Exception that failed the
 * request.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.ExitPointsResponse;

public interface ExitPointsCallbackIfc {
    public void complete(ExitPointsResponse response, Exception error);
}
