/*
 * Nested results of a stop request: a success flag, a message, and results, which is held as a
 * plain string.
 */
package io.dispel.android.hostcomm.response;

public class StopServiceResultsData {
    public boolean success;
    public String message;
    public String results;

    public StopServiceResultsData() {}

    public StopServiceResultsData(
            final boolean success,
            final String message,
            final String results) {
        this.success = success;
        this.message = message;
        this.results = results;
    }
}
