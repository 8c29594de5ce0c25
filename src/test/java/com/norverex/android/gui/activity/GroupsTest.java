/*
 * Exercises the Groups tab from the app account's side. Before that, another account, bob, makes
 * two groups over a raw Peer and gives one of them a password through the web API. The app account
 * creates a group, is refused a taken name through a notification, and joins the open group. It
 * then joins the protected group through its password prompt, toggles mute twice and leaves.
 * Dialogs are driven with GroupSteps.answer and contextMenu, and the remote side is checked
 * through bob's peer events keyed by the app account's id.
 */
package com.norverex.android.gui.activity;

import static com.norverex.android.gui.activity.GroupSteps.answer;
import static com.norverex.android.gui.activity.GroupSteps.contextMenu;
import static com.norverex.android.gui.activity.GroupSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.ListView;

import com.norverex.android.R;
import com.norverex.core.integration.CustomResponseListener;
import com.norverex.core.model.group.GroupData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** The Groups tab lists the account's groups; create, join (a protected one asks its password), mute, leave. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class GroupsTest {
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
    public void groupsTab() throws Exception {
        long ann = Registration.register(mServer, 38580, "ann@example.org", "secret1");
        long bob = Registration.register(mServer, 38580, "bob@example.org", "secret2");
        Peer bobPeer = Peer.signedIn(38535, "bob@example.org", "secret2");
        bobPeer.jswitch.sendGroupCreate("bobs", null);
        bobPeer.jswitch.sendGroupCreate("vault", null);
        // Only vault's event is awaited, because its id is needed for the password update that
        // follows.
        GroupData vault = (GroupData) bobPeer.next("group:vault");
        // Bob, its owner, gives "vault" a password through the web API.
        bobPeer.jswitch.sendUrlQuery("api", "action=norverex.group.update&user_id=" + bob + "&group_id=" + vault.getId() + "&password=pw",
            null, null, new CustomResponseListener(new Object()));

        GroupsActivity groups = GroupSteps.groupsTab(SignInSteps.signIn("ann@example.org", "secret1"));
        ListView list = groups.getListView();

        // The menu item opens the name dialog. The 100 ms run lets it show before answer reads the
        // latest dialog.
        shadowOf(groups).clickMenuItem(R.id.menu_create_group);
        Host.run(100);
        answer(R.id.group_name, "Anns");
        // The name was typed as "Anns" but the row is awaited as "anns". Because row matches exact
        // text, this passes only if the list shows the name in lower case.
        row(list, "anns");
        // A newly created group counts only its creator as a member.
        assertTrue(Host.screen().contains("anns\n  Chat group\n  1 members"));

        // A taken name is refused: the service posts the server's answer.
        shadowOf(groups).clickMenuItem(R.id.menu_create_group);
        Host.run(100);
        answer(R.id.group_name, "bobs");
        // The refusal arrives as a notification whose text is checked exactly by notified, polled
        // for up to 10 s.
        assertTrue(Host.runUntil(() -> notified(groups, "Create group: The group already exists."), 10000));

        shadowOf(groups).clickMenuItem(R.id.menu_join_group);
        Host.run(100);
        answer(R.id.group_name, "bobs");
        row(list, "bobs");
        // After joining, "bobs" counts two members: its owner and the app account.
        assertTrue(Host.screen().contains("bobs\n  Chat group\n  2 members"));
        assertNotNull(bobPeer.next("joined:" + ann));

        shadowOf(groups).clickMenuItem(R.id.menu_join_group);
        Host.run(100);
        // The join dialog is kept so the wait below can detect a different dialog, the password
        // prompt, becoming the latest.
        AlertDialog join = answer(R.id.group_name, "vault");
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != join, 10000));
        assertEquals("This group needs a password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // After a further 200 ms exactly one prompt must still be showing, so a second copy of the
        // prompt would fail here.
        Host.run(200);
        assertEquals(1, passwordPrompts());
        answer(R.id.group_password, "pw");
        row(list, "vault");
        // Once the group is listed after the right password, no prompt is left showing.
        assertEquals(0, passwordPrompts());

        contextMenu(row(list, "vault"), "Mute / unmute");
        // The mute state appears as the drawable in RightListContainer, identified by the resource
        // it was created from. The row is looked up again after each toggle instead of reusing the
        // earlier view.
        ImageView muteIcon = (ImageView) row(list, "vault").findViewById(R.id.RightListContainer);
        assertEquals(R.drawable.status_muted, shadowOf(muteIcon.getDrawable()).getCreatedFromResId());
        contextMenu(row(list, "vault"), "Mute / unmute");
        muteIcon = (ImageView) row(list, "vault").findViewById(R.id.RightListContainer);
        assertEquals(R.drawable.status_unmuted, shadowOf(muteIcon.getDrawable()).getCreatedFromResId());

        contextMenu(row(list, "vault"), "Leave group");
        assertEquals("Leave this group?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Leaving asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> !GroupSteps.shown(list, "vault"), 10000));
        // The owner's peer sees the app account leave under the app account's id.
        assertNotNull(bobPeer.next("left:" + ann));
    }

    /** The password prompts on screen. */
    private static int passwordPrompts() {
        // Counts only dialogs still showing among those ShadowDialog has recorded, so prompts
        // already dismissed are not counted.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && "This group needs a password".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                n++;
            }
        }
        return n;
    }

    private static boolean notified(Context context, String text) {
        // Scans every notification posted so far for one whose EXTRA_TEXT equals text exactly. A
        // missing text becomes "null" through String.valueOf.
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }
}
