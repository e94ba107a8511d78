/*
 * Callback taking one boolean that tells whether startup succeeded.
 */
package io.dispel.android.callback;

public interface AppGatewayStartupCallbackIfc {
    public void startupComplete(boolean success);
}
