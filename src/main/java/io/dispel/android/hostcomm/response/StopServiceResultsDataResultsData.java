/*
 * A further nested results shape, holding a list of job strings and the ClientData of a client.
 */
package io.dispel.android.hostcomm.response;

import java.util.ArrayList;

public class StopServiceResultsDataResultsData {
    public ArrayList<String> jobs;
    public ClientData client;

    public StopServiceResultsDataResultsData() {}

    public StopServiceResultsDataResultsData(
            final ArrayList<String> jobs,
            final ClientData client) {
        this.jobs = jobs;
        this.client = client;
    }
}
