/*
 * Reply of NodeApi.getServices, holding the list of available ServiceData.
 */
package io.dispel.android.hostcomm.response;

import java.util.List;

public class ServicesResponse {
    public List<ServiceData> services;

    public ServicesResponse() {}

    public ServicesResponse(final List<ServiceData> services) {
        this.services = services;
    }
}
