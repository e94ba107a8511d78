package io.dispel.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.anupcowkur.reservoir.Reservoir;

import io.dispel.android.activity.MainActivity;
import io.dispel.android.hostcomm.response.LoginResponse;

import io.dispel.android.utils.CredentialsManager;
import io.dispel.android.utils.DispelManager;
import io.dispel.android.utils.IntercomManager;
import io.dispel.android.utils.NodeApiManager;
import io.dispel.android.utils.ServiceBrokerIpv6Manager;
import io.dispel.android.utils.ServiceBrokerManager;
import io.dispel.android.utils.SettingsManager;
import io.dispel.android.utils.UtilsSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.ShadowTextToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would, against the stand-ins of stubs/. Robolectric keeps static state
 * between tests, so the app's singletons are dropped after each one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public abstract class AppTest {

    private static final Class<?>[] SINGLETONS = {SettingsManager.class, CredentialsManager.class,
            NodeApiManager.class, ServiceBrokerManager.class, ServiceBrokerIpv6Manager.class,
            DispelManager.class, IntercomManager.class, UtilsSingleton.class};

    @Before
    public void startHost() throws Exception {
        Host.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void dropSingletons() throws Exception {
        // the app's calls in flight end first, so that none of them lands in the next test;
        // butterknife re-enables clicks from a posted runnable
        awaitQuiet();
        for (Class<?> singleton : SINGLETONS) {
            Field instance = singleton.getDeclaredField("theInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the app's pings and calls in flight have ended. */
    protected static void awaitQuiet() throws InterruptedException {
        int[] quiet = {0};
        await("the app's calls in flight", () -> {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || Thread.getAllStackTraces().keySet().stream().anyMatch(AppTest::calling);
            quiet[0] = busy ? 0 : quiet[0] + 1;
            return quiet[0] > 3;
        });
    }

    /** A thread of the app's that pings or makes a call: Retrofit names its threads by the call. */
    private static boolean calling(Thread thread) {
        return thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle")
                || Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith(UtilsSingleton.class.getName()));
    }

    private static int accounts = 0;

    /** A new unpaid account on the node API stand-in; the password is "secret-" + its email. */
    protected static String newAccount() {
        String email = "user" + (++accounts) + "." + System.nanoTime() + "@example.com";
        Host.nodeApi.createAccount(email, "secret-" + email);
        return email;
    }

    /** Types into the login screen and taps the button. */
    protected static void submitLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Logs in from the launcher and starts the main screen as the login screen asks. */
    protected static MainActivity logIn(String email) throws Exception {
        Activity login = Host.launch().get();
        submitLogin(login, email, "secret-" + email);
        return startNext(login, MainActivity.class);
    }

    /** Ends the app's process and starts it again from the launcher, which goes on with the cached login. */
    protected MainActivity restartWithCachedLogin() throws Exception {
        await("the cached login", () -> {
            try {
                return Reservoir.get(CredentialsManager.CACHE_KEY_LOGINRESPONSE, LoginResponse.class).success;
            } catch (Exception e) {
                return false;
            }
        });
        dropSingletons();
        return startNext(Host.launch().get(), MainActivity.class);
    }

    /** Waits until the activity starts another of the given class, and starts it. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> next) throws Exception {
        await("the next activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /** The texts of the latest dialog shown, joined by new lines. */
    protected static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    protected static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Runs the main looper until the condition holds: answers from the network arrive on it. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the app's timers reach the given time. */
    protected static void passTime(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
