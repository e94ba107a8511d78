/*
 * Logs a user in from an email and password typed on screen, or skips the form when
 * CredentialsManager already has valid credentials at creation, in which case it also marks the
 * session logged in. The email's form is checked locally first. Only a well-formed email is
 * handed, with the password, to CredentialsManager.loginWithCredentials. On success both are kept
 * in SettingsManager, and MainActivity opens with a scene transition that carries the logo and
 * name views across. The login button is disabled while a call is in flight.
 */
package io.dispel.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import io.dispel.android.R;
import io.dispel.android.callback.LoginCallbackIfc;
import io.dispel.android.hostcomm.response.LoginResponse;
import io.dispel.android.utils.CredentialsManager;
import io.dispel.android.utils.DoNothingOnClickListener;
import io.dispel.android.utils.SettingsManager;
import io.dispel.android.utils.UtilsSingleton;

/**
 * Login screen, the launcher activity. A cached valid login goes straight on to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private ImageView loginLogo;
    private ImageView loginName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The views are bound before the cached-login check below, because showMainScreen needs
        // loginLogo and loginName for the transition pairs.
        emailField = findViewById(R.id.emailField);
        passwordField = findViewById(R.id.passwordField);
        loginButton = findViewById(R.id.loginButton);
        loginLogo = findViewById(R.id.loginLogo);
        loginName = findViewById(R.id.loginName);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginButtonClicked();
            }
        });

        // When this holds, MainActivity starts straight from onCreate, with no user input and no
        // login call.
        if (CredentialsManager.getInstance().hasValidCredentials()) {
            CredentialsManager.getInstance().setLoggedIn(true);
            showMainScreen();
        }
    }

    private void onLoginButtonClicked() {
        // Only the email is trimmed. The password goes to the server exactly as typed, spaces
        // included.
        final String email = emailField.getText().toString().trim();
        final String password = passwordField.getText().toString();

        // A bad email returns before the button is disabled or any call is made, so the button
        // stays enabled. LoginTest checks this with "", "not-an-email" and "user@host".
        if (!UtilsSingleton.getInstance().isValidEmail(email)) {
            emailField.setError(getString(R.string.invalid_email));
            return;
        }

        UtilsSingleton.getInstance().hideKeyboard(this);
        // This blocks a second tap from starting an overlapping login call. Both branches of the
        // callback enable the button again, so a failed login leaves the form usable.
        loginButton.setEnabled(false);

        CredentialsManager.getInstance().loginWithCredentials(email, password, new LoginCallbackIfc() {
            @Override
            public void complete(LoginResponse response, Exception error) {
                loginButton.setEnabled(true);
                if (error == null) {
                    // read back by CredentialsManager.getNewAuthToken when a token expires
                    SettingsManager.getInstance().setActiveUserName(email);
                    SettingsManager.getInstance().setActivePassword(password);
                    showMainScreen();
                } else {
                    // The server's error text is shown with an OK button that only closes the
                    // dialog. The user stays on this screen with the fields as typed.
                    UtilsSingleton.getInstance().showDialog(LoginActivity.this, null, error.getLocalizedMessage(),
                            new DoNothingOnClickListener(), getString(R.string.ok_button_title), null, null);
                }
            }
        });
    }

    private void showMainScreen() {
        // Each pair links a view to a transition name taken from string resources.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(loginLogo, getString(R.string.transition_logo)),
                Pair.create(loginName, getString(R.string.transition_name)));
        startActivity(new Intent(this, MainActivity.class), options.toBundle());
    }
}
