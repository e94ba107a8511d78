/*
 * One exit-point host from ExitPointsResponse, with id, ip and location strings, its ResourceData
 * list and an active flag.
 */
package io.dispel.android.hostcomm.response;

import java.util.List;

public class HostData {
    public String id;
    public String ip;
    public String location;
    public List<ResourceData> resources;
    public boolean active;

    public HostData() {}

    public HostData(
            final String id,
            final String ip,
            final String location,
            final List<ResourceData> resources) {
        this.id = id;
        this.ip = ip;
        this.location = location;
        this.resources = resources;
        // active is not a constructor argument, so this constructor always starts it as false.
        this.active = false;
    }
}
