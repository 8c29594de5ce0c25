package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norverex.android.integration.AndroidSocketHandler;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.DiscoveryController;
import com.norverex.core.controller.DiscoveryControllerBase;
import com.norverex.core.integration.ContactIntegrationListener;
import com.norverex.core.integration.GroupProvider;
import com.norverex.core.integration.LoginListener;
import com.norverex.core.integration.MessageSink;
import com.norverex.core.integration.PersonalAccountListener;
import com.norverex.core.integration.connector.DefaultConnectionManager;
import com.norverex.core.integration.connector.DefaultNorverexConnector;
import com.norverex.core.integration.connector.DuplexSendReceiverFactory;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.integration.jswitch.packet.PacketDataFactory;
import com.norverex.core.model.contact.ContactCollection;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.LocationAccessControl;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageData;
import com.norverex.core.security.DefaultSecurityManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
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
    private static int serial;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SwitchServer.start(SWITCH, PUSH, HTTP);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Registers over HTTP as NewAccountManager does: captcha, then the form. Returns the id. */
    private static long register(String email, String password) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP + "/register?action=captcha").openConnection();
        assertEquals(200, get.getResponseCode());
        assertEquals("image/png", get.getContentType());
        String token = get.getHeaderField("X-Captcha-Token");
        get.getInputStream().readAllBytes();
        String form = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
            + "&token=" + token + "&captcha=" + server.captchaCode(token);
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP + "/register").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        String body = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.startsWith("OK "));
        return Long.parseLong(body.substring(3).trim());
    }

    /** A fresh address; its local part (the default nickname) is unique across runs in one JVM. */
    private static String email(String name) {
        return name + (++serial) + "t" + (System.nanoTime() % 100000) + "@example.org";
    }

    private static String nickname(String email) {
        return email.substring(0, email.indexOf('@'));
    }

    @Test
    public void signInRightAndWrong() throws Exception {
        String email = email("ann");
        long id = register(email, "secret1");
        Client wrong = new Client();
        wrong.jswitch.sendSignInRequest(email, "not-it", OnlineConstants.STATUS_ONLINE, null, false, false, null);
        assertEquals("Incorrect e-mail address or password.", wrong.next("failed"));

        Client right = new Client();
        right.jswitch.sendSignInRequest(email, "secret1", OnlineConstants.STATUS_ONLINE, null, false, false, null);
        assertEquals("success", right.next("success"));
        assertEquals(id, right.jswitch.getSubscriberId());
        right.jswitch.sendSignOut(0);
    }

    @Test
    public void contactsAndMessages() throws Exception {
        String emailA = email("amy"), emailB = email("bob");
        long a = register(emailA, "passA1"), b = register(emailB, "passB1");
        Client amy = Client.signedIn(emailA, "passA1");
        Client bob = Client.signedIn(emailB, "passB1");

        amy.jswitch.sendAddPersonalContact(emailB, "Hello Bob");
        ContactData inviter = (ContactData) bob.next("invite:" + a);
        assertEquals(nickname(emailA), inviter.getNickname());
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
        while (((ContactData) amy.next("detail:" + b)).isOnline()) {
            // wait until the switch has seen Bob go
        }
        amy.send(b, "While you were out");
        Client bobAgain = Client.signedIn(emailB, "passB1");
        assertEquals("While you were out", bobAgain.next("message"));
        amy.jswitch.sendSignOut(0);
        bobAgain.jswitch.sendSignOut(0);
    }

    @Test
    public void search() throws Exception {
        String email = email("zoe"), other = email("zora");
        register(email, "passZ1");
        long zora = register(other, "passZ2");
        Client zoe = Client.signedIn(email, "passZ1");
        DiscoveryControllerBase discovery = DiscoveryController.getInstance();
        discovery.setJswitch(zoe.jswitch);
        BlockingQueue<Vector> results = new LinkedBlockingQueue<Vector>();
        DiscoveryControllerBase.DiscoveryListener listener = (found, total) -> results.add(found);

        discovery.searchUsers(nickname(other), null, null, 0, 0, 0, 0, 20, listener);
        Vector users = results.poll(30, TimeUnit.SECONDS);
        assertEquals(1, users.size());
        assertEquals(zora, ((ContactData) users.get(0)).getId());

        String group = nickname(email) + " place";
        zoe.jswitch.sendGroupCreate(group, null);
        discovery.searchName(nickname(email), 0, 10, true, listener);
        Vector groups = results.poll(30, TimeUnit.SECONDS);
        assertEquals(1, groups.size());
        assertEquals(group, ((GroupData) groups.get(0)).getGroupName());
        zoe.jswitch.sendSignOut(0);
    }

    /** One app connection: the core wiring of NorverexService.Environment, recording events. */
    private static final class Client implements LoginListener, MessageSink, ContactIntegrationListener, PersonalAccountListener {
        final JSwitchConnection jswitch = new JSwitchConnection("1.0");
        private final List<Object[]> events = new ArrayList<Object[]>();
        private ContactData me;

        Client() {
            AndroidSocketHandler socket = new AndroidSocketHandler();
            DefaultNorverexConnector connector = new DefaultNorverexConnector(jswitch, socket, new DuplexSendReceiverFactory());
            connector.setConnectionManager(new DefaultConnectionManager(socket, connector));
            connector.setServerAddress(new String[] {"127.0.0.1:" + SWITCH});
            PacketDataFactory packets = new PacketDataFactory();
            connector.setPacketFactory(packets);
            jswitch.setPacketFactory(packets);
            jswitch.setConnector(connector);
            jswitch.setAppType("android");
            jswitch.setSecurityManager(new DefaultSecurityManager());
            jswitch.setContactProvider(new Contacts());
            jswitch.setGroupProvider(new GroupProvider() {
                public GroupData getGroup(long id) {
                    return null;
                }

                public GroupData getGroup(long id, long bridgeId) {
                    return null;
                }
            });
            jswitch.addLoginListener(this);
            jswitch.addMessageSink(this);
            jswitch.addContactDetailsReceivedListener(this);
            jswitch.addPersonalAccountListener(this);
        }

        static Client signedIn(String email, String password) throws InterruptedException {
            Client c = new Client();
            c.jswitch.sendSignInRequest(email, password, OnlineConstants.STATUS_ONLINE, null, false, false, null);
            assertEquals("success", c.next("success"));
            return c;
        }

        /** Waits (up to 20 s) for the first event of this kind, takes it and returns its value. */
        synchronized Object next(String kind) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            do {
                for (Object[] e : events) {
                    if (e[0].equals(kind)) {
                        events.remove(e);
                        return e[1];
                    }
                }
                wait(Math.max(1, end - System.currentTimeMillis()));
            } while (System.currentTimeMillis() < end);
            return null;
        }

        private synchronized void event(String kind, Object value) {
            events.add(new Object[] {kind, value});
            notifyAll();
        }

        void send(long to, String text) {
            jswitch.sendMessage(MessageData.createOutboundMsg(new ContactData(to), text.getBytes(StandardCharsets.UTF_8), true, "text/plain", me));
        }

        public void logonSuccess(OnlineConstants.OnlineStatus status) {
            event("success", "success");
        }

        public void logonFailed(String reason) {
            event("failed", reason);
        }

        public void logonSignedOut() {}

        public void logonGhosted() {}

        public void logonConnectionLost() {}

        public void logonNewVersion(String payload, String url, String message, boolean force) {}

        public void logonNewSession(boolean resuming) {}

        public void putMessage(MessageData m) {
            event("message", new String(m.getMessageBytes(), StandardCharsets.UTF_8));
        }

        public void onMessagePacketSent(MessageData m, long namespace, long oldId) {}

        public void onMessageSendFailed(MessageData m) {
            event("sendFailed", m);
        }

        public void onMessageEndOfMessageStored() {}

        public void contactDetailsReceived(Vector list) {
            for (Object o : list) {
                ContactData c = (ContactData) o;
                event("detail:" + c.getId(), c);
                if (c.isPersonalContact()) {
                    event("personal:" + c.getId(), c);
                }
            }
        }

        public void contactInvitationReceived(ContactData contact, String message) {
            event("invite:" + contact.getId(), contact);
        }

        public void personalCreditBalanceReceived(int credits) {}

        public void pesonalContactDataReceived(ContactData contact) {
            me = contact;
        }

        public void personalAccessControlReceived(LocationAccessControl acl) {}
    }

    /** The least ContactCollection JSwitchConnection needs: contacts by id. */
    private static final class Contacts implements ContactCollection {
        private final Hashtable<Long, ContactData> byId = new Hashtable<Long, ContactData>();

        public ContactData getContact(long id, long bridgeId) {
            return byId.get(id);
        }

        public ContactData getContact(String username, long bridgeId) {
            return null;
        }

        public ContactData getContact(long id) {
            return byId.get(id);
        }

        public ContactData getTempContact(long id, long bridgeId) {
            return byId.get(id);
        }

        public ContactData storeContact(ContactData c) {
            byId.put(c.getId(), c);
            return c;
        }

        public ContactData putContact(ContactData c) {
            return storeContact(c);
        }

        public Vector putContacts(Vector list) {
            for (Object c : list) {
                storeContact((ContactData) c);
            }
            return list;
        }

        public void updateContact(ContactData c) {
            storeContact(c);
        }

        public void updateContacts(Vector list) {
            putContacts(list);
        }

        public Vector searchContacts(ContactMatcher matcher) {
            Vector r = new Vector();
            for (ContactData c : byId.values()) {
                if (matcher.isMatching(c)) {
                    r.add(c);
                }
            }
            return r;
        }

        public void removeContact(ContactData c) {
            byId.remove(c.getId());
        }

        public void removeContacts(long id) {
            byId.remove(id);
        }

        public void removeContacts(ContactMatcher matcher) {
            byId.values().removeIf(matcher::isMatching);
        }

        public void removeAll() {
            byId.clear();
        }

        public Vector getBridgeContacts(long bridgeId) {
            return new Vector();
        }
    }
}
