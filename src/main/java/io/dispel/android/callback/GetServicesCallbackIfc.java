/*
 * Receives a ServicesResponse listing available services, or the Exception that ended the request.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.ServicesResponse;

public interface GetServicesCallbackIfc {
    public void complete(ServicesResponse response, Exception error);
}
