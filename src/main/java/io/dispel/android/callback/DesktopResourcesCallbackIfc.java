/*
 * Receives a DesktopResourcesResponse, or the Exception raised when the desktop resources request
 * failed.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.DesktopResourcesResponse;

public interface DesktopResourcesCallbackIfc {
    public void complete(DesktopResourcesResponse response, Exception error);
}
