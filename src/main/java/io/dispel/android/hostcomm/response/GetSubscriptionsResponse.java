/*
 * Reply of NodeApi.getSubscriptions, holding the list of SubscriptionData plans.
 */
package io.dispel.android.hostcomm.response;

import java.util.List;

public class GetSubscriptionsResponse {
    public List<SubscriptionData> subscriptions;

    public GetSubscriptionsResponse() {}

    public GetSubscriptionsResponse(final List<SubscriptionData> subscriptions) {
        this.subscriptions = subscriptions;
    }
}
