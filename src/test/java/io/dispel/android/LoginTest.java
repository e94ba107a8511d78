/*
 * Runs the login flow end to end against Host.nodeApi. The tests cover a first login and what the
 * main screen then shows, refused and malformed input, and a restart that continues with the
 * cached login. They also cover renewing an expired token with the stored credentials, renewal
 * that keeps failing, and the main menu's sign-out, pages and help, plus the back button. The
 * request counts kept per path by the server show how many calls the app made.
 */
package io.dispel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import io.dispel.android.activity.LoginActivity;
import io.dispel.android.activity.MainActivity;
import io.dispel.android.utils.CredentialsManager;
import io.dispel.android.utils.NodeApiManager;
import io.dispel.android.utils.SettingsManager;
import io.intercom.android.sdk.Intercom;

import org.junit.Test;

import java.time.Duration;

import retrofit.RetrofitError;

import stubs.Host;
import stubs.NodeApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void newAccountLogsInAndSeesItsUsageAndServices() throws Exception {
        String email = newAccount();
        // A subscription gives the 10 GB allowance, and 1024 units of use shows as "1.0 of 10.0
        // GB", which is 10%.
        Host.nodeApi.subscribe(email);
        Host.nodeApi.useBandwidth(email, 1024);

        MainActivity main = logIn(email);

        TextView bandwidth = main.findViewById(R.id.bandwidthUsedText);
        await("the subscription's bandwidth", () -> bandwidth.getText().toString().contains("(1.0 of 10.0 GB)"));
        assertTrue(bandwidth.getText().toString().startsWith("10% of bandwidth used"));
        assertTrue(((TextView) main.findViewById(R.id.billingDaysLeftText)).getText().toString().matches("\\d+ days left in this billing cycle"));
        // The service names arrive with a later poll, so fifteen seconds pass before waiting for
        // the desktop name.
        passTime(Duration.ofSeconds(15));
        TextView computer = main.findViewById(R.id.silentComputerText);
        await("the service names", () -> computer.getText().toString().contains(NodeApiServer.DESKTOP_SERVICE));
        assertEquals(NodeApiServer.VPN_SERVICE, SettingsManager.getInstance().getVpnServiceName());

        // the credentials are kept for a new token, the password only encrypted
        assertEquals(email, SettingsManager.getInstance().getActiveUserName());
        assertEquals("secret-" + email, SettingsManager.getInstance().getActivePassword());
        // The raw preference value under "UserCredentials" must not contain the password text,
        // while SettingsManager still returns the plain password above.
        SharedPreferences stored = main.getSharedPreferences(main.getString(R.string.dispel_settings), Context.MODE_PRIVATE);
        assertFalse(stored.getString("UserCredentials", "").contains("secret"));
    }

    @Test
    public void wrongPasswordShowsTheMessageAndStays() throws Exception {
        String email = newAccount();
        Activity login = Host.launch().get();

        submitLogin(login, email, "wrong");

        // A refused login shows the message in a dialog. Nothing starts and no credentials are
        // kept.
        await("the refusal", () -> latestDialogText().contains(login.getString(R.string.invalid_login_credentials)));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(CredentialsManager.getInstance().hasValidCredentials());
    }

    @Test
    public void malformedOrEmptyEmailIsRefusedWithoutACall() throws Exception {
        Activity login = Host.launch().get();
        EditText emailField = login.findViewById(R.id.emailField);

        // "", "not-an-email" and "user@host" all fail the email check before any call is made.
        for (String email : new String[]{"", "not-an-email", "user@host"}) {
            // The error is cleared first so each round's assertion sees the error set by that
            // round.
            emailField.setError(null);
            submitLogin(login, email, "secret");
            assertEquals(login.getString(R.string.invalid_email), String.valueOf(emailField.getError()));
            // LoginActivity disables the button only once the email passes, so an enabled button
            // shows that no login call began.
            assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        }
        Thread.sleep(200);
        passTime(Duration.ofSeconds(1));
        assertNull(shadowOf(login).peekNextStartedActivity());
        // An empty result means no dialog was ever shown, since latestDialogText gives "" when
        // there is none.
        assertEquals("", latestDialogText());
    }

    @Test
    public void cachedLoginGoesStraightOnAfterARestart() throws Exception {
        String email = newAccount();
        logIn(email);

        MainActivity main = restartWithCachedLogin();

        assertEquals(email, CredentialsManager.getInstance().userEmail());
        // After the restart the cached login re-registers the same user with Intercom, using the
        // user id as the key.
        assertEquals(String.valueOf(CredentialsManager.getInstance().userId()), Intercom.client().registeredUserId);
        assertTrue(main.findViewById(R.id.activateConnectBtn).isEnabled());
    }

    @Test
    public void expiredTokenIsRenewedWithTheStoredCredentialsAfterARestart() throws Exception {
        String email = newAccount();
        logIn(email);
        restartWithCachedLogin();
        String oldToken = CredentialsManager.getInstance().token();
        // Expiring the tokens makes the server refuse the token now held. The added credits give a
        // visible sign of when a later user refresh has succeeded.
        Host.nodeApi.expireTokens(email);
        Host.nodeApi.addCredits(email, 5);

        passTime(Duration.ofSeconds(30));

        // The poll after thirty seconds is refused, renewed with the stored email and password,
        // and retried. It ends when the refreshed user reports the five credits.
        await("the user refresh", () -> NodeApiManager.getInstance().numberOfCredits == 5);
        assertFalse(oldToken.equals(CredentialsManager.getInstance().token()));
        assertEquals(5, CredentialsManager.getInstance().getCurrentUser().credits);
    }

    @Test
    public void refusedTokenRenewalGivesUpAfterFourTries() throws Exception {
        String email = newAccount();
        logIn(email);
        Host.nodeApi.expireTokens(email);
        // With the stored password changed, every renewal login fails, so the expired token is
        // never replaced.
        SettingsManager.getInstance().setActivePassword("changed elsewhere");
        int users = userRequests();
        int logins = Host.nodeApi.requests.get("/login");
        Exception[] error = new Exception[1];

        NodeApiManager.getInstance().getCurrentUser((response, e) -> error[0] = e);

        await("the failure", () -> error[0] != null);
        assertEquals(401, ((RetrofitError) error[0]).getResponse().getStatus());
        // The failure reaches the callback after four requests to the user path and three logins.
        // The last 401 is passed on as the RetrofitError.
        assertEquals(users + 4, userRequests());
        assertEquals(logins + 3, (int) Host.nodeApi.requests.get("/login"));
    }

    private static int userRequests() {
        // User paths carry the user id, so the counts of every path under /api/users/ are summed.
        return Host.nodeApi.requests.entrySet().stream()
                .filter(path -> path.getKey().startsWith("/api/users/")).mapToInt(path -> path.getValue()).sum();
    }

    @Test
    public void signOutReturnsToTheLoginScreen() throws Exception {
        MainActivity main = logIn(newAccount());

        shadowOf(main).clickMenuItem(R.id.action_signout);

        // Signing out finishes the main screen and starts the login screen. Because the
        // credentials are now cleared, the login screen shows its form instead of moving on.
        LoginActivity login = startNext(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(CredentialsManager.getInstance().hasValidCredentials());
        // Signing out also unregisters the user from Intercom.
        assertNull(Intercom.client().registeredUserId);
        assertTrue(login.findViewById(R.id.emailField).isShown());
    }

    @Test
    public void menuOpensThePagesAndHelp() throws Exception {
        MainActivity main = logIn(newAccount());

        shadowOf(main).clickMenuItem(R.id.action_privacy);
        assertEquals("https://vendor.example/legal/privacy-policy", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.action_terms);
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://vendor.example/legal/terms-of-use/", terms.getDataString());
        shadowOf(main).clickMenuItem(R.id.action_help);
        // Help opens the Intercom conversation list once.
        assertEquals(1, Intercom.client().conversationsListShown);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings item starts nothing and leaves the main screen open.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backMovesTheAppToTheBackground() throws Exception {
        MainActivity main = logIn(newAccount());

        // Back moves the task to the background without finishing the main screen, so the session
        // stays open.
        main.onBackPressed();

        assertFalse(main.isFinishing());
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
