/*
 * Checks that the help rows and WebViewActivity open pages served by the local server. The test
 * reaches HelpActivity through LoginActivity's help menu and taps three rows. For each, it reads
 * the outgoing VIEW intent with Host.outside, compares the intent's data with the row's string
 * resource, and fetches that address to find the expected heading. It then starts WebViewActivity
 * with the groups gallery address as the "URL" extra and checks that the WebView loaded it and
 * that the page is served.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norverex.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** HelpActivity's rows (from the sign-in menu) and WebViewActivity open the app's pages on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {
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
    public void eachHelpRowAndTheWebViewOpenTheirPageOnTheStandIn() throws Exception {
        Host.launch();
        Host.runUntil(() -> Host.current() instanceof SignInActivity, 5000);
        LoginActivity.start(Host.current(), true);
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity, 5000));
        shadowOf(Host.current()).clickMenuItem(R.id.menu_help_id);
        assertTrue(Host.runUntil(() -> Host.current() instanceof HelpActivity, 5000));
        HelpActivity help = (HelpActivity) Host.current();

        // Each pair holds a row's view id and the string resource of its address. titles lines up
        // with it index for index, so the two arrays must stay in the same order.
        int[][] rows = {{R.id.forgot_password, R.string.default_url_forgot_password}, {R.id.faq, R.string.default_url_faq},
            {R.id.forums, R.string.default_url_forums}};
        String[] titles = {"Forgotten password", "Frequently asked questions", "Forums"};
        for (int i = 0; i < rows.length; i++) {
            help.findViewById(rows[i][0]).performClick();
            Host.run(100);
            // The intent the row click sent outside the app, read back after the 100 ms run.
            Intent view = Host.outside();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(help.getString(rows[i][1]), view.getDataString());
            // Fetching the address confirms a page really is served there with the row's title as
            // its heading.
            assertTrue(page(view.getDataString()).contains("<h1>" + titles[i] + "</h1>"));
        }

        String groups = help.getString(R.string.default_url_groups_gallery);
        help.startActivity(new Intent(help, WebViewActivity.class).putExtra("URL", groups));
        assertTrue(Host.runUntil(() -> Host.current() instanceof WebViewActivity, 5000));
        // The WebView is taken as the first child of the activity's content frame.
        WebView web = (WebView) ((ViewGroup) Host.current().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(groups, shadowOf(web).getLastLoadedUrl());
        assertTrue(groups.startsWith("http://127.0.0.1:38580/") && page(groups).contains("<h1>Groups</h1>"));
    }

    /** What the page at this address serves (HTTP 200). */
    private static String page(String address) throws Exception {
        // Fails unless the server answers HTTP 200, then returns the whole body decoded as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
