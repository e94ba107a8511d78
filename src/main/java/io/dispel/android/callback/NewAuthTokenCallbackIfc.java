/*
 * Receives a new auth token as a plain String, or an Exception.
 */
package io.dispel.android.callback;

public interface NewAuthTokenCallbackIfc {
    public void complete(String token, Exception error);
}
