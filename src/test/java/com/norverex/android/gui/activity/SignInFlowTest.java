package com.norverex.android.gui.activity;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.norverex.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {
    private SwitchServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = SwitchServer.start(38535, 38536, 38580);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void signIn() throws Exception {
        standin.Registration.register(mServer, 38580, "ann@example.org", "secret1");
        Host.launch();
        Host.runUntil(() -> Host.current() instanceof SignInActivity, 5000);
        LoginActivity.start(Host.current(), true);
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity, 5000));
        LoginActivity login = (LoginActivity) Host.current();
        ((EditText) login.findViewById(R.id.email_address)).setText("ann@example.org");
        ((EditText) login.findViewById(R.id.password_field)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();
        boolean ok = Host.runUntil(() -> Host.current() instanceof MainActivity, 15000);
        System.out.println(Host.screen());
        assertTrue(ok);
    }
}
