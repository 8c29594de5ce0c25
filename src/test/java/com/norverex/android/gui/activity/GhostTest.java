/*
 * Signs Ann in through the launcher's login tab, then signs the same account in through a
 * core-client Peer. The app must then return to the login screen and post a notification carrying
 * the ghosted text. The back press afterwards checks that only one login screen was opened: if a
 * second were stacked under it, LoginActivity would still be current.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.norverex.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** A second sign-in of the same account elsewhere ghosts the app back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class GhostTest {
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
    public void signingInElsewhereGhostsTheAppToLogin() throws Exception {
        Registration.register(mServer, 38580, "ann@example.org", "secret1");
        Host.launch();
        assertTrue(Host.runUntil(() -> Host.current() instanceof SignInActivity, 5000));
        final LoginActivity login = (LoginActivity) ((SignInActivity) Host.current()).getCurrentActivity();
        ((EditText) login.findViewById(R.id.email_address)).setText("ann@example.org");
        ((EditText) login.findViewById(R.id.password_field)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 15000));

        Peer.signedIn(38535, "ann@example.org", "secret1");
        // The screen change and the notification are polled together for up to 10 s, as they may
        // arrive in either order.
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity && notified(login.getString(R.string.ghosted)), 10000));
        // One login screen: leaving it shows no second one.
        Host.current().onBackPressed();
        // When no login screen shows again, runUntil waits out the whole second before this check
        // passes.
        assertFalse(Host.runUntil(() -> Host.current() instanceof LoginActivity, 1000));
    }

    private static boolean notified(final String text) {
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text is
            // passed over instead of throwing.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }
}
