package com.norverex.android.gui.activity.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.norverex.android.R;
import com.norverex.android.gui.activity.LoginActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.gui.activity.SignInActivity;

import standin.Peer;
import su.quavovo.android.quavovo.Host;

/** Steps the chat tests share: two accounts made contacts, signing in through LoginActivity. */
final class ChatSteps {

    private ChatSteps() {
    }

    /** Ann invites Bob and he accepts, through the core client; Ann's client is returned, still signed in. */
    static Peer befriend(long ann, long bob, Peer bobPeer) throws Exception {
        Peer annPeer = Peer.signedIn(38535, "ann@example.org", "secret1");
        annPeer.jswitch.sendAddPersonalContact(bob, "Hi");
        assertNotNull(bobPeer.next("invite:" + ann));
        bobPeer.jswitch.sendAcceptContactInvitation(ann);
        assertNotNull(annPeer.next("personal:" + bob));
        return annPeer;
    }

    /** From the launcher through LoginActivity to MainActivity, as in SignInFlowTest. */
    static MainActivity signIn(String email, String password) {
        Host.launch();
        Host.runUntil(() -> Host.current() instanceof SignInActivity, 5000);
        LoginActivity.start(Host.current(), true);
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity, 5000));
        LoginActivity login = (LoginActivity) Host.current();
        ((EditText) login.findViewById(R.id.email_address)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        assertTrue(Host.screen(), Host.runUntil(() -> Host.current() instanceof MainActivity, 15000));
        return (MainActivity) Host.current();
    }
}
