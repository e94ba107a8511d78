/*
 * Receives the LoginResponse of a login attempt, or the Exception that ended it.
 */
package io.dispel.android.callback;

import io.dispel.android.hostcomm.response.LoginResponse;

public interface LoginCallbackIfc {
    public void complete(LoginResponse response, Exception error);
}
