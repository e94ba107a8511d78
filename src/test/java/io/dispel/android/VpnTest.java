/*
 * Runs the main screen through its private-connection flows under Robolectric, against the node
 * API, service brokers and OpenVPN app that Host sets up, and checks the screen's text, dialogs,
 * notifications and what those servers recorded. The helpers build state in layers: loggedInPaid
 * subscribes the account before logging in, activated then connects and waits for Amsterdam, and
 * activatedThenOutOfAllowance then spends the whole plan on the server. Tests steer the app by
 * editing Host.exitPointsFile, Host.openVpn fields and shadowed system services. They then compare
 * the results with the servers' request counters and account state.
 */
package io.dispel.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import de.blinkt.openvpn.api.IOpenVPNAPIService;

import io.dispel.android.activity.MainActivity;
import io.dispel.android.hostcomm.response.UserData;
import io.dispel.android.utils.CredentialsManager;
import io.dispel.android.utils.SettingsManager;
import io.dispel.android.utils.UtilsSingleton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import stubs.Host;
import stubs.NodeApiServer;
import stubs.OpenVpnApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VpnTest extends AppTest {

    /**
     * The exact connectionText strings for the two states; assertions compare against them
     * verbatim.
     */
    private static final String PRIVATE = "Your connection is private";
    private static final String PUBLIC = "Your connection is public";

    /** A paid account, logged in, with the OpenVPN app's service bound. */
    private static MainActivity loggedInPaid(String email) throws Exception {
        // Subscribing must come before logIn, because NodeApiServer.user builds the login's user
        // data from subscriptionId at that moment: subscribed gives vpn_usage_remaining 10 × 1024
        // = 10240 MB and can_build_vpn true, unsubscribed gives 0 and false.
        Host.nodeApi.subscribe(email);
        MainActivity main = logIn(email);
        passTime(Duration.ofMillis(1));
        return main;
    }

    private static MainActivity activated(String email) throws Exception {
        MainActivity main = loggedInPaid(email);
        // Clicking starts the attempt; awaitText returns only once the text matches and the button
        // is enabled again, so the caller gets a screen whose attempt has finished.
        main.findViewById(R.id.activateConnectBtn).performClick();
        awaitText(main, R.id.exitPointConnectedText, "connected to Amsterdam");
        return main;
    }

    /** A private connection whose account then uses up its allowance on the server. */
    private static MainActivity activatedThenOutOfAllowance() throws Exception {
        String email = newAccount();
        MainActivity main = activated(email);
        // 10 × 1024 = 10240 MB is the whole plan, so the server's next user answer has
        // vpn_usage_remaining max(0, 10240 − 10240) = 0 and can_build_vpn false, while the tunnel
        // already up is left running.
        Host.nodeApi.useBandwidth(email, NodeApiServer.PLAN_BANDWIDTH_GB * 1024);
        return main;
    }

    private static void awaitText(MainActivity main, int id, String text) throws InterruptedException {
        TextView view = main.findViewById(id);
        // Requiring the enabled button as well keeps a matching text seen while an attempt still
        // has the button locked from ending the wait.
        await(text, () -> view.getText().toString().equals(text) && main.findViewById(R.id.activateConnectBtn).isEnabled());
    }

    /**
     * Clicks the positive button of the most recently shown dialog, which must be an AlertDialog
     * or the cast throws; the 1 ms passTime step follows so the caller's assertions come after the
     * click.
     */
    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        passTime(Duration.ofMillis(1));
    }

    private static void assertPublicAndUnlocked(MainActivity main) {
        assertTrue(main.findViewById(R.id.activateConnectBtn).isEnabled());
        assertEquals(PUBLIC, ((TextView) main.findViewById(R.id.connectionText)).getText().toString());
    }

    /** The system ends the screen, as it does when the app's process ends. */
    private static void destroy(Activity activity) {
        // Calls onDestroy through the instrumentation, so the test can check what the screen stops
        // and unregisters when destroyed.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
    }

    /** The OpenVPN app stand-in's consent screen, once the activity has started it. */
    private static Intent awaitConsentScreen(Activity activity) throws InterruptedException {
        // A one-slot array because the lambda may only capture effectively final locals yet must
        // hand the found intent back.
        Intent[] consent = {null};
        await("the consent screen", () -> {
            // getNextStartedActivityForResult removes each entry it returns and gives null once
            // none are left, so a started activity without the CONSENT action is passed over on
            // that poll.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && OpenVpnApp.CONSENT.equals(started.intent.getAction())) {
                consent[0] = started.intent;
            }
            // Once found, consent[0] stays set, so later polls succeed even though the queue is
            // empty by then.
            return consent[0] != null;
        });
        return consent[0];
    }

    private static int serverCalls() {
        // Adds the per-path counts of the node API and the IPv4 broker; brokerIpv6's counts are
        // not included. Example: {"/login": 1, "/api/users/1": 3} plus {"/": 2} gives 6.
        return Host.nodeApi.requests.values().stream().mapToInt(Integer::intValue).sum()
                + Host.broker.requests.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Sends a real DOWN/UP gesture through the parent RecyclerView rather than calling the child,
     * so the grid's own touch handling decides what was tapped.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        RecyclerView grid = (RecyclerView) view.getParent();
        // getLeft and getTop are relative to the parent, so x and y are the child's centre in the
        // grid's coordinates; a child at left 200 with width 100 gives x = 250.
        float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP comes 50 ms after DOWN, well short of a long press.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void activateConnectsThroughTheFirstExitPoint() throws Exception {
        String email = newAccount();
        MainActivity main = activated(email);

        assertEquals(PRIVATE, ((TextView) main.findViewById(R.id.connectionText)).getText().toString());
        assertEquals("192.0.2.10", Host.broker.exitIp);
        // The IPv6 broker's exit is awaited rather than asserted, because it is not guaranteed to
        // be set by the time the IPv4 one is.
        await("the IPv6 broker's exit", () -> "192.0.2.10".equals(Host.brokerIpv6.exitIp));
        // The saved common name must be the certificate name the node API issued on provisioning,
        // in the form "client<id>-<hex>".
        assertEquals(Host.nodeApi.account(email).vpnNames.get(0), SettingsManager.getInstance().getActiveVpnCommonName());
        assertTrue(Host.openVpn.runningConfig.contains("remote 127.0.0.1 1194"));
        passTime(Duration.ofMillis(100));
        RecyclerView grid = main.findViewById(R.id.exitPointRecyclerView);
        // The exit-point list holds three entries, and only the first, the one connected to, is
        // shown as activated.
        assertEquals(3, grid.getChildCount());
        assertTrue(grid.getChildAt(0).isActivated());
        assertFalse(grid.getChildAt(1).isActivated());
        assertTrue(main.findViewById(R.id.exitPointWrapper).isShown());
    }

    @Test
    public void tappingAnotherExitPointMovesThere() throws Exception {
        MainActivity main = activated(newAccount());
        passTime(Duration.ofMillis(100));
        RecyclerView grid = main.findViewById(R.id.exitPointRecyclerView);

        // The second grid child is Toronto, at 192.0.2.20.
        tap(grid.getChildAt(1));

        awaitText(main, R.id.exitPointConnectedText, "connected to Toronto");
        assertEquals("192.0.2.20", Host.broker.exitIp);
        await("the IPv6 broker's exit", () -> "192.0.2.20".equals(Host.brokerIpv6.exitIp));
        // The connected exit point is stored as its IP.
        assertEquals("192.0.2.20", SettingsManager.getInstance().getConnectedExitPoint());
        passTime(Duration.ofMillis(100));
        assertTrue(grid.getChildAt(1).isActivated());
        assertFalse(grid.getChildAt(0).isActivated());
    }

    @Test
    public void refusedExitPointMovesOnToTheNext() throws Exception {
        String email = newAccount();
        MainActivity main = loggedInPaid(email);
        // Host.start copies stubs/exit-points.json over this file on each call, so an edit here
        // lasts until the next start.
        String list = new String(Files.readAllBytes(Host.exitPointsFile));
        // Puts an entry marked "up": false at the head of the hosts list; the test expects the app
        // to pass over it and connect to the next, Amsterdam.
        Files.write(Host.exitPointsFile, list.replace("{\"hosts\": [",
                "{\"hosts\": [{\"id\": \"9\", \"ip\": \"192.0.2.99\", \"location\": \"Lisbon\", \"up\": false},").getBytes());

        main.findViewById(R.id.activateConnectBtn).performClick();

        awaitText(main, R.id.exitPointConnectedText, "connected to Amsterdam");
        assertEquals("192.0.2.10", Host.broker.exitIp);
    }

    @Test
    public void watcherMovesToTheFirstWhenTheCurrentOneIsGone() throws Exception {
        MainActivity main = activated(newAccount());
        String list = new String(Files.readAllBytes(Host.exitPointsFile));
        // Deletes the object with id "1", Amsterdam, together with its trailing comma; [^}]* stops
        // at the first closing brace, so this relies on the entries being flat objects.
        Files.write(Host.exitPointsFile, list.replaceAll("\\{\"id\": \"1\"[^}]*\\},", "").getBytes());

        // 15 s of fake time lets the app's exit-point watcher run a check, which finds the current
        // exit gone and moves to the first remaining one, Toronto.
        passTime(Duration.ofSeconds(15));

        awaitText(main, R.id.exitPointConnectedText, "connected to Toronto");
        assertEquals("192.0.2.20", Host.broker.exitIp);
    }

    @Test
    public void lostTunnelDisconnectsAndSaysSo() throws Exception {
        MainActivity main = activated(newAccount());

        // Dropping the tunnel from the OpenVPN side must bring the lost-connection dialog, the
        // public text and a stopped config.
        Host.openVpn.dropTunnel();

        await("the lost connection", () -> latestDialogText().contains(main.getString(R.string.connection_lost)));
        assertEquals(PUBLIC, ((TextView) main.findViewById(R.id.connectionText)).getText().toString());
        assertNull(Host.openVpn.runningConfig);
    }

    @Test
    public void reconnectingWithoutAllowanceOffersBilling() throws Exception {
        MainActivity main = activatedThenOutOfAllowance();
        // 30 s lets the app's periodic user refresh fetch can_build_vpn false before the tunnel
        // drops, so the app knows the allowance is gone when it reacts.
        passTime(Duration.ofSeconds(30));
        await("the user refresh", () -> !CredentialsManager.getInstance().getCurrentUser().can_build_vpn);

        Host.openVpn.dropTunnel();

        // With no allowance left, the lost tunnel brings the terminated message with the service
        // name and billing link instead of connection_lost.
        await("the terminated dialog", () -> latestDialogText().contains(main.getString(R.string.vpn_usage_overage_terminated,
                NodeApiServer.VPN_SERVICE, "https://app.vendor.example/billing")));
    }

    @Test
    public void disconnectGoesPublicAndStopsTheVpnSevenSecondsLater() throws Exception {
        String email = newAccount();
        MainActivity main = activated(email);

        main.findViewById(R.id.activateConnectBtn).performClick();

        // Going public, stopping the config and clearing the connected exit point all happen at
        // once on the click; only the node API's removal waits.
        assertEquals(PUBLIC, ((TextView) main.findViewById(R.id.connectionText)).getText().toString());
        assertNull(Host.openVpn.runningConfig);
        assertEquals("", SettingsManager.getInstance().getConnectedExitPoint());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Your device is no longer secure", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
        // 6 s, then 300 ms of real time for background threads, then 1 ms: the certificate must
        // still be on the node API, so removal has not started before about 7 s.
        passTime(Duration.ofSeconds(6));
        Thread.sleep(300);
        passTime(Duration.ofMillis(1));
        assertEquals(1, Host.nodeApi.account(email).vpnNames.size());
        // The last second reaches 7 s, after which remove-service drops the name and the saved
        // common name is cleared.
        passTime(Duration.ofSeconds(1));
        await("the VPN's end on the node API", () -> Host.nodeApi.account(email).vpnNames.isEmpty()
                && SettingsManager.getInstance().getActiveVpnCommonName().isEmpty());
    }

    @Test
    public void unpaidAccountGetsTheBillingDialog() throws Exception {
        String email = newAccount();
        // Without subscribe, the login's user data has can_build_vpn false, so the click goes to
        // the billing dialog.
        MainActivity main = logIn(email);

        main.findViewById(R.id.activateConnectBtn).performClick();

        assertTrue(latestDialogText().contains(main.getString(R.string.vpn_usage_overage, NodeApiServer.VPN_SERVICE, "https://app.vendor.example/billing")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        passTime(Duration.ofMillis(1));
        // OK opens the billing URL, and nothing was provisioned: no certificate and no running
        // config.
        assertEquals("https://app.vendor.example/billing", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(Host.nodeApi.account(email).vpnNames.isEmpty());
        assertNull(Host.openVpn.runningConfig);
    }

    @Test
    public void refusedVpnShowsTheErrorAndOkUnlocks() throws Exception {
        String email = newAccount();
        MainActivity main = loggedInPaid(email);
        // Cancelling after login leaves the app's user data saying it may connect, while
        // provisionVpn now answers requestStatus "refused", so the refusal comes from the server.
        Host.nodeApi.cancelSubscription(email);

        main.findViewById(R.id.activateConnectBtn).performClick();

        // The button locks as soon as the attempt starts, before the server answers.
        assertFalse(main.findViewById(R.id.activateConnectBtn).isEnabled());
        await("the error", () -> latestDialogText().contains("You do not have access"));
        assertTrue(latestDialogText().contains(NodeApiServer.VPN_SERVICE + " error"));
        pressOk();
        assertPublicAndUnlocked(main);
    }

    @Test
    public void unboundOpenVpnServiceShowsTheErrorAndOkUnlocks() throws Exception {
        // Makes bindService fail for the OpenVPN API action, so the app cannot reach the service
        // Host registered.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(IOpenVPNAPIService.class.getName());
        MainActivity main = loggedInPaid(newAccount());

        main.findViewById(R.id.activateConnectBtn).performClick();

        await("the error", () -> latestDialogText().contains("The OpenVPN service is not connected"));
        pressOk();
        assertPublicAndUnlocked(main);
    }

    @Test
    public void declinedVpnConsentEndsTheAttempt() throws Exception {
        MainActivity main = loggedInPaid(newAccount());
        // Makes the OpenVPN app ask for consent before it will act.
        Host.openVpn.consentGiven = false;

        main.findViewById(R.id.activateConnectBtn).performClick();

        // Hands back RESULT_CANCELED for the consent intent, as when the user declines.
        shadowOf(main).receiveResult(awaitConsentScreen(main), Activity.RESULT_CANCELED, null);
        assertPublicAndUnlocked(main);
        assertNull(Host.openVpn.runningConfig);
    }

    @Test
    public void lowDataWarningShowsOnceAnHour() throws Exception {
        MainActivity main = activatedThenOutOfAllowance();
        String warning = main.getString(R.string.vpn_usage_overage_soon, NodeApiServer.VPN_SERVICE, "https://app.vendor.example/billing");

        // 30 s brings a user refresh that shows no allowance left while the tunnel is up, which
        // raises the warning as a dialog and as a notification.
        passTime(Duration.ofSeconds(30));

        await("the warning", () -> latestDialogText().contains(warning));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(warning, shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
        // The shown-dialog count and the current user object are kept so the next refresh can be
        // told apart; a refresh is detected by a different object, not by equal content.
        int dialogs = ShadowDialog.getShownDialogs().size();
        UserData warned = CredentialsManager.getInstance().getCurrentUser();
        passTime(Duration.ofSeconds(30));
        await("the next user refresh", () -> CredentialsManager.getInstance().getCurrentUser() != warned);
        // 300 ms of real time and a 1 ms step let any follow-up run; the count must not grow,
        // since less than an hour has passed.
        Thread.sleep(300);
        passTime(Duration.ofMillis(1));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void lowDataWarningInTheBackgroundIsOnlyANotification() throws Exception {
        MainActivity main = activatedThenOutOfAllowance();
        String warning = main.getString(R.string.vpn_usage_overage_soon, NodeApiServer.VPN_SERVICE, "https://app.vendor.example/billing");
        // Going back sends the screen away, and the process is listed as cached, so the app judges
        // itself to be in the background.
        main.onBackPressed();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager activityManager = main.getSystemService(ActivityManager.class);
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        int dialogs = ShadowDialog.getShownDialogs().size();

        passTime(Duration.ofSeconds(30));

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        await("the warning", () -> warning.equals(shadowOf(shadowOf(notifications).getNotification(0)).getContentText()));
        // In the background the warning reaches only the notification, with no new dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // a platform that lists no process
        shadowOf(activityManager).setProcesses(Collections.emptyList());
        // With an empty process list the app also reports not being in the foreground.
        assertFalse(UtilsSingleton.getInstance().isApplicationForeground(main));
    }

    @Test
    public void destroyedScreenEndsItsPollsWatcherAndStatusCallback() throws Exception {
        MainActivity main = activated(newAccount());
        // The screen has registered exactly one status callback with the OpenVPN app.
        assertEquals(1, Host.openVpn.callbacks.size());
        // 15 s starts the periodic polls and the watcher's check before the destroy.
        passTime(Duration.ofSeconds(15));

        // the polls and the watcher's check are in flight
        destroy(main);

        // After in-flight work settles, 60 s more must bring no further server call, and the
        // status callback must be unregistered.
        awaitQuiet();
        int calls = serverCalls();
        passTime(Duration.ofSeconds(60));
        awaitQuiet();
        assertEquals(calls, serverCalls());
        assertTrue(Host.openVpn.callbacks.isEmpty());
    }

    @Test
    public void restartThatFindsTheTunnelBeforeItsStatusStartsNoWatcher() throws Exception {
        // The destroyed screen leaves the tunnel up, so the restart finds it.
        destroy(activated(newAccount()));
        // the OpenVPN app asks again for its permission, so no status reaches the new screen
        Host.openVpn.consentGiven = false;

        MainActivity again = restartWithCachedLogin();

        // The restarted screen shows private from the tunnel alone, before any status arrives.
        awaitText(again, R.id.connectionText, PRIVATE);
        awaitConsentScreen(again);
        // The unboxing needs the earlier activation to have fetched "/" already, or get returns
        // null and this throws.
        int lists = Host.broker.requests.get("/");
        passTime(Duration.ofSeconds(15));
        awaitQuiet();
        // No list fetch in 15 s means no watcher was started, while the tunnel is left up.
        assertEquals(lists, (int) Host.broker.requests.get("/"));
        assertTrue(OpenVpnApp.TUNNEL_UP.exists());
    }

    @Test
    public void connectionTextOpensThePrivacyPageWhilePrivate() throws Exception {
        MainActivity main = loggedInPaid(newAccount());
        // While public, clicking the text opens nothing.
        main.findViewById(R.id.connectionText).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        passTime(Duration.ofMillis(1));
        main.findViewById(R.id.activateConnectBtn).performClick();
        awaitText(main, R.id.connectionText, PRIVATE);

        main.findViewById(R.id.connectionText).performClick();

        assertEquals(main.getString(R.string.privacy_info_url), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void restartWhilePrivateKeepsTheTunnelAndItsExitPoint() throws Exception {
        MainActivity main = activated(newAccount());
        passTime(Duration.ofMillis(100));
        tap(((RecyclerView) main.findViewById(R.id.exitPointRecyclerView)).getChildAt(1));
        awaitText(main, R.id.exitPointConnectedText, "connected to Toronto");

        MainActivity again = restartWithCachedLogin();

        // The restarted screen shows the same tunnel and the exit chosen before the restart,
        // Toronto, not the first one.
        awaitText(again, R.id.exitPointConnectedText, "connected to Toronto");
        assertEquals(PRIVATE, ((TextView) again.findViewById(R.id.connectionText)).getText().toString());
        assertTrue(again.findViewById(R.id.exitPointWrapper).isShown());
        assertEquals("192.0.2.20", Host.broker.exitIp);
        int lists = Host.broker.requests.get("/");
        // The first screen was not destroyed, so its watcher and the new one's each fetch the
        // list, hence at least two more requests.
        passTime(Duration.ofSeconds(15));
        // the watchers of both activities check the list
        await("the watcher's check", () -> Host.broker.requests.get("/") >= lists + 2);
        // After the checks settle, the connection must still be private, through the same exit,
        // with the tunnel up.
        Thread.sleep(300);
        passTime(Duration.ofMillis(1));
        assertEquals(PRIVATE, ((TextView) again.findViewById(R.id.connectionText)).getText().toString());
        assertTrue(OpenVpnApp.TUNNEL_UP.exists());
        assertEquals("192.0.2.20", Host.broker.exitIp);
    }
}
