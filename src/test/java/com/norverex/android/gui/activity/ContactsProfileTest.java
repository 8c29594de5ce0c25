/*
 * Checks that what Bob sends through the core client before Ann signs in shows up in the app. He
 * sends an extended profile, a 40 by 30 JPEG avatar and a GPS position. The place must appear on
 * his Contacts row, and the name, about text and avatar on his profile. His position must be the
 * centre of the contact map. Each screen is reached from his row's context menu. The profile
 * activity is finished before the map is opened, so the main activity is current again.
 */
package com.norverex.android.gui.activity;

import static com.norverex.android.gui.activity.ContactsSteps.assertShown;
import static com.norverex.android.gui.activity.ContactsSteps.contextMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.norverex.android.R;
import com.norverex.core.location.CellInfo;
import com.norverex.core.location.GPSInfo;
import com.norverex.core.model.contact.ContactExtendedProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** A contact's profile (extended profile, avatar) and location, opened from its row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactsProfileTest {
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
    public void profileAvatarAndLocation() throws Exception {
        long ann = Registration.register(mServer, 38580, "ann@example.org", "secret1");
        long bob = Registration.register(mServer, 38580, "bob@example.org", "secret2");
        standin.Premium.grant(mServer, "ann@example.org"); // other accounts' avatars are shown to premium accounts
        Peer bobPeer = ContactsSteps.befriend("bob@example.org", "secret2", bob, "ann@example.org", "secret1", ann);
        ContactExtendedProfile profile = new ContactExtendedProfile();
        profile.setFirstName("Robert");
        profile.setSurname("Stone");
        profile.setAbout("Builds bridges");
        bobPeer.jswitch.sendExtendedProfileUpdate(profile);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 40 by 30 bitmap compressed to JPEG. Only its width, 40, is checked later,
        // against the avatar's drawable.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bobPeer.jswitch.sendUpdateAvatar(jpeg.toByteArray(), -1);
        // GPSInfo takes longitude before latitude here, as the map checks show: -0.1276 and
        // 51.5072 become the centre's longitude and latitude.
        bobPeer.jswitch.sendLocationInfo(new CellInfo[] {null}, new GPSInfo(-0.1276, 51.5072, 20), null);

        ContactsActivity contacts = ContactsSteps.contactsTab(SignInSteps.signIn("ann@example.org", "secret1"));
        assertShown("Online (1)\n  bob\n  Online\n  [GB] London");

        contextMenu(contacts, "bob", R.id.menu_contact_properties);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ContactProfileActivity, 5000));
        assertShown("Robert Stone");
        assertShown("Builds bridges");
        ImageView avatar = (ImageView) Host.current().findViewById(R.id.Avatar);
        // The test treats the FIT_CENTER scale type as the sign that the avatar has been loaded,
        // and waits up to 10 s for it before reading the drawable.
        assertTrue(Host.runUntil(() -> avatar.getScaleType() == ImageView.ScaleType.FIT_CENTER, 10000));
        assertEquals(40, avatar.getDrawable().getIntrinsicWidth());
        Host.current().finish();

        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 5000));
        contextMenu(contacts, "bob", R.id.menu_contact_location);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ContactMapActivity, 5000));
        MapView map = (MapView) Host.current().findViewById(R.id.map_view_id);
        // MapView works in microdegrees: 51.5072 × 1e6 = 51507200 and -0.1276 × 1e6 = -127600. A
        // tolerance of one allows for rounding.
        assertEquals(51507200, map.getMapCenter().getLatitudeE6(), 1);
        assertEquals(-127600, map.getMapCenter().getLongitudeE6(), 1);
        // The first overlay is expected to hold the people shown on the map, here Bob alone.
        ItemizedOverlay<?> people = (ItemizedOverlay<?>) map.getOverlays().get(0);
        assertEquals(1, people.size());
        assertEquals("bob", people.getItem(0).getTitle());
    }
}
