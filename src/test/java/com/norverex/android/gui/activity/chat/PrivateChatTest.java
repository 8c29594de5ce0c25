/*
 * Runs a private chat between the app, signed in as Ann, and a core-client peer for Bob, all
 * through a SwitchServer started per test. The test covers text, pictures and voice clips both
 * ways, and loading history by pulling the list down. It also covers playing a clip, copying text
 * from the context menu, and opening a picture full screen. The rows, messageRow and row helpers
 * only read the ListView's laid-out children, and the tall screen qualifier keeps every message
 * among them. Each step waits for the list to show the expected rows before the next.
 */
package com.norverex.android.gui.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norverex.android.gui.activity.SignInSteps;
import com.norverex.android.R;
import com.norverex.android.gui.activity.ContactsActivity;
import com.norverex.android.gui.activity.ImageGalleryActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.core.model.message.MessageData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** A private chat between the app (Ann) and another account (Bob) through ChatActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class PrivateChatTest {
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
    public void chat() throws Exception {
        // register returns the account id that send and the invite or contact event names are
        // keyed by.
        long ann = Registration.register(mServer, 38580, "ann@example.org", "secret1");
        long bob = Registration.register(mServer, 38580, "bob@example.org", "secret2");
        // Ann and Bob become contacts and talk once before Ann signs in on the app.
        Peer bobPeer = Peer.signedIn(38535, "bob@example.org", "secret2");
        // This exchange happens before the app signs in, so these two messages are history. They
        // only show up in the chat after the pull-down further on.
        Peer annBefore = ChatSteps.befriend(ann, bob, bobPeer);
        annBefore.send(bob, "old one");
        // Bob's peer hands back the message object for a "mesg" event, while Ann's "message" event
        // already yields the text.
        assertEquals("old one", text(bobPeer.next("mesg")));
        bobPeer.send(ann, "old two");
        assertEquals("old two", annBefore.next("message"));
        annBefore.jswitch.sendSignOut(0);

        // Ann taps Bob in her contacts.
        MainActivity main = SignInSteps.signIn("ann@example.org", "secret1");
        // The Contacts tab's activity is fetched by its class's canonical name, the id it is kept
        // under in the local activity manager.
        ContactsActivity contacts = (ContactsActivity) main.getLocalActivityManager().getActivity(ContactsActivity.class.getCanonicalName());
        ExpandableListView people = contacts.getExpandableListView();
        // Contact rows are filled in asynchronously, so the row is polled for before it is
        // clicked.
        assertTrue(Host.screen(), Host.runUntil(() -> row(people, "bob") != null, 10000));
        View bobRow = row(people, "bob");
        people.performItemClick(bobRow, people.getPositionForView(bobRow), 0);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ChatActivity, 5000));
        ChatActivity chat = (ChatActivity) Host.current();

        // A text each way, and a picture from Bob.
        ((EditText) chat.findViewById(R.id.message_editor)).setText("Hello Bob");
        chat.findViewById(R.id.send_button).performClick();
        // A blank 64x48 JPEG in the cache directory; it serves both as Bob's picture and as the
        // gallery pick below.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        bobPeer.send(ann, "Hello Ann");
        bobPeer.send(ann, Files.readAllBytes(jpeg.toPath()), "image/jpeg");
        // 3200 bytes of 7 make Bob's clip; the later playback check looks for at least this many
        // bytes and a first byte of 7.
        byte[] bobsVoice = new byte[3200];
        Arrays.fill(bobsVoice, (byte) 7);
        bobPeer.send(ann, bobsVoice, "audio/x-speex");
        // Four rows: Ann's text, Bob's text, Bob's picture and Bob's clip.
        assertTrue(Host.runUntil(() -> rows(chat).size() == 4, 10000));

        // A picture from the gallery: the gallery's answer comes back to the chat.
        chat.findViewById(R.id.gallery_btn).performClick();
        // Lets the gallery button's request go out before the result is handed back.
        Host.run(100);
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
        shadowOf(chat.getContentResolver()).registerInputStream(picked, new FileInputStream(jpeg));
        // The result goes to the request that left the app, answering with the picked URI whose
        // stream now serves the JPEG.
        shadowOf(chat).receiveResult(Host.outside(), Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(Host.runUntil(() -> rows(chat).size() == 5, 10000));

        // A voice clip, once the microphone is allowed, recorded until Send is pressed.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (byte) 5);
                return size;
            }
        });
        // The first press only asks for microphone permission; the second one, after the grant,
        // starts recording.
        chat.findViewById(R.id.voice_btn).performClick();
        Host.run(100);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Host.outside().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.voice_btn).performClick();
        // Lets the recorder run before the dialog's positive button stops it and sends the clip.
        Host.run(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ann's and Bob's items in the order they were sent; the second picture and clip are
        // Ann's.
        List<String> shown = List.of("Hello Bob", "Hello Ann", "[picture]", "[voice]", "[picture]", "[voice]");
        assertTrue(rows(chat).toString(), Host.runUntil(() -> rows(chat).equals(shown), 10000));
        // Bob's peer receives Ann's three messages in the order she sent them: text, picture, then
        // clip.
        assertEquals("Hello Bob", text(bobPeer.next("mesg")));
        assertEquals("image/jpeg", ((MessageData) bobPeer.next("mesg")).getMimeType());
        MessageData clip = (MessageData) bobPeer.next("mesg");
        assertEquals("audio/x-speex", clip.getMimeType());
        assertTrue(clip.getMessageBytes().length > 0);
        assertEquals(5, clip.getMessageBytes()[0]);

        // Pulling the list down loads the older messages above.
        ListView messages = chat.getListView();
        // Down near the top at y=5 and up at y=400 is a downward pull of the list, which loads the
        // older messages.
        touch(messages, MotionEvent.ACTION_DOWN, 5);
        touch(messages, MotionEvent.ACTION_MOVE, 400);
        touch(messages, MotionEvent.ACTION_UP, 400);
        // The two pre-sign-in messages must appear above everything shown so far.
        List<String> withHistory = new ArrayList<>(List.of("old one", "old two"));
        withHistory.addAll(shown);
        assertTrue(rows(chat).toString(), Host.runUntil(() -> rows(chat).equals(withHistory), 10000));

        // Tapping Bob's clip plays it.
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // Collects every byte any audio track writes, for the playback check.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.write(data, 0, data.length));
        // messageRow returns the first match, and Bob's clip is the first voice row.
        View bobsClip = messageRow(chat, "[voice]");
        messages.performItemClick(bobsClip, messages.getPositionForView(bobsClip), 0);
        // At least the whole clip: the Notifier may still be auto-playing it from its arrival.
        assertTrue(Host.runUntil(() -> heard.size() >= 3200, 5000));
        // A first byte of 7 shows Bob's clip was played and not Ann's, whose bytes are 5.
        assertEquals(7, heard.toByteArray()[0]);

        // Copy text from a message's context menu.
        messages.showContextMenuForChild(messageRow(chat, "Hello Ann"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.menu_copy_text) {
                shadowOf(items).performItemClick(i);
            }
        }
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello Ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Bob's picture opens full screen.
        View picture = messageRow(chat, "[picture]");
        messages.performItemClick(picture, messages.getPositionForView(picture), 0);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ImageGalleryActivity, 5000));
        assertTrue(Host.runUntil(() -> ((ImageView) Host.current().findViewById(R.id.imageCurrent)).getDrawable() != null, 5000));

        // Back in the chat, the voice clip Ann sent is still listed.
        Host.current().finish();
        assertTrue(rows(chat).toString(), Host.runUntil(() -> Host.current() == chat && rows(chat).equals(withHistory), 5000));
    }

    /**
     * Message bytes are decoded as UTF-8.
     */
    private static String text(Object message) {
        return new String(((MessageData) message).getMessageBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Sends one touch event at x=50 on the given y, then runs the app for 50 so the list can react
     * before the next event.
     */
    private static void touch(View v, int action, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        Host.run(50);
    }

    /**
     * Returns null when no laid-out row shows the text, for example when the row is scrolled out
     * of view.
     */
    private static View messageRow(ChatActivity chat, String shown) {
        ListView list = chat.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown.equals(shown(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** What a message row shows: its text, [picture] once its picture is drawn, or [voice]; null for other rows. */
    private static String shown(View row) {
        View message = row.findViewById(R.id.message);
        if (message instanceof TextView) {
            return ((TextView) message).getText().toString();
        } else if (message instanceof ImageView) {
            // An image that is not drawn yet shows as "[ ]", so a comparison with "[picture]"
            // keeps failing until the image is drawn; the "play_pause" tag marks a voice row.
            return "play_pause".equals(message.getTag()) ? "[voice]" : ((ImageView) message).getDrawable() != null ? "[picture]" : "[ ]";
        }
        return null;
    }

    /**
     * Rows whose shown value is null, those without a message view, are left out.
     */
    private static List<String> rows(ChatActivity chat) {
        List<String> shown = new ArrayList<>();
        ListView list = chat.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i)) != null) {
                shown.add(shown(list.getChildAt(i)));
            }
        }
        return shown;
    }

    /**
     * Matches on a substring of all texts in the row, so "bob" also matches longer texts such as
     * an address; the first matching child wins.
     */
    private static View row(ExpandableListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Walks the view tree depth first, adding each TextView's text in tree order.
     */
    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
