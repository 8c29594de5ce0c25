/*
 * Checks the figures GroupStatsActivity shows for a group against three messages a raw Peer sends
 * into it: two texts and one image. The app account never joins the group. Instead, the activity
 * is started directly with the group's id. The test waits for the line count, then reads the other
 * views at once. Worked example: "Hello all :)" gives 3 words and "Any news today?" gives 3, so 6
 * words over 3 lines is 2.0. One "?" gives one question, and one ":)" gives one happy face.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** GroupStatsActivity shows the figures the stand-in counts from the group's messages. */
@RunWith(RobolectricTestRunner.class)
public class GroupStatsTest {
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
    public void stats() throws Exception {
        Registration.register(mServer, 38580, "ann@example.org", "secret1");
        Registration.register(mServer, 38580, "bob@example.org", "secret2");
        Peer bobPeer = Peer.signedIn(38535, "bob@example.org", "secret2");
        bobPeer.jswitch.sendGroupCreate("club", null);
        // The group the server returns supplies the id used both for sending and for opening the
        // stats screen.
        GroupData club = (GroupData) bobPeer.next("group:club");
        bobPeer.sendGroup(club.getId(), "Hello all :)");
        bobPeer.sendGroup(club.getId(), "Any news today?");
        // The third message is an outbound image of three bytes with type "image/jpeg". It counts
        // as a line with no words, which is why 6 words over 3 lines gives "2.0".
        bobPeer.jswitch.sendMessage(MessageData.createOutboundMsg(club, new byte[] {1, 2, 3}, true, "image/jpeg", null));

        GroupStatsActivity.startActivity(SignInSteps.signIn("ann@example.org", "secret1"), club.getId());
        assertTrue(Host.runUntil(() -> Host.current() instanceof GroupStatsActivity, 5000));
        GroupStatsActivity stats = (GroupStatsActivity) Host.current();
        // Only the line count is polled, for up to 10 s. Once it reads "3", the other fields are
        // read without waiting. On timeout, the failure message shows the whole screen.
        assertTrue(Host.screen(), Host.runUntil(() -> text(stats, R.id.text_view_num_lines).equals("3"), 10000));
        assertEquals("6", text(stats, R.id.text_view_num_words));
        assertEquals("2.0", text(stats, R.id.text_view_average_wpls));
        assertEquals("1", text(stats, R.id.text_view_num_questions));
        assertEquals("1", text(stats, R.id.text_view_num_happy));
        assertEquals("0", text(stats, R.id.text_view_num_sad));
        // The pie: two texts, one picture, no voice clip.
        String pie = shadowOf((WebView) stats.findViewById(R.id.WebViewMessagePie)).getLastLoadDataWithBaseURL().data;
        // The pie's data is read from the last HTML loaded into the WebView through Robolectric's
        // shadow, so an earlier load would not be seen.
        assertTrue(pie, pie.contains("&chd=t:2,1,0"));
    }

    /**
     * Returns the view's current text as a String, so expected values such as "2.0" must match
     * exactly.
     */
    private static String text(GroupStatsActivity stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }
}
