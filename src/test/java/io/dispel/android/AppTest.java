package io.dispel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.ShadowTextToast;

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
        // butterknife re-enables clicks from a posted runnable
        shadowOf(Looper.getMainLooper()).idle();
        for (Class<?> singleton : SINGLETONS) {
            Field instance = singleton.getDeclaredField("theInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Starts the launcher activity of the manifest, as the launcher does. */
    protected static ActivityController<? extends Activity> launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup();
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
