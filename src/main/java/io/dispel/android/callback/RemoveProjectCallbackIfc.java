/*
 * Receives a RemoveProjectResponse from a removal request, or the Exception that failed it.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.RemoveProjectResponse;

public interface RemoveProjectCallbackIfc {
    public void complete(RemoveProjectResponse response, Exception error);
}
