/*
 * Walks a new user through the launcher's create-account tab against the local server. First the
 * form itself catches a password mismatch. Then the server refuses a wrong captcha and an existing
 * account. Then registration succeeds and lands on the two-tab main screen, and signing out
 * returns to the login form with the email kept. OK on each refusal fetches a new captcha, so the
 * test reads the server's latest code again before every try.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.norverex.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** The whole start: from the launcher a new user registers, is signed in, sees the tabs and signs out. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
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
    public void newUserRegistersSignsInSeesTheTabsAndSignsOut() throws Exception {
        // Bob is registered first, so the third try, which uses his email, is refused as an
        // existing account.
        Registration.register(mServer, 38580, "bob@example.org", "secret2");
        Host.launch();
        assertTrue(Host.runUntil(() -> Host.current() instanceof SignInActivity, 5000));
        final SignInActivity signIn = (SignInActivity) Host.current();
        signIn.getTabWidget().getChildTabViewAt(1).performClick();
        final CreateAccountActivity form = (CreateAccountActivity) signIn.getCurrentActivity();
        final View captcha = form.findViewById(R.id.new_account_capture_image);
        assertTrue(Host.runUntil(() -> captcha.getVisibility() == View.VISIBLE, 5000));

        type(form, "ann@example.org", "secret1", "secret2", mServer.lastCaptchaCode());
        // The mismatch is reported with the app's own string. The server's refusals below are
        // matched only by how their messages end.
        assertEquals(form.getString(R.string.passwords_donot_match), shownMessage());
        pressOk();

        final String code = mServer.lastCaptchaCode();
        // The captcha's first character is swapped so the code is surely wrong: a code 4711
        // becomes 9711, and 9123 becomes 0123.
        type(form, "ann@example.org", "secret1", "secret1", code.charAt(0) == '9' ? "0" + code.substring(1) : "9" + code.substring(1));
        assertTrue(Host.runUntil(() -> shownMessage().endsWith("wrong captcha"), 5000));
        // OK on the refusal fetches a new captcha.
        pressOk();
        assertTrue(Host.runUntil(() -> !code.equals(mServer.lastCaptchaCode()) && captcha.getVisibility() == View.VISIBLE, 5000));

        // A second refusal shows the server's new reason.
        final String second = mServer.lastCaptchaCode();
        type(form, "bob@example.org", "secret1", "secret1", second);
        assertTrue(Host.runUntil(() -> shownMessage().endsWith("account exists"), 5000));
        pressOk();
        assertTrue(Host.runUntil(() -> !second.equals(mServer.lastCaptchaCode()) && captcha.getVisibility() == View.VISIBLE, 5000));

        type(form, "ann@example.org", "secret1", "secret1", mServer.lastCaptchaCode());
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 15000));
        final MainActivity main = (MainActivity) Host.current();
        assertEquals(2, main.getTabWidget().getTabCount());

        assertTrue(Host.menu(R.id.menu_exit_id));
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity, 5000));
        assertEquals("ann@example.org", ((EditText) Host.current().findViewById(R.id.email_address)).getText().toString());
    }

    private static void type(final CreateAccountActivity form, final String email, final String password, final String confirm, final String code) {
        ((EditText) form.findViewById(R.id.new_account_email_address)).setText(email);
        ((EditText) form.findViewById(R.id.new_account_password_field)).setText(password);
        ((EditText) form.findViewById(R.id.new_account_password_field_confirm)).setText(confirm);
        ((EditText) form.findViewById(R.id.new_account_caption_text)).setText(code);
        form.findViewById(R.id.create_account_button).performClick();
        // Host.run gives the app 100 ms to act on the click before the caller checks the result.
        Host.run(100);
    }

    private static void pressOk() {
        // The dialog's negative button is the one the test presses as OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    private static String shownMessage() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // A closed dialog reads as empty, so the runUntil polls keep waiting instead of matching a
        // message that is already gone.
        return dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }
}
