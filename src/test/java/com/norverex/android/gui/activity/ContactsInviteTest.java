/*
 * Drives the contacts screen through one add, accept, remove, block and unblock cycle against a
 * local switch server. Two accounts take part as scripted peers signed in over the protocol, while
 * the third signs in through the GUI. Each GUI step is checked twice: assertShown compares the
 * rendered contact list, and the peers confirm that the server passed the change on to them.
 */
package com.norverex.android.gui.activity;

import static com.norverex.android.gui.activity.ContactsSteps.assertShown;
import static com.norverex.android.gui.activity.ContactsSteps.contextMenu;
import static com.norverex.android.gui.activity.ContactsSteps.detail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.norverex.android.R;
import com.norverex.core.constants.OnlineConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** Add a contact from the Contacts menu, accept an invitation, remove, block and unblock from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactsInviteTest {
    private SwitchServer mServer;

    @Before
    public void startServer() throws Exception {
        // A fresh server is started before and stopped after each test, so the accounts registered
        // below don't carry over between tests.
        mServer = SwitchServer.start(38535, 38536, 38580);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void addAcceptRemoveBlock() throws Exception {
        // Only the GUI user's id is kept, because the peers' expected events are keyed by it
        // ("invite:" or "personal:" plus that id).
        long ann = Registration.register(mServer, 38580, "ann@example.org", "secret1");
        Registration.register(mServer, 38580, "bob@example.org", "secret2");
        Registration.register(mServer, 38580, "carol@example.org", "secret3");
        Peer bobPeer = Peer.signedIn(38535, "bob@example.org", "secret2");
        Peer carolPeer = Peer.signedIn(38535, "carol@example.org", "secret3");
        ContactsActivity contacts = ContactsSteps.contactsTab(SignInSteps.signIn("ann@example.org", "secret1"));

        // Ann invites Bob from the Contacts menu; Bob accepts.
        assertTrue(shadowOf(contacts).clickMenuItem(R.id.menu_contact_add));
        // The test waits up to 5000 ms for the add-contact screen, because the field and button
        // lookups that follow need it to be current.
        assertTrue(Host.runUntil(() -> Host.current() instanceof AddContactActivity, 5000));
        ((EditText) Host.current().findViewById(R.id.email_field)).setText("bob@example.org");
        Host.current().findViewById(R.id.ButtonOk).performClick();
        // The test requires a non-null invitation event at the invited peer before that peer
        // accepts.
        assertNotNull(bobPeer.next("invite:" + ann));
        bobPeer.jswitch.sendAcceptContactInvitation(ann);
        assertShown("Online (1)\n  bob");
        assertNotNull(bobPeer.next("personal:" + ann));

        // Carol invites Ann; Ann accepts from Carol's row.
        carolPeer.jswitch.sendAddPersonalContact("ann@example.org", null);
        assertShown("carol");
        contextMenu(contacts, "carol", R.id.menu_accept_contact);
        assertNotNull(carolPeer.next("personal:" + ann));
        assertShown("Online (2)\n  bob\n  Online\n  on QuavoVo\n  carol");

        // Ann removes Bob.
        contextMenu(contacts, "bob", R.id.menu_contact_delete);
        ContactsSteps.confirm();
        // detail checks the peer's record of the GUI user against the predicate, so the removal
        // must have reached the other side.
        detail(bobPeer, ann, c -> !c.isPersonalContact());
        assertShown("Online (1)\n  carol");

        // Ann blocks, then unblocks Carol.
        contextMenu(contacts, "carol", R.id.menu_contact_block);
        assertShown("Blocked (1)\n  carol");
        // Blocking shows the GUI user to the peer as offline, and unblocking shows it online
        // again.
        detail(carolPeer, ann, c -> c.getOnlineStatus() == OnlineConstants.STATUS_OFFLINE);
        contextMenu(contacts, "carol", R.id.menu_contact_unblock);
        assertShown("Online (1)\n  carol");
        detail(carolPeer, ann, c -> c.getOnlineStatus() == OnlineConstants.STATUS_ONLINE);
        contextMenu(contacts, "carol", R.id.menu_contact_block);
        assertShown("Blocked (1)\n  carol");
    }
}
