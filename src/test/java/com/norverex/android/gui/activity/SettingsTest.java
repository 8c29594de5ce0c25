/*
 * Sets four preferences in SettingsActivity and checks each one where the app uses it. Before the
 * app signs in, raw peers make bob ann's contact and have ann create a group. Ann then signs in on
 * the app, sets chat size to large and private notifications to vibrate, taps the join/leave and
 * run-at-start-up preferences, and returns to the main screen. Bob then joins and writes. The test
 * checks, in order, the group's stored messages, the notification, the chat text size and a
 * sign-in from the boot broadcast. The boot check comes last because it signs ann out.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.android.service.NorverexService;
import com.norverex.android.gui.activity.chat.ChatActivity;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.MessageController;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** Preferences chosen in SettingsActivity (from the Contacts menu) are read back by the code that uses them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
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
    public void eachSettingIsReadBackWhereItIsUsed() throws Exception {
        long ann = Registration.register(mServer, 38580, "ann@example.org", "secret1");
        long bob = Registration.register(mServer, 38580, "bob@example.org", "secret2");
        // Before Ann signs in on the app: Bob is her contact and she has a group.
        Peer annBefore = Peer.signedIn(38535, "ann@example.org", "secret1");
        Peer bobPeer = Peer.signedIn(38535, "bob@example.org", "secret2");
        annBefore.jswitch.sendAddPersonalContact(bob, "Hi");
        // Each next call waits for the event, so bob accepts only after the invite reached him,
        // and ann's contact exists before she signs out.
        bobPeer.next("invite:" + ann);
        bobPeer.jswitch.sendAcceptContactInvitation(ann);
        annBefore.next("personal:" + bob);
        annBefore.jswitch.sendGroupCreate("teatime", "Tea");
        long group = ((GroupData) annBefore.next("group:teatime")).getId();
        // The raw session signs out before the app signs in with the same account.
        annBefore.jswitch.sendSignOut(0);

        MainActivity main = SignInSteps.signIn("ann@example.org", "secret1", true);
        // The main screen's current tab is ContactsActivity, whose menu opens the settings.
        ContactsActivity contacts = (ContactsActivity) main.getCurrentActivity();
        shadowOf(contacts).clickMenuItem(R.id.menu_settings_id);
        assertTrue(Host.runUntil(() -> Host.current() instanceof SettingsActivity, 5000));
        SettingsActivity settings = (SettingsActivity) Host.current();
        OwnAccountSteps.choose(settings, "chatSizePref", settings.getString(R.string.large));
        OwnAccountSteps.choose(settings, "privateNotificationPref", settings.getString(R.string.vibrate));
        // tap first opens the nested screen holding the preference when that preference is not on
        // the top list.
        OwnAccountSteps.tap(settings, settings.findPreference("showGroupJoinsLeavesPref"));
        OwnAccountSteps.tap(settings, settings.findPreference("runAtStartUpPref"));
        settings.onBackPressed();
        // Back must return to the same MainActivity instance.
        assertTrue(Host.runUntil(() -> Host.current() == main, 5000));

        // Bob joins Ann's group and writes there and to Ann.
        bobPeer.jswitch.sendGroupJoinRequest("teatime");
        // Bob's group event is awaited so he is a member before he writes there.
        bobPeer.next("group:teatime");
        bobPeer.sendGroup(group, "hello all");
        bobPeer.send(ann, "Hi Ann");
        // Joins and leaves off: the group holds Bob's message and no join line before it.
        assertTrue(Host.runUntil(() -> texts(group).contains("hello all"), 10000));
        // Exact equality means only bob's one message is stored; a join line would add another
        // line before it.
        assertEquals("hello all\n", texts(group));
        // Vibrate: the notification vibrates without sound.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Host.runUntil(() -> message(nm) != null, 10000));
        // The vibrate flag must be set in defaults and no sound attached.
        assertTrue((message(nm).defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertNull(message(nm).sound);
        // From API 26 the channel's own sound would sound every notification, muted or not: it has none.
        assertNull(nm.getNotificationChannel(message(nm).getChannelId()).getSound());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator reports a positive duration, so the vibrator actually ran.
        assertTrue(shadowOf(vibrator).getMilliseconds() > 0);

        // Large chat text: Bob's line in the chat opened from the Contacts tab.
        ExpandableListView people = contacts.getExpandableListView();
        assertTrue(Host.runUntil(() -> find(people, "bob") != null, 10000));
        View bobRow = find(people, "bob");
        // The click uses the row's position in the expandable list, which find makes possible by
        // returning the list's child row.
        people.performItemClick(bobRow, people.getPositionForView(bobRow), 0);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ChatActivity, 5000));
        ChatActivity chat = (ChatActivity) Host.current();
        assertTrue(Host.runUntil(() -> find(chat.getListView(), "Hi Ann") != null, 10000));
        TextView line = (TextView) find(chat.getListView(), "Hi Ann");
        // The line's size must match the large_text style, within 0.01, and differ from
        // normal_text, so the check fails if the two styles give the same size.
        assertEquals(size(R.style.large_text), line.getTextSize(), 0.01f);
        assertNotEquals(size(R.style.normal_text), line.getTextSize(), 0.01f);
        chat.onBackPressed();

        // Run at start-up: signed out, the boot broadcast signs Ann in again.
        assertTrue(Host.runUntil(() -> Host.current() == main, 5000));
        assertTrue(Host.menu(R.id.menu_exit_id));
        // Waits until the sign-out is complete on all three counts, so the boot broadcast starts
        // from a fully signed-out state.
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity && !MyAccountController.getInstance().isOnline()
                && Host.service(NorverexService.class) == null, 10000));
        // With run at start-up on, the boot broadcast alone must bring MainActivity back within 15
        // s.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 15000));
    }

    /** The texts of the group's messages on the app. */
    private static String texts(long group) {
        // Joins the text of each stored message, decoded as UTF-8, with a newline after each. One
        // message "hello all" gives "hello all\n". The result is empty when the group or its
        // messages are not there yet.
        StringBuilder sb = new StringBuilder();
        GroupData g = GroupController.getInstance().getGroup(group);
        if (g != null && MessageController.getInstance().getMessages(g) != null) {
            for (MessageData m : MessageController.getInstance().getMessages(g).toArray()) {
                sb.append(new String(m.getMessageBytes(), StandardCharsets.UTF_8)).append('\n');
            }
        }
        return sb.toString();
    }

    private static Notification message(NotificationManager nm) {
        // Returns the first notification whose ticker ends with ": Hi Ann", whatever sender name
        // comes before it, or null if there is none.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (String.valueOf(n.tickerText).endsWith(": Hi Ann")) {
                return n;
            }
        }
        return null;
    }

    /** The text size a TextView gets from this style. */
    private static float size(int style) {
        // Applies the style to a fresh TextView so the expected size is worked out from the same
        // resources as the chat line's size.
        TextView v = new TextView(RuntimeEnvironment.getApplication());
        v.setTextAppearance(RuntimeEnvironment.getApplication(), style);
        return v.getTextSize();
    }

    /** The text view showing exactly this text under the view, or null. */
    private static View find(View v, String text) {
        // Matches the whole text exactly through contentEquals, searching depth-first.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    // Directly under an ExpandableListView it returns the list's child row instead
                    // of the inner TextView, because performItemClick and getPositionForView need
                    // the row.
                    return v instanceof ExpandableListView ? ((ViewGroup) v).getChildAt(i) : found;
                }
            }
        }
        return null;
    }
}
