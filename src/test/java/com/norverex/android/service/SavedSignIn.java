package com.norverex.android.service;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norverex.android.R;
import com.norverex.android.gui.activity.LoginActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.gui.activity.SignInActivity;

import su.quavovo.android.quavovo.Host;

/** Signs in once through LoginActivity with auto sign-in ticked, so the app saves the sign-in as it does for a user. */
final class SavedSignIn {
    private SavedSignIn() {
    }

    static Activity signIn(String email, String password) {
        Host.launch();
        Host.runUntil(() -> Host.current() instanceof SignInActivity, 5000);
        LoginActivity.start(Host.current(), true);
        Host.runUntil(() -> Host.current() instanceof LoginActivity, 5000);
        LoginActivity login = (LoginActivity) Host.current();
        ((EditText) login.findViewById(R.id.email_address)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        ((CheckBox) login.findViewById(R.id.auto_sign_in)).setChecked(true);
        login.findViewById(R.id.login_button).performClick();
        Host.runUntil(() -> Host.current() instanceof MainActivity, 15000);
        return Host.current();
    }
}
