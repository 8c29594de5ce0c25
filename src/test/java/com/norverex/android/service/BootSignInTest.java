/*
 * Checks that the boot broadcast signs the app in again once run-at-start-up is ticked in
 * Settings. The test signs in with the remember options so a sign-in is saved. It then ticks the
 * preference and exits, and waits until no activity and no NorverexService remain. Finally it
 * sends BOOT_COMPLETED and waits for the account to be online and for the notification with id 100
 * to read "Online".
 */
package com.norverex.android.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.service.notification.StatusBarNotification;

import com.norverex.android.gui.activity.SignInSteps;
import com.norverex.android.R;
import com.norverex.android.gui.activity.LoginActivity;
import com.norverex.android.gui.activity.SettingsActivity;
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
public class BootSignInTest {
    private SwitchServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = SwitchServer.start(38535, 38536, 38580);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** With run-at-start-up ticked in Settings, BOOT_COMPLETED signs in with the saved sign-in. */
    @Test
    public void bootCompletedSignsIn() throws Exception {
        standin.Registration.register(mServer, 38580, "ann@example.org", "secret1");
        // The remember options save the sign-in that the boot broadcast signs in with.
        Activity main = SignInSteps.signIn("ann@example.org", "secret1", true);
        shadowOf(((TabActivity) main).getCurrentActivity()).clickMenuItem(R.id.menu_settings_id);
        assertTrue(Host.runUntil(() -> Host.current() instanceof SettingsActivity, 5000));
        PreferenceActivity settings = (PreferenceActivity) Host.current();
        // The click is what ticks run-at-start-up before the app is closed.
        settings.findPreference("runAtStartUpPref").performClick(settings.getPreferenceScreen());
        settings.finish();
        // The result is not asserted; the menu call on the next line fails if the main screen is
        // not back.
        Host.runUntil(() -> Host.current() == main, 5000);
        assertTrue(Host.menu(R.id.menu_exit_id));
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity, 10000));
        // Closing the login screen and waiting for the service to stop means the broadcast starts
        // from a stopped app, so any sign-in after it comes from the boot path.
        Host.current().finish();
        Host.runUntil(() -> Host.current() == null && Host.service(NorverexService.class) == null, 10000);

        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(Host.runUntil(() -> MyAccountController.getInstance().isOnline(), 15000));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Host.runUntil(() -> "Online".equals(serviceText(nm)), 5000));
    }

    /**
     * Returns the text of the active notification with id 100, or null when there is none; a
     * notification without text yields the string "null".
     */
    private static String serviceText(NotificationManager nm) {
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            if (n.getId() == 100) {
                return String.valueOf(n.getNotification().extras.getCharSequence("android.text"));
            }
        }
        return null;
    }
}
