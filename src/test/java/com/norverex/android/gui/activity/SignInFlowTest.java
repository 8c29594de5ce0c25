/*
 * Drives the sign-in screens inside Robolectric against a SwitchServer that is started before each
 * test and stopped after it. The test registers an account on the server and launches the app. It
 * enters a wrong password into the LoginActivity embedded in SignInActivity and checks the
 * refusal. It then enters the right password and checks the main tabs and the Profile menu. Every
 * wait goes through Host.runUntil with a time limit, so the asserts depend on the UI reaching a
 * state and not on instant transitions.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.norverex.android.R;
import com.norverex.android.gui.ConnectionProgressDialog;
import com.norverex.android.service.NorverexService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** The login tab refuses a wrong password, then signs in to the main tabs and the own profile. */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {
    /**
     * Set in startServer and stopped in stopServer, so each test method talks to its own running
     * server.
     */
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
    public void wrongPasswordIsRefusedTheRightOneOpensTheTabsAndOwnProfile() throws Exception {
        // The account must exist on the server before the app tries it; the third port given to
        // start is the one passed here.
        Registration.register(mServer, 38580, "ann@example.org", "secret1");
        Host.launch();
        assertTrue(Host.runUntil(() -> Host.current() instanceof SignInActivity, 5000));
        // The login form is not the foreground activity: it lives inside SignInActivity, so it is
        // taken from the container's current child.
        final LoginActivity login = (LoginActivity) ((SignInActivity) Host.current()).getCurrentActivity();

        signIn(login, "wrong1");
        // The progress dialog must already be showing right after the click, before the server's
        // refusal arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectionProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // Shown, and the failed attempt's service has stopped, before the user types again.
        assertTrue(Host.runUntil(() -> "Incorrect e-mail address or password.".equals(ShadowToast.getTextOfLatestToast())
            && Host.service(NorverexService.class) == null, 10000));
        // A refused sign-in leaves the app on the sign-in screen, so the same login form is reused
        // below.
        assertTrue(Host.current() instanceof SignInActivity);

        signIn(login, "secret1");
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 15000));
        final MainActivity main = (MainActivity) Host.current();
        assertTrue(main.getCurrentActivity() instanceof ContactsActivity);
        // Child 1 of the tab widget is the Groups tab, as the next assert checks.
        main.getTabWidget().getChildTabViewAt(1).performClick();
        assertTrue(main.getCurrentActivity() instanceof GroupsActivity);

        // MENU on the Groups tab shows the main screen's Profile and Sign out too
        assertTrue(Host.menu(R.id.menu_profile));
        // The profile is only accepted once its screen text shows the account's name on a line of
        // its own.
        assertTrue(Host.runUntil(() -> Host.current() instanceof UserProfileActivity && Host.screen().contains("\n  ann\n"), 5000));
    }

    /**
     * Only fills the form and clicks; callers do their own waiting, and the address is always
     * Ann's.
     */
    private static void signIn(final LoginActivity login, final String password) {
        ((EditText) login.findViewById(R.id.email_address)).setText("ann@example.org");
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }
}
