/*
 * Checks the account tab of Ann's user profile. The 150 credits given on the server must show,
 * with premium inactive. Buying premium asks her to confirm a price of 100, then reports a
 * purchase error and leaves both values unchanged. Buying credits opens an outside page on the
 * server that reports her balance. message reads the latest alert's text, or empty when none
 * shows, so the polls wait for the next dialog.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.norverex.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.Credits;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** The account tab shows the stand-in's balance; buying premium or credits is refused as unpaid. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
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
    public void balanceIsShownAndPurchasesAreRefusedAsUnpaid() throws Exception {
        Registration.register(mServer, 38580, "ann@example.org", "secret1");
        Credits.give(mServer, "ann@example.org", 150);
        SignInSteps.signIn("ann@example.org", "secret1");
        TabActivity userProfile = OwnAccountSteps.openUserProfile();
        userProfile.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        Host.run(100);
        AccountMonetisationActivity account = (AccountMonetisationActivity) userProfile.getCurrentActivity();
        TextView balance = (TextView) account.findViewById(R.id.textview_credit_counter);
        TextView premium = (TextView) account.findViewById(R.id.textview_premium_state);
        // contentEquals compares the TextView's CharSequence as it is. The poll waits up to 5 s
        // for the balance to arrive.
        assertTrue(Host.runUntil(() -> "150".contentEquals(balance.getText()), 5000));
        assertEquals(account.getString(R.string.inactive), premium.getText().toString());

        // Premium: the product's price asked, then the purchase refused by the billing stand-in.
        account.findViewById(R.id.button_buy_premium).performClick();
        assertTrue(Host.runUntil(() -> message().equals(account.getString(R.string.purchase_item, 100)), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> message().equals(account.getString(R.string.error_during_purchase)), 10000));
        assertEquals(account.getString(R.string.inactive), premium.getText().toString());
        assertEquals("150", balance.getText().toString());

        // Credits: the app's credits page on the stand-in, which takes no payments.
        account.findViewById(R.id.button_buy_credits).performClick();
        Host.run(100);
        // Host.outside is expected to return the intent the app sent out of itself, here one that
        // views a web page.
        Intent view = Host.outside();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The email is URL-encoded, with @ as %40. The check stops before the md5 value.
        assertTrue(view.getDataString(), view.getDataString().startsWith(account.getString(R.string.default_sign_in_redirect) + "?email=ann%40example.org&md5="));
        // The page is fetched over the network from the URL the app built, so the test also checks
        // that the server answers that address.
        String page = new String(new URL(view.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("ann@example.org: 150 credits.") && page.contains("this server takes no payments"));
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A null or closed dialog gives empty, so no earlier message counts as a match.
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }
}
