/*
 * Checks what happens to a message sent to a signed-out user, depending on the
 * "pushNotificationsPref" preference. With it off, signing out must leave no TinyPushService
 * running and no push sign-in on the server. With it on, signing out must lead to a push sign-in
 * and to a notification whose text holds bob's message. Bob is a separate Peer, already signed in,
 * who sends to ann by the id her registration returned. signOut waits for the sign-out to finish,
 * and text searches the active notifications.
 */
package com.norverex.android.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.norverex.android.R;
import com.norverex.android.gui.activity.LoginActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.gui.activity.SignInSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Peer;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

@RunWith(RobolectricTestRunner.class)
public class TinyPushTest {
    private SwitchServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = SwitchServer.start(38535, 38536, 38580);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Signed out with a saved sign-in, TinyPushService signs in to the push port and posts a
     * notification for a message; with Push notifications off, signing out starts no push service.
     */
    @Test
    public void messageWhileSignedOutIsNotifiedWhenPushIsOn() throws Exception {
        // register returns ann's account id, which bob.send uses as the target; bob's own id is
        // not needed.
        long ann = standin.Registration.register(mServer, 38580, "ann@example.org", "secret1");
        standin.Registration.register(mServer, 38580, "bob@example.org", "secret2");
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Peer bob = Peer.signedIn(38535, "bob@example.org", "secret2");

        SignInSteps.signIn("ann@example.org", "secret1", true);
        // commit stores the value synchronously, so it is in place before the sign-out it is meant
        // to affect.
        prefs.edit().putBoolean("pushNotificationsPref", false).commit();
        signOut();
        bob.send(ann, "sent while push is off");
        // A fixed two-second run is used rather than runUntil, because here the test waits for
        // something not to happen.
        Host.run(2000);
        assertNull(Host.service(TinyPushService.class));
        assertFalse(mServer.pushSignedIn("ann@example.org"));

        // Push notifications on (the default): the saved sign-in fills the login form.
        prefs.edit().putBoolean("pushNotificationsPref", true).commit();
        // No text is typed: the click relies on the saved sign-in having filled the form.
        Host.current().findViewById(R.id.login_button).performClick();
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 15000));
        signOut();
        assertTrue(Host.runUntil(() -> mServer.pushSignedIn("ann@example.org"), 25000));
        // Bob sends only after the push sign-in is seen, so the notification can only come from
        // the push path.
        bob.send(ann, "hello while closed");
        assertTrue(Host.runUntil(() -> text(nm, "hello while closed") != null, 10000));
    }

    private static void signOut() {
        // Host.menu reports whether the exit item could be chosen. The wait then needs both
        // LoginActivity on screen and NorverexService gone, so later checks see a fully signed-out
        // state.
        assertTrue(Host.menu(R.id.menu_exit_id));
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity && Host.service(NorverexService.class) == null, 10000));
    }

    private static String text(NotificationManager nm, String part) {
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            // "android.text" is the key behind Notification.EXTRA_TEXT; notifications without text
            // are skipped.
            CharSequence t = n.getNotification().extras.getCharSequence("android.text");
            if (t != null && t.toString().contains(part)) {
                return t.toString();
            }
        }
        // Null means no active notification contains the part, and the caller's runUntil keeps
        // polling while that holds.
        return null;
    }
}
