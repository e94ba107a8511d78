/*
 * Holds a client's id and ip, both as strings, and is used by StopServiceResultsDataResultsData.
 */
package io.dispel.android.hostcomm.response;

public class ClientData {
    public String id;
    public String ip;

    public ClientData() {}

    public ClientData(final String id, final String ip) {
        this.id = id;
        this.ip = ip;
    }
}
