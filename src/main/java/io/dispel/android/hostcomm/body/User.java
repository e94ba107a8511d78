/*
 * Holds the email and password sent when a user logs in.
 */
package io.dispel.android.hostcomm.body;

/**
 * Login request body.
 */
public class User {
    public String email;
    public String password;

    public User(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
