/*
 * Drives the full UI sign-in, from the login form inside SignInActivity through to MainActivity.
 * It then checks that NorverexService keeps pinging the SwitchServer and that, after the server
 * drops the connection, the service signs in again by itself. Progress is read from two places:
 * the server's ping count for the account, and the text of the service's ongoing notification,
 * which serviceText reads. Each wait goes through Host.runUntil with a time limit, so a stalled
 * step fails its assertion instead of hanging the test.
 */
package com.norverex.android.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.norverex.android.R;
import com.norverex.android.gui.activity.LoginActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.gui.activity.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** NorverexService keeps the session with pings and reconnects after a dropped connection. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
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
    public void theServicePingsAndReconnectsAfterADroppedConnection() throws Exception {
        Registration.register(mServer, 38580, "ann@example.org", "secret1");
        Host.launch();
        assertTrue(Host.runUntil(() -> Host.current() instanceof SignInActivity, 5000));
        // The login form lives inside SignInActivity as its current child activity, so it is
        // reached through getCurrentActivity rather than Host.current.
        final LoginActivity login = (LoginActivity) ((SignInActivity) Host.current()).getCurrentActivity();
        ((EditText) login.findViewById(R.id.email_address)).setText("ann@example.org");
        ((EditText) login.findViewById(R.id.password_field)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 15000));
        // The service must already be running by the time MainActivity shows.
        assertNotNull(Host.service(NorverexService.class));

        // A ping at sign-in, the next when its alarm comes due once the first was answered.
        assertTrue(Host.runUntil(() -> mServer.pings("ann@example.org") >= 2, 45000));

        // The count is taken before the drop, so any ping above it must come from the new session
        // and not from pings the old session already made.
        final int before = mServer.pings("ann@example.org");
        mServer.dropConnection("ann@example.org");
        // Waiting for the text to leave "Online" confirms that the service noticed the drop before
        // the reconnect is awaited. Without this wait, the later check could pass on the stale
        // status.
        assertTrue(Host.runUntil(() -> !"Online".equals(serviceText()), 5000));
        // Signed in again on its own: the new session pings, and the service shows it online.
        assertTrue(Host.runUntil(() -> mServer.pings("ann@example.org") > before && "Online".equals(serviceText()), 30000));
        assertTrue(Host.current() instanceof MainActivity);
    }

    /** The text of the service's ongoing notification. */
    private static String serviceText() {
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is null when none with id 100 is posted. A missing text becomes the
        // string "null" through String.valueOf, which still never equals "Online".
        final Notification n = shadowOf(nm).getNotification(100);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
