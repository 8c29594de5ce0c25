package com.norverex.android.gui.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norverex.android.gui.activity.SignInSteps;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.core.controller.MyAccountController;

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

/** A message for a chat that is not on screen is notified; tapping the notification opens the app on its tab. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {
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
    public void incomingMessage() throws Exception {
        long ann = Registration.register(mServer, 38580, "ann@example.org", "secret1");
        long bob = Registration.register(mServer, 38580, "bob@example.org", "secret2");
        Registration.register(mServer, 38580, "carol@example.org", "secret3");
        Peer bobPeer = Peer.signedIn(38535, "bob@example.org", "secret2");
        Peer annBefore = ChatSteps.befriend(ann, bob, bobPeer);
        annBefore.jswitch.sendSignOut(0);

        MainActivity main = SignInSteps.signIn("ann@example.org", "secret1");
        // On the Groups tab, a private message's notification opens the Contacts tab.
        main.getTabWidget().getChildTabViewAt(1).performClick();
        bobPeer.send(ann, "Are you there?");
        assertTrue(Host.runUntil(() -> posted("bob: Are you there?") != null, 10000));

        posted("bob: Are you there?").contentIntent.send();
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity && Host.current() != main, 5000));
        assertEquals(0, ((MainActivity) Host.current()).getTabHost().getCurrentTab());

        // A sender who is no contact keeps his name after the connection is lost and restored twice.
        Peer carolPeer = Peer.signedIn(38535, "carol@example.org", "secret3");
        carolPeer.send(ann, "Hello from Carol");
        assertTrue(Host.runUntil(() -> posted("carol: Hello from Carol") != null, 10000));
        for (int i = 0; i < 2; i++) {
            mServer.dropConnection("ann@example.org");
            assertTrue(Host.runUntil(() -> !MyAccountController.getInstance().isOnline(), 5000));
            assertTrue(Host.runUntil(() -> MyAccountController.getInstance().isOnline(), 30000));
        }
        carolPeer.send(ann, "Still there?");
        assertTrue(Host.runUntil(() -> posted("carol: Still there?") != null, 10000));
    }

    /** The notification showing this text, or this ticker (the text counts messages of several senders), or null. */
    private static Notification posted(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))) || text.equals(String.valueOf(n.tickerText))) {
                return n;
            }
        }
        return null;
    }
}
