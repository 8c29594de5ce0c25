/*
 * Olga creates three groups through the server's web API before Ann signs in: two chess groups in
 * one category and a poetry group in another. Ann opens discovery from the Groups tab's menu. All
 * three must show on the first tab, while only the two chess groups show under Games and for a
 * search on Chess. Ann then joins the first search result from its profile. After two back presses
 * the joined group must show on the main screen. shows polls the screen text for up to 10 s.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.norverex.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** Groups found through the Groups menu's discovery (popular, categories, search); one is joined from its profile. */
@RunWith(RobolectricTestRunner.class)
public class GroupDiscoveryTest {
    private SwitchServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = SwitchServer.start(38535, 38536, 38580);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private static boolean shows(String text) {
        return Host.runUntil(() -> Host.screen().contains(text), 10000);
    }

    @Test
    public void discoverAndJoin() throws Exception {
        Registration.register(mServer, 38580, "ann@example.org", "secret1");
        Registration.register(mServer, 38580, "olga@example.org", "secret1");
        Peer olga = Peer.signedIn(38535, "olga@example.org", "secret1");
        // Each create call must answer with success. The category ids matter only in that the two
        // chess groups share one and the poetry group does not.
        assertTrue(olga.api("action=norverex.group.create&name=chess club&category_id=12").contains("success"));
        assertTrue(olga.api("action=norverex.group.create&name=chess fans&category_id=12").contains("success"));
        assertTrue(olga.api("action=norverex.group.create&name=poetry corner&category_id=26").contains("success"));

        MainActivity main = SignInSteps.signIn("ann@example.org", "secret1");
        main.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        assertTrue(Host.runUntil(() -> main.getCurrentActivity() instanceof GroupsActivity, 5000));
        shadowOf(main.getCurrentActivity()).clickMenuItem(R.id.menu_discover_groups);
        assertTrue(Host.runUntil(() -> Host.current() instanceof GroupDiscoveryActivity, 5000));
        TabHost tabs = ((GroupDiscoveryActivity) Host.current()).getTabHost();
        assertTrue(Host.screen(), shows("poetry corner") && shows("chess club") && shows("chess fans"));

        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertTrue(shows("Games"));
        ListView categories = ((GroupDiscoveryCategoriesActivity) ((GroupDiscoveryActivity) Host.current()).getCurrentActivity()).getListView();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            // Every adapter item whose text is Games is clicked. If none matched, the list would
            // stay unchanged and the checks below would fail.
            if ("Games".equals(categories.getAdapter().getItem(i).toString())) {
                categories.performItemClick(null, i, 0);
            }
        }
        assertTrue(Host.screen(), shows("chess fans") && shows("chess club"));
        // This runs right after both shows calls succeed, so it checks the list once the chess
        // groups have appeared.
        assertFalse(Host.screen().contains("poetry corner"));

        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        GroupDiscoverySearchActivity search = (GroupDiscoverySearchActivity) ((GroupDiscoveryActivity) Host.current()).getCurrentActivity();
        ((EditText) search.findViewById(R.id.textView_search)).setText("Chess");
        search.findViewById(R.id.button_search).performClick();
        assertTrue(Host.screen(), shows("chess fans") && shows("chess club"));
        assertFalse(Host.screen().contains("poetry corner"));

        // The first result is taken to be chess club, which the profile check below confirms.
        search.getListView().performItemClick(null, 0, 0);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ContactProfileActivity, 5000));
        // Only Olga belongs to the group at this point, hence 1 members.
        assertTrue(Host.screen(), shows("chess club") && shows("1 members"));
        shadowOf(Host.current()).clickMenuItem(R.id.menu_join_group);
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.current().onBackPressed();
        // The result is not asserted; the next back press is made either way.
        Host.runUntil(() -> Host.current() instanceof GroupDiscoveryActivity, 5000);
        Host.current().onBackPressed();
        assertTrue(Host.runUntil(() -> Host.current() == main, 5000));
        assertTrue(Host.screen(), shows("chess club"));
    }
}
