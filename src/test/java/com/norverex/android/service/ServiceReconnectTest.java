/*
 * Signs in against a SwitchServer, stops the server until the account reports offline, waits for
 * the service to schedule a reconnect alarm, then starts a new server and checks that the account
 * comes back online on its own. The @Before and @After methods start and stop whatever server sits
 * in mServer. The test replaces that field midway, so stopServer stops the restarted instance.
 */
package com.norverex.android.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.norverex.android.gui.activity.SignInSteps;
import com.norverex.core.controller.MyAccountController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

@RunWith(RobolectricTestRunner.class)
public class ServiceReconnectTest {
    private SwitchServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = SwitchServer.start(38535, 38536, 38580);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** When the server goes away and comes back, the service's reconnect alarm signs in again. */
    @Test
    public void reconnectsAfterDroppedConnection() throws Exception {
        // The account is registered before signing in, and this test signs in through SignInSteps
        // instead of the UI.
        standin.Registration.register(mServer, 38580, "ann@example.org", "secret1");
        SignInSteps.signIn("ann@example.org", "secret1", true);
        assertTrue(MyAccountController.getInstance().isOnline());

        mServer.stop();
        Host.runUntil(() -> !MyAccountController.getInstance().isOnline(), 5000);
        assertFalse(MyAccountController.getInstance().isOnline());
        // the service's first retry finds no server and sets its reconnect alarm
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The test waits for an alarm to appear instead of sleeping, which shows that the first
        // retry ran and failed before the server returns. A server started earlier could let that
        // retry succeed and skip the alarm path.
        assertTrue(Host.runUntil(() -> shadowOf(am).peekNextScheduledAlarm() != null, 10000));
        mServer = SwitchServer.start(38535, 38536, 38580);
        // Ann is registered again on the new instance, as on the first one, before waiting for the
        // reconnect.
        standin.Registration.register(mServer, 38580, "ann@example.org", "secret1");

        // The 30-second limit has to cover both the alarm coming due and the sign-in that follows
        // it.
        assertTrue(Host.runUntil(() -> MyAccountController.getInstance().isOnline(), 30000));
    }
}
