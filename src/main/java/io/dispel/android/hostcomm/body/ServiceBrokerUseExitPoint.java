package io.dispel.android.hostcomm.body;

/**
 * Asks the service broker to route the connection out through the exit point with this ip.
 */
public class ServiceBrokerUseExitPoint extends ServiceBrokerPayload {
    public String exitIp;

    public ServiceBrokerUseExitPoint(String exitIp) {
        super("Use Exit Point");
        this.exitIp = exitIp;
    }
}
