/*
 * Edits the signed-in account's own profile and checks that the edits survive a new sign-in and
 * that a picked avatar is served to another account. The flow opens UserProfileActivity from the
 * main menu and edits through EditProfileActivity's preferences with OwnAccountSteps.type and
 * choose, then goes back. It taps the avatar and answers the chooser intent with a 64×48 JPEG.
 * Bob's raw Peer then requests ann's avatar until bytes arrive. Finally the test goes back to the
 * main screen, signs out and in again, and looks for the saved name, about text and gender on
 * screen.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;

import com.norverex.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import standin.Peer;
import standin.Registration;
import standin.SwitchServer;
import su.quavovo.android.quavovo.Host;

/** Own profile edited in EditProfileActivity, saved on the stand-in; a new avatar reaches another account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ProfileTest {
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
    public void editedProfileIsShownAfterANewSignInAndTheAvatarReachesOthers() throws Exception {
        long annId = Registration.register(mServer, 38580, "ann@example.org", "secret1");
        Registration.register(mServer, 38580, "bob@example.org", "secret2");
        SignInSteps.signIn("ann@example.org", "secret1");

        TabActivity userProfile = OwnAccountSteps.openUserProfile();
        // The tab host's current activity is the own-profile ContactProfileActivity, which holds
        // both the edit menu and the avatar view.
        ContactProfileActivity own = (ContactProfileActivity) userProfile.getCurrentActivity();
        shadowOf(own).clickMenuItem(R.id.menu_edit_profile);
        assertTrue(Host.runUntil(() -> Host.current() instanceof EditProfileActivity, 5000));
        EditProfileActivity edit = (EditProfileActivity) Host.current();
        OwnAccountSteps.type(edit, "first_name", "Ann");
        OwnAccountSteps.type(edit, "surname", "Example");
        OwnAccountSteps.type(edit, "about_me", "Likes tea");
        OwnAccountSteps.choose(edit, "gender", edit.getString(R.string.female));
        edit.onBackPressed();
        // Back from editing must return to the same tab host instance, not a new one.
        assertTrue(Host.runUntil(() -> Host.current() == userProfile, 5000));

        // The avatar: tap it, the picker (another app) answers with a picture file.
        File picture = File.createTempFile("avatar", ".jpg");
        // A blank 64×48 RGB picture written as JPEG; its width of 64 is what the final check
        // expects.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        own.findViewById(R.id.Avatar).performClick();
        Host.run(100);
        Intent picker = Host.outside();
        // Tapping the avatar must send an ACTION_CHOOSER intent outside the app. The failure
        // message shows whatever intent, if any, was sent.
        assertTrue(String.valueOf(picker), picker != null && Intent.ACTION_CHOOSER.equals(picker.getAction()));
        // Delivers RESULT_OK with the picture's file Uri as the picker's answer. The 500 ms run
        // gives the app time to act on it before the other account asks.
        shadowOf(own).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Host.run(500);

        Peer bob = Peer.signedIn(38535, "bob@example.org", "secret2");
        // A one-element array lets the lambda below keep the last response, since a lambda can
        // only capture effectively final locals.
        final byte[][] seen = new byte[1][];
        // The request is repeated for up to 10 s while the answer is null or empty.
        assertTrue(Host.runUntil(() -> (seen[0] = bob.jswitch.sendAvatarRequest(annId, false, 150)) != null && seen[0].length > 0, 10000));
        // A decoded width of 64 matches the picture written above.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(seen[0])).getWidth());

        userProfile.onBackPressed();
        // The test must be back on MainActivity because signOutAndIn starts from the main screen's
        // menu.
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 5000));
        OwnAccountSteps.signOutAndIn("ann@example.org", "secret1");
        OwnAccountSteps.openUserProfile();
        // "Ann Example" is the first name and surname shown together. The gender is looked for by
        // its string resource.
        assertTrue(Host.screen(), Host.runUntil(() -> Host.screen().contains("Ann Example") && Host.screen().contains("Likes tea")
            && Host.screen().contains(edit.getString(R.string.female)), 5000));
    }
}
