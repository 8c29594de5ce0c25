package com.norverex.android.gui.activity;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.norverex.android.R;

import su.quavovo.android.quavovo.Host;

/** Signs in through the app's own LoginActivity, as SignInFlowTest does, for the discovery tests. */
final class DiscoverySignIn {

    private DiscoverySignIn() {
    }

    static MainActivity signIn(String email, String password) {
        Host.launch();
        Host.runUntil(() -> Host.current() instanceof SignInActivity, 5000);
        LoginActivity.start(Host.current(), true);
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity, 5000));
        LoginActivity login = (LoginActivity) Host.current();
        ((EditText) login.findViewById(R.id.email_address)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        assertTrue(Host.screen(), Host.runUntil(() -> Host.current() instanceof MainActivity, 15000));
        return (MainActivity) Host.current();
    }
}
