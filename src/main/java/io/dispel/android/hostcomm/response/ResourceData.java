/*
 * One resource of a host in HostData, with id, hostId, name, port and externalIp all held as
 * strings, so port needs parsing before any numeric use.
 */
package io.dispel.android.hostcomm.response;

public class ResourceData {
    public String id;
    public String hostId;
    public String name;
    public String port;
    public String externalIp;

    public ResourceData() {}

    public ResourceData(
            final String id,
            final String hostId,
            final String name,
            final String port,
            final String externalIp) {
        this.id = id;
        this.hostId = hostId;
        this.name = name;
        this.port = port;
        this.externalIp = externalIp;
    }
}
