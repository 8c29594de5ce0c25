/*
 * Checks that Bob's row on Ann's Contacts tab moves between the Online and Offline sections as his
 * core-client session ends and a new one starts. assertShown polls Host.screen's text for up to 10
 * s until it contains the expected string, section heading and indented lines included.
 */
package com.norverex.android.gui.activity;

import static com.norverex.android.gui.activity.ContactsSteps.assertShown;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;

/** The Contacts tab lists contacts in their sections; another account going on- or offline moves its row. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPresenceTest {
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
    public void presenceMovesTheRow() throws Exception {
        long ann = Registration.register(mServer, 38580, "ann@example.org", "secret1");
        long bob = Registration.register(mServer, 38580, "bob@example.org", "secret2");
        Peer bobPeer = ContactsSteps.befriend("bob@example.org", "secret2", bob, "ann@example.org", "secret1", ann);

        ContactsSteps.contactsTab(SignInSteps.signIn("ann@example.org", "secret1"));
        // befriend leaves Bob's peer signed in, so he is listed online when Ann's tab first shows.
        assertShown("Online (1)\n  bob\n  Online");

        bobPeer.jswitch.sendSignOut(0);
        assertShown("Offline (1)\n  bob\n  Offline");

        // This starts a new session for Bob. Its Peer is not kept, as only the row's return to
        // Online is checked.
        Peer.signedIn(38535, "bob@example.org", "secret2");
        assertShown("Online (1)\n  bob\n  Online");
    }
}
