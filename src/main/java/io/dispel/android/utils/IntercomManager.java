/*
 * Connects the app to the Intercom messaging SDK through a singleton: initialize sets up the SDK
 * with the app key and app id, registerThisUser identifies the logged-in user from the cached
 * LoginResponse, and the remaining methods reset the client or open the conversation list.
 * initialize must run before any method that calls Intercom.client().
 */
package io.dispel.android.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import io.dispel.android.DispelApplication;
import io.dispel.android.hostcomm.response.SubscriptionData;
import io.dispel.android.hostcomm.response.UserData;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.List;

/**
 *  @class IntercomManager Use to manage the interconnection with Intercom API
 */
public class IntercomManager
{
    public static final String IntercomApiKey = "YOUR_INTERCOM_API_KEY";
    public static final String IntercomAppId  = "YOUR_INTERCOM_APP_ID";

    private static IntercomManager theInstance = null;
    private Context context;
    private static String TAG = IntercomManager.class.getSimpleName();

    private List<SubscriptionData> subscriptions;

    public static IntercomManager getInstance()
    {
        if (theInstance == null)
        {
            theInstance = new IntercomManager();
        }
        return theInstance;
    }

    private IntercomManager()
    {
        context = DispelApplication.getInstance();
    }

    public void initialize(Application application)
    {
        Intercom.initialize(application, IntercomApiKey, IntercomAppId);
    }

    /**
     * Requires a saved LoginResponse in CredentialsManager; when none exists this throws
     * NullPointerException. The numeric id becomes a string by concatenation, so 42 becomes "42".
     */
    public void registerThisUser()
    {
        Log.d(TAG, "register user");
        UserData user = CredentialsManager.getInstance().savedLoginResponse.getCurrentUserObject();
        String   user_hash = user.intercom_android_hash;
        String   user_id = "" + user.id;
        String   user_email = user.email;

        // Secure mode is set with the server-supplied hash before registration, so Intercom can
        // check the user id that is then registered.
        Intercom.client().setSecureMode(user_hash, user_id);

        Intercom.client().registerIdentifiedUser(new Registration().withUserId(user_id));
    }

    public void resetClient()
    {
        // Clears the registered Intercom identity; call it on logout so the next user does not
        // inherit the previous one's conversations.
        Intercom.client().reset();
    }

    public void startSupport()
    {
        Intercom.client().displayConversationsList();
    }
}
