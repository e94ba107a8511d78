/*
 * Receives a GetSubscriptionsResponse holding subscription plans, or the Exception that ended the
 * request.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.GetSubscriptionsResponse;

public interface GetSubscriptionsCallbackIfc {
    public void complete(GetSubscriptionsResponse response, Exception error);
}
