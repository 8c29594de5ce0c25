package com.norverex.android.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.norverex.core.constants.OnlineConstants;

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

    /** Job 19: with the app closed, TinyPushService signs in to the push port and posts a notification for a message. */
    @Test
    public void messageWhileClosedIsNotified() throws Exception {
        long ann = standin.Registration.register(mServer, 38580, "ann@example.org", "secret1");
        standin.Registration.register(mServer, 38580, "bob@example.org", "secret2");
        Context app = RuntimeEnvironment.getApplication();
        TinyPushService.setLoginInfo(app, "ann@example.org", "secret1");
        TinyPushService.startTinyPushService(app, OnlineConstants.STATUS_ONLINE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Host.runUntil(() -> text(nm, "Online") != null, 25000));

        Peer bob = Peer.signedIn(38535, "bob@example.org", "secret2");
        bob.send(ann, "hello while closed");

        assertTrue(Host.runUntil(() -> text(nm, "hello while closed") != null, 10000));
    }

    private static String text(NotificationManager nm, String part) {
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            CharSequence t = n.getNotification().extras.getCharSequence("android.text");
            if (t != null && t.toString().contains(part)) {
                return t.toString();
            }
        }
        return null;
    }
}
