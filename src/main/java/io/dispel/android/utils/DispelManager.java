/*
 * Loads catalog data from the host through NodeApiManager and applies it: getServices copies
 * service display names into SettingsManager, and getSubscriptions stores the subscription list in
 * this singleton so that getSubscription can look entries up by id later. Both requests are
 * asynchronous, so getSubscription returns null until a getSubscriptions call has completed with a
 * non-empty list.
 */
package io.dispel.android.utils;

import android.content.Context;
import android.util.Log;

import io.dispel.android.DispelApplication;
import io.dispel.android.callback.FinishedCallbackIfc;
import io.dispel.android.callback.GetServicesCallbackIfc;
import io.dispel.android.callback.GetSubscriptionsCallbackIfc;
import io.dispel.android.hostcomm.response.GetSubscriptionsResponse;
import io.dispel.android.hostcomm.response.ServiceData;
import io.dispel.android.hostcomm.response.ServicesResponse;
import io.dispel.android.hostcomm.response.SubscriptionData;

import java.util.List;

public class DispelManager
{
    private static DispelManager theInstance = null;
    private Context context;
    private static String TAG = DispelManager.class.getSimpleName();

    private List<SubscriptionData> subscriptions;

    public static DispelManager getInstance()
    {
        if (theInstance == null)
        {
            theInstance = new DispelManager();
        }
        return theInstance;
    }

    private DispelManager()
    {
        // The Context comes from the application singleton, so the DispelApplication instance must
        // exist before getInstance is first called.
        context = DispelApplication.getInstance();
    }

    public void getServices()
    {
        NodeApiManager.getInstance().getServices(new GetServicesCallbackIfc() {
            @Override
            public void complete(ServicesResponse response, Exception exception) {

                if(exception == null) {
                    // Only ids 1 and 2 have a meaning here: id 1 names the desktop service and id
                    // 2 the VPN service, and every other id is logged and skipped. If the list
                    // contains the same id twice, the later entry wins.
                    if (response.services.size() > 0)
                    {
                        for(ServiceData data : response.services)
                        {
                            Log.e(TAG, "Set service name:" + data.friendly_name);
                            if(data.id == 1) {
                                SettingsManager.getInstance().setDesktopServiceName(data.friendly_name);
                            }
                            else if(data.id == 2) {
                                SettingsManager.getInstance().setVpnServiceName(data.friendly_name);
                            }
                            // Else not defined, don't care about it...
                        }
                    }
                }
                else{
                    Log.e(TAG, "Couldn't get services name", exception);
                }
            }
        });
    }

    public void getSubscriptions(final FinishedCallbackIfc callback)
    {
        NodeApiManager.getInstance().getSubscriptions(new GetSubscriptionsCallbackIfc() {
            @Override
            public void complete(GetSubscriptionsResponse response, Exception exception) {

                if(exception == null) {

                    // An empty list keeps any list from an earlier call, yet the callback still
                    // reports true, because only an exception counts as failure.
                    if (response.subscriptions.size() > 0)
                    {
                        subscriptions = response.subscriptions;
                    }
                    callback.finished(true);
                }
                else {
                    Log.e(TAG, "Couldn't get subscriptions name", exception);
                    callback.finished(false);
                }
            }
        });
    }

    /**
     * Searches the list in order and returns the first entry whose id matches. It returns null
     * when nothing is loaded yet or when no entry matches.
     */
    public SubscriptionData getSubscription(int id)
    {
        SubscriptionData sub = null;
        if(subscriptions != null)
        {
            for(SubscriptionData iSub : subscriptions)
            {
                if(iSub.id == id)
                {
                    sub = iSub;
                    break;
                }
            }
        }
        return sub;
    }
}
