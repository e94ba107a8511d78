/*
 * Keeps the login session for the app as a lazily created singleton: it logs in and out through
 * NodeApi using Retrofit, holds the last LoginResponse in memory and mirrors it into the Reservoir
 * disk cache so that a new instance can restore it. All state changes go through
 * setSavedLoginResponse, which either writes the cache entry or deletes it. endpointAddress builds
 * the HTTPS base address from the login host in SettingsManager, and HostManager uses it once when
 * it builds the shared RestAdapter. setContext must be called before any login reports bad
 * credentials, because the error text is read from that Context.
 */
package io.dispel.android.utils;

import android.content.Context;
import android.util.Log;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirDeleteCallback;
import com.anupcowkur.reservoir.ReservoirPutCallback;

import io.dispel.android.R;
import io.dispel.android.callback.LoginCallbackIfc;
import io.dispel.android.callback.LogoutCallbackIfc;
import io.dispel.android.callback.NewAuthTokenCallbackIfc;
import io.dispel.android.exception.InvalidCredentialsException;
import io.dispel.android.hostcomm.NodeApi;
import io.dispel.android.hostcomm.body.User;
import io.dispel.android.hostcomm.response.LoginResponse;
import io.dispel.android.hostcomm.response.LogoutResponse;
import io.dispel.android.hostcomm.response.UserData;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CredentialsManager extends HostManager
{
    private static CredentialsManager theInstance = null;
    private Context context;
    private static String TAG = CredentialsManager.class.getSimpleName();

    public static String CACHE_KEY_LOGINRESPONSE = "LoginResponse";

    /**
     * Built once by endpointAddress and then reused, so a later change to the login host setting
     * does not reach this instance.
     */
    private String endpointAddress = null;

    /**
     * On first creation the cached LoginResponse is read back from Reservoir; if the read throws,
     * the error is only logged and savedLoginResponse stays null. The loggedIn flag is not
     * restored, so after a restart hasValidCredentials can be true while isLoggedIn is false.
     */
    public static CredentialsManager getInstance()
    {
        if (theInstance == null)
        {
            theInstance = new CredentialsManager();
            try {
                theInstance.savedLoginResponse = Reservoir.get(CACHE_KEY_LOGINRESPONSE, LoginResponse.class);
            } catch (Exception e) {
                Log.d(TAG, "Failed to get Cached LoginResponse", e);
            }
        }
        return theInstance;
    }

    public LoginResponse savedLoginResponse = null;

    private UserData currentUser;
    private boolean loggedIn = false;

    private CredentialsManager()
    {
    }

    @Override
    public String endpointAddress()
    {
        if (endpointAddress == null)
        {
            endpointAddress = "https://";

            int index = SettingsManager.getInstance().getLoginHost().indexOf("/");
            if (index > 0)
            {
                // then we have some other services attached after the FQDN, e.g. a url path to the service's endpoint

                String domain_piece = SettingsManager.getInstance().getLoginHost().substring(0, index);
                String rest_piece = SettingsManager.getInstance().getLoginHost().substring(index);
                endpointAddress += domain_piece + ":443" + rest_piece;
            }
            else
            {
                // normal situation
                endpointAddress += SettingsManager.getInstance().getLoginHost() + ":443";
            }
        }
        return endpointAddress;
    }

    /**
     * Logs in again with the user name and password stored in SettingsManager. The callback then
     * receives a token only when the host reports success; on network failure it receives the
     * original exception, and on a rejected login it receives an InvalidCredentialsException.
     */
    public void getNewAuthToken(final NewAuthTokenCallbackIfc authCallback)
    {
        String email = SettingsManager.getInstance().getActiveUserName();
        String passphrase = SettingsManager.getInstance().getActivePassword();
        loginWithCredentials(email, passphrase, new LoginCallbackIfc()
        {
            @Override
            public void complete(LoginResponse loginResponse, Exception exception)
            {
                // loginWithCredentials already saves the response on success; this second save
                // also covers network failure, where loginResponse is null, so a failed refresh
                // deletes the cached LoginResponse.
                setSavedLoginResponse(loginResponse);
                if (loginResponse == null)
                {
                    authCallback.complete(null, exception);
                }
                else if (loginResponse.success)
                {
                    authCallback.complete(loginResponse.token, null);
                }
                else
                {
                    String errString = context.getString(R.string.invalid_login_credentials);
                    authCallback.complete(null, new InvalidCredentialsException(errString));
                }
            }
        });
    }

    /**
     * Based only on the last saved response, so a response restored from the cache counts even
     * when no login has happened in this process.
     */
    public boolean hasValidCredentials()
    {
        return this.savedLoginResponse != null && this.savedLoginResponse.success;
    }

    /**
     * Attempt to log in with the given Credentials
     *
     * @param email    - email the user wants to log in as
     * @param password - user supplied password
     * @param loginCallback  - Return message
     */
    public void loginWithCredentials(String email, String password, final LoginCallbackIfc loginCallback)
    {
        User user = new User(email, password);

        NodeApi service = getRestAdapter().create(NodeApi.class);

        service.loginUser(user, new Callback<LoginResponse>()
        {
            @Override
            public void success(LoginResponse loginResponse, Response response)
            {
                // The response is saved and the current user is set whether or not success is
                // true, so a rejected login also replaces the cached LoginResponse.
                setSavedLoginResponse(loginResponse);
                CredentialsManager.getInstance().setCurrentUser(loginResponse.getCurrentUserObject());
                // Only a successful login sets loggedIn; a rejected login leaves the flag at its
                // earlier value instead of setting it to false.
                if (loginResponse.success)
                {
                    setLoggedIn(true);
                    loginCallback.complete(loginResponse, null);
                }
                else
                {
                    String errString = context.getString(R.string.invalid_login_credentials);
                    loginCallback.complete(loginResponse, new InvalidCredentialsException(errString));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                // A transport or HTTP failure passes a null response and changes no state here,
                // unlike the same failure seen through getNewAuthToken.
                loginCallback.complete(null, retrofitError);
            }
        });
    }

    /**
     * Log the user out.
     *
     * @param logoutCallback - Return message when logout completes
     */
    public void logout(final LogoutCallbackIfc logoutCallback)
    {
        NodeApi service = getRestAdapter().create(NodeApi.class);

        service.logoutUser(new Callback<LogoutResponse>()
        {
            @Override
            public void success(LogoutResponse logoutResponse, Response response)
            {
                // Passing null removes the cached LoginResponse as well. currentUser is left as it
                // is.
                setSavedLoginResponse(null);
                setLoggedIn(false);
                logoutCallback.complete(logoutResponse, null);
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                // When logout fails, the saved response and the loggedIn flag stay as they were.
                logoutCallback.complete(null, retrofitError);
            }
        });
    }

    /**
     * Returns an empty string rather than null when no response is saved, so callers always get a
     * String.
     */
    public String token()
    {
        return savedLoginResponse == null ? "" : savedLoginResponse.token;
    }

    /**
     * userEmail and userId require a saved LoginResponse; when none exists they throw
     * NullPointerException.
     */
    public String userEmail()
    {
        return savedLoginResponse.getCurrentUserObject().email;
    }

    public int userId()
    {
        return savedLoginResponse.getCurrentUserObject().id;
    }

    /**
     * The in-memory field changes at once, but the disk write or delete runs asynchronously and
     * its result is only logged, so the cache can briefly differ from memory or stay stale if the
     * operation fails.
     */
    void setSavedLoginResponse(LoginResponse savedLoginResponse)
    {
        this.savedLoginResponse = savedLoginResponse;

        if (savedLoginResponse != null) {
            Reservoir.putAsync(CACHE_KEY_LOGINRESPONSE, savedLoginResponse, new ReservoirPutCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "The LoginResponse has been cached");
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "Failed to cache the LoginResponse", e);
                }
            });
        }
        else {
            // Clear LoginResponse item's cache
            Reservoir.deleteAsync(CACHE_KEY_LOGINRESPONSE, new ReservoirDeleteCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "The LoginResponse has been cleared from the cache");
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "Failed to clear the LoginResponse from the cache", e);
                }
            });
        }
    }

    public UserData getCurrentUser()
    {
        return currentUser;
    }

    public void setCurrentUser(UserData currentUser)
    {
        this.currentUser = currentUser;
    }

    /**
     * Must be set before a rejected login, because both credential-failure paths call
     * context.getString on this field.
     */
    public void setContext(Context myContext)
    {
        this.context = myContext;
    }

    public boolean isLoggedIn()
    {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn)
    {
        this.loggedIn = loggedIn;
    }
}
