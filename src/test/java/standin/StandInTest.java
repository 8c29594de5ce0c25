/*
 * Runs the app's client stack against one SwitchServer, started for the whole class on fixed local
 * ports for the switch, push and HTTP, and stopped after all tests. Each test registers fresh
 * accounts through the HTTP form and signs Peers in. It then drives the Peers through their
 * connections and asserts on the events they record.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.DiscoveryController;
import com.norverex.core.controller.DiscoveryControllerBase;
import com.norverex.core.integration.connector.DefaultConnectionManager;
import com.norverex.core.integration.connector.DefaultNorverexConnector;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupData;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The app's own core classes (JSwitchConnection, DefaultNorverexConnector, DefaultConnectionManager
 * and the socket handler) against the stand-in switch, with accounts made through its HTTP
 * registration.
 */
public class StandInTest {

    private static final int SWITCH = 48535, PUSH = 48536, HTTP = 48580;
    private static SwitchServer server;
    /**
     * Counter shared by every test in the JVM, part of each generated address.
     */
    private static int serial;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SwitchServer.start(SWITCH, PUSH, HTTP);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static long register(String email, String password) throws Exception {
        return Registration.register(server, HTTP, email, password);
    }

    /** A fresh address; its local part (the default nickname) is unique across runs in one JVM. */
    private static String email(String name) {
        return name + (++serial) + "t" + (System.nanoTime() % 100000) + "@example.org";
    }

    private static String nickname(String email) {
        // Local part of the address, which the tests expect as the account's nickname.
        return email.substring(0, email.indexOf('@'));
    }

    @Test
    public void signInRightAndWrong() throws Exception {
        String email = email("ann");
        long id = register(email, "secret1");
        Peer wrong = new Peer(SWITCH);
        // With the wrong password the failure reason arrives as the failed event's value.
        wrong.jswitch.sendSignInRequest(email, "not-it", OnlineConstants.STATUS_ONLINE, null, false, false, null);
        assertEquals("Incorrect e-mail address or password.", wrong.next("failed"));

        Peer right = new Peer(SWITCH);
        right.jswitch.sendSignInRequest(email, "secret1", OnlineConstants.STATUS_ONLINE, null, false, false, null);
        assertEquals("success", right.next("success"));
        // The session's subscriber id must equal the id registration returned.
        assertEquals(id, right.jswitch.getSubscriberId());
        right.jswitch.sendSignOut(0);
    }

    @Test
    public void contactsAndMessages() throws Exception {
        String emailA = email("amy"), emailB = email("bob");
        long a = register(emailA, "passA1"), b = register(emailB, "passB1");
        Peer amy = Peer.signedIn(SWITCH, emailA, "passA1");
        Peer bob = Peer.signedIn(SWITCH, emailB, "passB1");

        // Amy invites Bob by address, and Bob's Peer records invite:<Amy's id> with Amy's contact,
        // whose nickname is her address's local part.
        amy.jswitch.sendAddPersonalContact(emailB, "Hello Bob");
        ContactData inviter = (ContactData) bob.next("invite:" + a);
        assertEquals(nickname(emailA), inviter.getNickname());
        // Bob accepts and adds Amy back, after which each side receives the other as a personal
        // contact.
        bob.jswitch.sendAcceptContactInvitation(a);
        bob.jswitch.sendAddPersonalContact(a, "You added me - I'd like to add you too");
        assertNotNull(amy.next("personal:" + b));
        assertNotNull(bob.next("personal:" + a));

        amy.send(b, "Hi Bob, from Amy");
        assertEquals("Hi Bob, from Amy", bob.next("message"));
        bob.send(a, "Hi Amy");
        assertEquals("Hi Amy", amy.next("message"));

        // Kept while Bob is away, then handed over at his next sign-in (MESG STORED).
        bob.jswitch.sendSignOut(0);
        // Each next() takes one detail event for Bob, so earlier ones showing him online are used
        // up until one shows him offline.
        while (((ContactData) amy.next("detail:" + b)).isOnline()) {
            // wait until the switch has seen Bob go
        }
        amy.send(b, "While you were out");
        // A new Peer for Bob gets the stored message as its message event.
        Peer bobAgain = Peer.signedIn(SWITCH, emailB, "passB1");
        assertEquals("While you were out", bobAgain.next("message"));
        amy.jswitch.sendSignOut(0);
        bobAgain.jswitch.sendSignOut(0);
    }

    @Test
    public void search() throws Exception {
        String email = email("zoe"), other = email("zora");
        register(email, "passZ1");
        long zora = register(other, "passZ2");
        Peer zoe = Peer.signedIn(SWITCH, email, "passZ1");
        // The controller from getInstance is pointed at Zoe's connection before searching, and the
        // listener queues each result vector for polling.
        DiscoveryControllerBase discovery = DiscoveryController.getInstance();
        discovery.setJswitch(zoe.jswitch);
        BlockingQueue<Vector> results = new LinkedBlockingQueue<Vector>();
        DiscoveryControllerBase.DiscoveryListener listener = (found, total) -> results.add(found);

        // Zora's nickname is unique, so exactly one user must match.
        discovery.searchUsers(nickname(other), null, null, 0, 0, 0, 0, 20, listener);
        Vector users = results.poll(30, TimeUnit.SECONDS);
        assertEquals(1, users.size());
        assertEquals(zora, ((ContactData) users.get(0)).getId());

        String group = nickname(email) + " place";
        zoe.jswitch.sendGroupCreate(group, null);
        // The group name starts with Zoe's unique nickname, so the name search must find just this
        // one group.
        discovery.searchName(nickname(email), 0, 10, true, listener);
        Vector groups = results.poll(30, TimeUnit.SECONDS);
        assertEquals(1, groups.size());
        assertEquals(group, ((GroupData) groups.get(0)).getGroupName());
        zoe.jswitch.sendSignOut(0);
    }
}
