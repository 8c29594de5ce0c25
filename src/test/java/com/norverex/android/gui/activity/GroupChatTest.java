/*
 * Builds a group with core-client peers before Ann signs in: Bob creates club, Carol joins, and
 * Ann joins through a session that is then ended. In the app Ann opens club from the Groups tab,
 * then its row in GroupActivity, which leads to the chat. Her message must reach both Bob and
 * Carol. Bob's reply must show in her chat and also reach Carol.
 */
package com.norverex.android.gui.activity;

import static com.norverex.android.gui.activity.GroupSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.norverex.android.R;
import com.norverex.android.gui.activity.chat.ChatActivity;
import com.norverex.core.model.group.GroupData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** Tapping a group opens its chat; a message there reaches every other member, and theirs shows in it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class GroupChatTest {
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
    public void groupChat() throws Exception {
        Registration.register(mServer, 38580, "ann@example.org", "secret1");
        Registration.register(mServer, 38580, "bob@example.org", "secret2");
        Registration.register(mServer, 38580, "carol@example.org", "secret3");
        Peer bobPeer = Peer.signedIn(38535, "bob@example.org", "secret2");
        bobPeer.jswitch.sendGroupCreate("club", null);
        // The GroupData Bob receives carries the id that sendGroup needs later.
        GroupData club = (GroupData) bobPeer.next("group:club");
        Peer carolPeer = Peer.signedIn(38535, "carol@example.org", "secret3");
        carolPeer.jswitch.sendGroupJoinRequest("club");
        assertNotNull(carolPeer.next("group:club"));
        Peer annBefore = Peer.signedIn(38535, "ann@example.org", "secret1");
        annBefore.jswitch.sendGroupJoinRequest("club");
        assertNotNull(annBefore.next("group:club"));
        // Ann's session is ended before the app signs her in, since a second sign-in of one
        // account ghosts the first.
        annBefore.jswitch.sendSignOut(0);

        ListView groups = GroupSteps.groupsTab(SignInSteps.signIn("ann@example.org", "secret1")).getListView();
        // Position 0 assumes club is the first row in Ann's group list.
        groups.performItemClick(row(groups, "club"), 0, 0);
        assertTrue(Host.runUntil(() -> Host.current() instanceof GroupActivity, 5000));
        ExpandableListView list = ((GroupActivity) Host.current()).getExpandableListView();
        View groupRow = row(list, "club");
        // getPositionForView gives the row's position in the expandable list, which the click
        // handler receives.
        list.performItemClick(groupRow, list.getPositionForView(groupRow), 0);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ChatActivity, 5000));
        ChatActivity chat = (ChatActivity) Host.current();

        ((EditText) chat.findViewById(R.id.message_editor)).setText("Hello club");
        chat.findViewById(R.id.send_button).performClick();
        assertEquals("Hello club", bobPeer.next("message"));
        assertEquals("Hello club", carolPeer.next("message"));

        bobPeer.sendGroup(club.getId(), "Hi Ann");
        // Bob is expected under the Owner label, since he created the group.
        assertTrue(Host.runUntil(() -> Host.screen().contains("bob\n  Owner\n  Hi Ann"), 10000));
        assertEquals("Hi Ann", carolPeer.next("message"));
    }
}
