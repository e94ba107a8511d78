/*
 * Reply of NodeApi.getSubscription, holding one SubscriptionData plan looked up by id.
 */
package io.dispel.android.hostcomm.response;

public class SubscriptionResponse {
    public SubscriptionData subscription;

    public SubscriptionResponse() {}

    public SubscriptionResponse(final SubscriptionData subscription) {
        this.subscription = subscription;
    }
}
