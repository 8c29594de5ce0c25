package com.norverex.android.gui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.core.model.contact.ContactData;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import standin.Peer;
import su.quavovo.android.quavovo.Host;

/** Steps the contact tests share: the Contacts tab and its rows' context menu. */
final class ContactsSteps {

    private ContactsSteps() {
    }

    /** The Contacts tab's activity. */
    static ContactsActivity contactsTab(MainActivity main) {
        main.getTabHost().setCurrentTab(0);
        ContactsActivity contacts = (ContactsActivity) main.getLocalActivityManager().getActivity(ContactsActivity.class.getCanonicalName());
        assertNotNull(contacts);
        return contacts;
    }

    /** Makes the two accounts each other's contacts through the core client; the second is signed out again. */
    static Peer befriend(String email, String password, long id, String otherEmail, String otherPassword, long otherId) throws Exception {
        Peer peer = Peer.signedIn(38535, email, password);
        peer.jswitch.sendAddPersonalContact(otherEmail, null);
        Peer other = Peer.signedIn(38535, otherEmail, otherPassword);
        assertNotNull(other.next("invite:" + id));
        other.jswitch.sendAddPersonalContact(email, null);
        assertNotNull(other.next("personal:" + id));
        assertNotNull(peer.next("personal:" + otherId));
        other.jswitch.sendSignOut(0);
        return peer;
    }

    static void assertShown(String text) {
        assertTrue(text + " not in\n" + Host.screen(), Host.runUntil(() -> Host.screen().contains(text), 10000));
    }

    /** Long-presses the contact's row and picks the item of that id from the context menu shown. */
    static void contextMenu(ContactsActivity contacts, String name, int itemId) {
        assertTrue(name + " has no row in\n" + Host.screen(), Host.runUntil(() -> row(contacts, name) != null, 5000));
        contacts.openContextMenu(row(contacts, name));
        pick(itemId);
    }

    private static View row(ContactsActivity contacts, String name) {
        ExpandableListView list = contacts.getExpandableListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView caption = (TextView) list.getChildAt(i).findViewById(R.id.TextFirstLine);
            if (caption != null && caption.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Picks the item of that id from the menu dialog on screen; fails when the menu does not show it. */
    static void pick(int itemId) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                Host.run(100);
                return;
            }
        }
        fail("menu item not shown");
    }

    /** The next details of that contact the peer receives that match, while the app runs. */
    static ContactData detail(Peer peer, long id, Predicate<ContactData> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Host.run(20);
            ContactData c = (ContactData) peer.next("detail:" + id, 20);
            if (c != null && match.test(c)) {
                return c;
            }
        }
        fail("no matching details of " + id);
        return null;
    }

    /** Answers the alert on screen with its positive button. */
    static void confirm() {
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
            && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() == null, 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
