/*
 * Checks the launcher's first screen: the application class from the manifest, the login activity
 * and its fields, and the fonts loaded during start-up.
 */
package io.dispel.android;

import android.app.Activity;
import android.widget.EditText;

import io.dispel.android.activity.LoginActivity;
import io.dispel.android.utils.UtilsSingleton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Activity activity = Host.launch().get();

        // Robolectric creates the application named in the manifest, so this confirms
        // DispelApplication.onCreate ran and set up the singletons.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DispelApplication);
        assertEquals(LoginActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.emailField));
        // The password field must be a text field with the password variation, so its input is
        // masked.
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) activity.findViewById(R.id.passwordField)).getInputType());
        assertNotNull(activity.findViewById(R.id.loginButton));
        // DispelApplication.onCreate loads the custom fonts, so a font here shows start-up ran
        // before the first activity.
        assertNotNull(UtilsSingleton.getInstance().getHelveticaFont());
    }
}
