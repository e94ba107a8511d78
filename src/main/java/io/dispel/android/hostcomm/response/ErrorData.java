/*
 * Wraps a single error message string and is nested as the error field of several responses.
 */
package io.dispel.android.hostcomm.response;

public class ErrorData {
    public String message;

    public ErrorData() {}

    public ErrorData(final String message) {
        this.message = message;
    }
}
