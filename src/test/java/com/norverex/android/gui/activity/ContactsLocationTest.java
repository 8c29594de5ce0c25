/*
 * Checks that a GPS position simulated on the Robolectric location service before sign-in is sent
 * by the app with Ann's details and reaches Bob, her contact, with its coordinates and a place
 * name. The SwitchServer is started before each test and stopped after it. Bob's peer is left
 * signed in by befriend, so it can receive Ann's details.
 */
package com.norverex.android.gui.activity;

import static com.norverex.android.gui.activity.ContactsSteps.detail;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.norverex.core.model.contact.ContactData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;

/** The device's location, read by AndroidCellIdLocator at sign-in, reaches the stand-in and the contact's profile for others. */
@RunWith(RobolectricTestRunner.class)
public class ContactsLocationTest {
    private SwitchServer mServer;

    @Before
    public void startServer() throws Exception {
        // A new server for each test keeps one test's accounts out of the next. Registration and
        // Peer are then given the ports passed here.
        mServer = SwitchServer.start(38535, 38536, 38580);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void deviceLocationReachesContacts() throws Exception {
        long ann = Registration.register(mServer, 38580, "ann@example.org", "secret1");
        long bob = Registration.register(mServer, 38580, "bob@example.org", "secret2");
        Peer bobPeer = ContactsSteps.befriend("bob@example.org", "secret2", bob, "ann@example.org", "secret1", ann);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The position is put on an enabled GPS provider, so the app finds it on that provider
        // when it reads the location at sign-in.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setAccuracy(15);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);

        SignInSteps.signIn("ann@example.org", "secret1");

        // detail runs the app in 20 ms steps and takes Ann's details from Bob's peer for up to 15
        // s. Any details that arrive without geographic coordinates are skipped.
        ContactData seen = detail(bobPeer, ann, c -> c.getLocation() != null && c.getLocation().hasGeographicCoordinates());
        assertEquals(48.8566, seen.getLocation().getLat(), 1e-6);
        assertEquals(2.3522, seen.getLocation().getLon(), 1e-6);
        assertEquals("Paris", seen.getLocation().getName());
    }
}
