/*
 * Request body holding a single action string, which the no-argument constructor leaves null.
 */
package io.dispel.android.hostcomm.body;

public class ServiceBrokerPayload {
    public String action;

    public ServiceBrokerPayload() { }

    public ServiceBrokerPayload(String action) {
        this.action = action;
    }
}
