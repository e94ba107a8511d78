/*
 * Receives a UserResponse for the requested user, or the Exception that ended the request.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.UserResponse;

public interface UserCallbackIfc {
    public void complete(UserResponse response, Exception error);
}
