/*
 * Login reply holding a success flag, a token, and currentUser, a Base64 string of UTF-8 JSON.
 * getCurrentUserObject decodes that string into UserData on first use and caches the result in
 * currentUserObject.
 */
package io.dispel.android.hostcomm.response;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class LoginResponse {
    public UserData currentUserObject = null;
    public boolean success;
    public String token;
    public String currentUser;

    public LoginResponse() {}

    public LoginResponse(
            final boolean success,
            final String token,
            final String currentUser) {
        this.success = success;
        this.token = token;
        this.currentUser = currentUser;
    }

    /**
     * Decodes only while the cache is null. An UnsupportedEncodingException prints its trace and
     * returns null, so the next call tries again.
     */
    public UserData getCurrentUserObject() {
        if (currentUserObject == null) {
            try {
                byte[] decodedCurrentUserData = Base64.decode(currentUser, Base64.DEFAULT);
                String decodedCurrentUserString = new String(decodedCurrentUserData, "UTF-8");
                currentUserObject = UserData.fromJson(decodedCurrentUserString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return currentUserObject;
    }
}
