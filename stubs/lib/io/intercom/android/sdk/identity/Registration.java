/* Stand-in for the Intercom Android SDK's user registration (see Intercom). */
package io.intercom.android.sdk.identity;

public class Registration {

    private String userId = null;

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
