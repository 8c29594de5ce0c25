/*
 * Drives a group's member list through owner moderation from start to finish. A new SwitchServer
 * for each test holds three registered accounts. The owner creates the group over a raw Peer and
 * signs out, and the two others join it the same way. The owner then signs in on the app, opens
 * GroupActivity from the Groups tab and uses GroupSteps' context menus on member rows. Each action
 * is checked on the app's screen text and on the event other peers receive, and the steps must run
 * in this order because each relies on the roles left by the one before.
 */
package com.norverex.android.gui.activity;

import static com.norverex.android.gui.activity.GroupSteps.contextMenu;
import static com.norverex.android.gui.activity.GroupSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.ListView;

import com.norverex.core.constants.GroupAdminConstants;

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

/** GroupActivity lists the members; the owner's admin, mod, silence, kick and ban change the member everywhere. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class GroupMembersTest {
    private SwitchServer mServer;

    @Before
    public void startServer() throws Exception {
        // A fresh server for every test, stopped in stopServer, so accounts and groups from one
        // test never reach another.
        mServer = SwitchServer.start(38535, 38536, 38580);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void membersAndModeration() throws Exception {
        Registration.register(mServer, 38580, "ann@example.org", "secret1");
        // The member ids are kept because the peers' "admin:" and "left:" events are keyed by the
        // id of the member they concern.
        long bob = Registration.register(mServer, 38580, "bob@example.org", "secret2");
        long carol = Registration.register(mServer, 38580, "carol@example.org", "secret3");
        Peer annBefore = Peer.signedIn(38535, "ann@example.org", "secret1");
        annBefore.jswitch.sendGroupCreate("club", null);
        assertNotNull(annBefore.next("group:club"));
        // The owner's raw session ends here, before the app signs in with the same account below.
        annBefore.jswitch.sendSignOut(0);
        Peer bobPeer = Peer.signedIn(38535, "bob@example.org", "secret2");
        bobPeer.jswitch.sendGroupJoinRequest("club");
        assertNotNull(bobPeer.next("group:club"));
        Peer carolPeer = Peer.signedIn(38535, "carol@example.org", "secret3");
        carolPeer.jswitch.sendGroupJoinRequest("club");
        assertNotNull(carolPeer.next("group:club"));

        ListView groups = GroupSteps.groupsTab(SignInSteps.signIn("ann@example.org", "secret1")).getListView();
        groups.performItemClick(row(groups, "club"), 0, 0);
        assertTrue(Host.runUntil(() -> Host.current() instanceof GroupActivity, 5000));
        ExpandableListView members = ((GroupActivity) Host.current()).getExpandableListView();
        // Waiting for the last joiner's row makes sure all three members are listed before the
        // screen text is checked for "Online (3)" with the owner first.
        row(members, "carol");
        assertTrue(Host.screen(), Host.screen().contains("Online (3)\n  ann\n  Owner"));

        contextMenu(row(members, "bob"), "Admin");
        assertTrue(Host.runUntil(() -> Host.screen().contains("bob\n  Admin"), 10000));
        // Making bob admin is seen by bob himself and by the other member, both under bob's id.
        assertEquals(GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER, bobPeer.next("admin:" + bob));
        assertEquals(GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER, carolPeer.next("admin:" + bob));

        contextMenu(row(members, "carol"), "Moderator");
        assertTrue(Host.runUntil(() -> Host.screen().contains("carol\n  Moderator"), 10000));
        assertEquals(GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER, carolPeer.next("admin:" + carol));

        contextMenu(row(members, "carol"), "Silence");
        assertTrue(Host.runUntil(() -> Host.screen().contains("carol\n  Silenced"), 10000));
        assertEquals(GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER, carolPeer.next("admin:" + carol));

        contextMenu(row(members, "carol"), "Kick");
        // A kick removes carol's row from the list, and bob's peer gets a "left:" event under
        // carol's id.
        assertTrue(Host.runUntil(() -> !GroupSteps.shown(members, "carol"), 10000));
        assertNotNull(bobPeer.next("left:" + carol));

        contextMenu(row(members, "bob"), "Ban");
        // After the ban, bob is listed alone under "Offline (1)" with the "Ban" label, and his
        // peer gets the ban action under his own id.
        assertTrue(Host.runUntil(() -> Host.screen().contains("Offline (1)\n  bob\n  Ban"), 10000));
        assertEquals(GroupAdminConstants.GROUP_ACTION_BAN_MEMBER, bobPeer.next("admin:" + bob));
    }
}
