/*
 * Callback reporting the end of an operation with one success boolean.
 */
package io.dispel.android.callback;

public interface FinishedCallbackIfc {
    public void finished(boolean success);
}
