package io.dispel.android.hostcomm.body;

/**
 * Asks the service broker for a resource list, e.g. resource "Exit Point" with action "Resource".
 */
public class ServiceBrokerResource extends ServiceBrokerPayload {
    public String resource;

    public ServiceBrokerResource(String resource, String action) {
        super(action);
        this.resource = resource;
    }
}
