package com.norverex.android.gui.activity.chat;

import static org.junit.Assert.assertNotNull;

import standin.Peer;

/** Steps the chat tests share: two accounts made contacts. */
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
}
