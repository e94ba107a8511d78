/*
 * Wraps one UserData object with the host's success flag and numeric status, in the same
 * public-field form used by the other response models.
 */
package io.dispel.android.hostcomm.response;

public class UserResponse
{
    public UserData user;
    public boolean success;
    public int status;

    public UserResponse(final UserData user, final boolean success, final int status)
    {
        this.user = user;
        this.success = success;
        this.status = status;
    }

    public UserResponse()
    {
    }
}
