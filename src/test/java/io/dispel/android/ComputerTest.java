/*
 * Drives the desktop-service controls on the main screen through the whole app, against the
 * account data held by Host.nodeApi. Each test logs in a fresh account and advances the main
 * looper clock so the app's polls run. It then waits for the status text and checks the browser
 * intent, the buttons and the server's record of the account's computer. Start, launch after a
 * restart, destroy and the unpaid case are covered.
 */
package io.dispel.android;

import android.widget.Button;
import android.widget.TextView;

import io.dispel.android.activity.MainActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

import stubs.Host;
import stubs.NodeApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComputerTest extends AppTest {

    /**
     * The status texts the main screen shows, built from the service name the server reports.
     */
    private static final String AVAILABLE = NodeApiServer.DESKTOP_SERVICE + " available";
    private static final String RUNNING = "Your " + NodeApiServer.DESKTOP_SERVICE + " is running";

    /** Logs in an account with credits and lets the polls find a computer available. */
    private static MainActivity loggedInWithCredits(String email) throws Exception {
        // Credits are added before login, so the first polls after login already see a paying
        // account.
        Host.nodeApi.addCredits(email, 5);
        MainActivity main = logIn(email);
        // Thirty seconds of looper time is enough for the app's poll timers to report the computer
        // as available.
        passTime(Duration.ofSeconds(30));
        awaitState(main, AVAILABLE);
        return main;
    }

    private static void awaitState(MainActivity main, String state) throws InterruptedException {
        TextView text = main.findViewById(R.id.silentComputerText);
        await(state, () -> text.getText().toString().equals(state));
    }

    private static String computerUrl(String email) {
        // The computer entry the server keeps for the account once one is started. It is null when
        // there is none.
        Map<String, Object> computer = Host.nodeApi.account(email).computer;
        // The browser URL is expected to carry the computer's username and password as user info
        // and its key as the host label.
        return "https://" + computer.get("username") + ":" + computer.get("password") + "@" + computer.get("key") + ".vendor.example";
    }

    @Test
    public void startOpensTheNewComputer() throws Exception {
        String email = newAccount();
        MainActivity main = loggedInWithCredits(email);
        Button start = main.findViewById(R.id.silentComputerBtn);
        assertTrue(start.isEnabled());
        // An enabled button reads "START " plus the service name in upper case.
        assertEquals("START " + NodeApiServer.DESKTOP_SERVICE.toUpperCase(), start.getText().toString());

        start.performClick();

        await("the browser", () -> shadowOf(main).peekNextStartedActivity() != null);
        // Starting the computer opens the browser at the URL built from the server's record of it.
        assertEquals(computerUrl(email), shadowOf(main).getNextStartedActivity().getDataString());
        // The running state only appears after a later poll, hence another fifteen seconds before
        // waiting for it.
        passTime(Duration.ofSeconds(15));
        awaitState(main, RUNNING);
        assertTrue(main.findViewById(R.id.launchSilentComputerBtn).isShown());
    }

    @Test
    public void launchOpensTheRunningComputerAfterARestart() throws Exception {
        String email = newAccount();
        MainActivity first = loggedInWithCredits(email);
        first.findViewById(R.id.silentComputerBtn).performClick();
        await("the browser", () -> shadowOf(first).peekNextStartedActivity() != null);
        shadowOf(first).getNextStartedActivity();

        // The restart drops every singleton, so the running state seen next comes from fresh polls
        // made with the cached login.
        MainActivity main = restartWithCachedLogin();
        passTime(Duration.ofSeconds(15));
        awaitState(main, RUNNING);
        // A second poll interval checks that the state stays running instead of falling back.
        passTime(Duration.ofSeconds(15));
        awaitState(main, RUNNING);

        main.findViewById(R.id.launchSilentComputerBtn).performClick();
        // Launch opens the browser at once without a server call, so no await is needed before
        // reading the intent.
        assertEquals(computerUrl(email), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void destroyStopsTheComputer() throws Exception {
        String email = newAccount();
        MainActivity main = loggedInWithCredits(email);
        main.findViewById(R.id.silentComputerBtn).performClick();
        passTime(Duration.ofSeconds(15));
        awaitState(main, RUNNING);

        main.findViewById(R.id.destroySilentComputerBtn).performClick();

        awaitState(main, AVAILABLE);
        // The connect button is disabled while the computer is being destroyed, so its being
        // enabled again marks the end of that step.
        await("the unlock", () -> main.findViewById(R.id.activateConnectBtn).isEnabled());
        assertNull(Host.nodeApi.account(email).computer);
        assertFalse(main.findViewById(R.id.launchSilentComputerBtn).isShown());
    }

    @Test
    public void unpaidAccountCannotStartAComputer() throws Exception {
        String email = newAccount();
        MainActivity main = logIn(email);
        passTime(Duration.ofSeconds(30));
        Button start = main.findViewById(R.id.silentComputerBtn);
        // An unpaid account gets the service name in upper case plus " UNAVAILABLE", with the
        // button disabled.
        await("the unavailable state", () -> start.getText().toString().equals(NodeApiServer.DESKTOP_SERVICE.toUpperCase() + " UNAVAILABLE"));
        assertFalse(start.isEnabled());

        // Calling the handler directly gets past the disabled button. The sleep and the one second
        // of looper time give any call it might start a chance to finish, before checking that no
        // browser opened and no computer exists.
        main.onSilentComputerBtn(start);
        Thread.sleep(200);
        passTime(Duration.ofSeconds(1));

        assertNull(shadowOf(main).peekNextStartedActivity());
        assertNull(Host.nodeApi.account(email).computer);
    }
}
