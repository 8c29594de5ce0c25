/*
 * Tests user discovery from the app's side against a SwitchServer started per test. Helper peers
 * sign in through the core client, store a location and sign out. The app then signs in as Ann and
 * searches by name with paged results. Next it opens a result's profile, then switches the search
 * screen to map mode and list mode. Only the account stored near Ann should appear in the map and
 * list views. search and markers both read the current screen through Host, so each runs only
 * while its screen is in front.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.norverex.android.R;
import com.norverex.core.location.GPSInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** People found by name from the Contacts search menu, and nearby by stored location on the map and its list. */
@RunWith(RobolectricTestRunner.class)
public class UserDiscoveryTest {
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
     * Leaves a stored location for the account on the server by signing in a core-client peer,
     * sending its position and signing out again.
     */
    private void locate(String email, double lon, double lat) throws Exception {
        Registration.register(mServer, 38580, email, "secret1");
        Peer peer = Peer.signedIn(38535, email, "secret1");
        peer.jswitch.sendLocationInfo(null, new GPSInfo(lon, lat, 10), null);
        Thread.sleep(500); // sign-out sends BYE ahead of queued packets
        peer.jswitch.sendSignOut(0);
    }

    private static void search(UserDiscoverySearchActivity screen, String word, String footer) {
        ((EditText) screen.findViewById(R.id.textView_search)).setText(word);
        screen.findViewById(R.id.button_search).performClick();
        assertTrue(Host.screen(), Host.runUntil(() -> Host.screen().contains(footer), 10000));
    }

    @Test
    public void findPeople() throws Exception {
        // Ann and Carl are stored about 0.005 degrees apart and Dave on another continent; the
        // later map and list checks expect Carl and not Dave.
        locate("ann@example.org", -0.12, 51.50);
        locate("carl@example.org", -0.125, 51.505);
        locate("dave@example.org", -74.0, 40.7);
        // 22 accounts, bob10 to bob31, all with two-digit numbers; with a page of 20 this gives
        // the "2 more results" and the counts of 20 and 22 below.
        for (int i = 10; i < 32; i++) {
            Registration.register(mServer, 38580, "bob" + i + "@example.org", "secret1");
        }
        MainActivity main = SignInSteps.signIn("ann@example.org", "secret1");
        shadowOf(main.getCurrentActivity()).clickMenuItem(R.id.menu_search_users);
        assertTrue(Host.runUntil(() -> Host.current() instanceof UserDiscoverySearchActivity, 5000));
        UserDiscoverySearchActivity screen = (UserDiscoverySearchActivity) Host.current();
        ListView list = screen.getListView();

        // search waits for the given footer text, so the adapter count is read only after the
        // results arrived.
        search(screen, "nobody", "No more results");
        assertEquals(0, screen.getListAdapter().getCount());
        search(screen, "Bob", "2 more results");
        assertEquals(20, screen.getListAdapter().getCount());
        ((View) list.findViewById(R.id.textView1).getParent()).performClick();
        assertTrue(Host.runUntil(() -> Host.screen().contains("No more results"), 10000));
        assertEquals(22, screen.getListAdapter().getCount());

        // Position 0 is bob10, the first of the results, as the profile check shows.
        list.performItemClick(null, 0, 0);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ContactProfileActivity, 5000));
        assertTrue(Host.screen(), Host.runUntil(() -> Host.screen().contains("bob10"), 5000));
        Host.current().onBackPressed();

        // Back returns to the same search screen instance, which then switches to map mode.
        assertTrue(Host.runUntil(() -> Host.current() == screen, 5000));
        shadowOf(screen).clickMenuItem(R.id.menu_mapmode);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ContactMapActivity, 5000));
        Host.draw();
        // Carl is expected on the map as stored near Ann, while Dave, stored far away, is not.
        assertTrue(Host.runUntil(() -> markers().contains("carl"), 10000));
        assertFalse(markers().contains("dave"));
        shadowOf(Host.current()).clickMenuItem(R.id.menu_listmode);
        assertTrue(Host.runUntil(() -> Host.current() instanceof UserDiscoveryNearbyActivity, 5000));
        assertTrue(Host.screen(), Host.runUntil(() -> Host.screen().contains("carl"), 10000));
        assertFalse(Host.screen().contains("dave"));
    }

    /** The titles of the markers on the map screen. */
    private static List<String> markers() {
        List<String> titles = new ArrayList<String>();
        // Looks up the map view in whatever activity is current, so it only works while the map
        // screen is in front.
        for (Overlay overlay : ((MapView) Host.current().findViewById(R.id.map_view_id)).getOverlays()) {
            if (overlay instanceof ItemizedOverlay) {
                for (int i = 0; i < ((ItemizedOverlay<?>) overlay).size(); i++) {
                    titles.add(((ItemizedOverlay<?>) overlay).getItem(i).getTitle());
                }
            }
        }
        return titles;
    }
}
