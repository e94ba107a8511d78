/*
 * Stand-in for the Intercom Android SDK (a sign-in and messaging service, not rebuilt here): it
 * keeps what the app hands it and shows nothing.
 */
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {

    private static Intercom client = null;

    public final String apiKey;
    public final String appId;
    public String secureHash = null;
    public String secureData = null;
    public String registeredUserId = null;
    public int conversationsListShown = 0;

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    public static Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom.initialize was not called");
        }
        return client;
    }

    public void setSecureMode(String hash, String data) {
        secureHash = hash;
        secureData = data;
    }

    public void registerIdentifiedUser(Registration registration) {
        registeredUserId = registration.getUserId();
    }

    public void reset() {
        secureHash = null;
        secureData = null;
        registeredUserId = null;
    }

    public void displayConversationsList() {
        // This only counts the call and shows nothing, whereas the SDK opens its conversations
        // screen.
        conversationsListShown++;
    }
}
