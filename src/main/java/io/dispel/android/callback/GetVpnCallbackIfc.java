/*
 * Receives the GetVpnResponse from a VPN provisioning request, or its Exception.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.GetVpnResponse;

public interface GetVpnCallbackIfc {
    public void complete(GetVpnResponse response, Exception error);
}
