/*
 * Signs in as a user would, for tests that only need to reach the main screen. It launches the
 * app, waits for SignInActivity, and then starts LoginActivity on its own. It fills and submits
 * the form and returns MainActivity once it is in front. The account has to be registered on a
 * running server beforehand.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.norverex.android.R;

import su.quavovo.android.quavovo.Host;

/** Signs in as a user does: from the launcher through LoginActivity to MainActivity. */
public final class SignInSteps {

    /**
     * Only static helpers, so no instances.
     */
    private SignInSteps() {
    }

    /**
     * Both remember options are set to unticked.
     */
    public static MainActivity signIn(String email, String password) {
        return signIn(email, password, false);
    }

    /** With remember, "remember details" and "sign in automatically" are ticked too. */
    public static MainActivity signIn(String email, String password, boolean remember) {
        Host.launch();
        // The result is not asserted; the assert on LoginActivity two lines below catches a launch
        // that never reached it.
        Host.runUntil(() -> Host.current() instanceof SignInActivity, 5000);
        // LoginActivity is started as a separate activity here, unlike SignInFlowTest, which uses
        // the copy embedded in SignInActivity.
        LoginActivity.start(Host.current(), true);
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity, 5000));
        LoginActivity login = (LoginActivity) Host.current();
        ((CheckBox) login.findViewById(R.id.remember_details_option)).setChecked(remember);
        ((CheckBox) login.findViewById(R.id.auto_sign_in)).setChecked(remember);
        ((EditText) login.findViewById(R.id.email_address)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // On timeout the failure message is the current screen text, which shows where sign-in
        // stopped.
        assertTrue(Host.screen(), Host.runUntil(() -> Host.current() instanceof MainActivity, 15000));
        return (MainActivity) Host.current();
    }
}
