package standin;

import static org.junit.Assert.assertEquals;

import com.norverex.android.integration.AndroidSocketHandler;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.integration.ContactIntegrationListener;
import com.norverex.core.integration.CustomResponseListener;
import com.norverex.core.integration.GroupIntegrationListener;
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
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageData;
import com.norverex.core.security.DefaultSecurityManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/** One app connection to the stand-in: the core wiring of NorverexService.Environment, recording events. */
public final class Peer implements LoginListener, MessageSink, ContactIntegrationListener, PersonalAccountListener {
    /**
     * Public so tests can sign in, sign out and send requests on the connection directly.
     */
    public final JSwitchConnection jswitch = new JSwitchConnection("1.0");
    /**
     * Pending events as {kind, value} pairs in arrival order, shared by event() and next() and
     * only touched while holding this Peer's monitor.
     */
    private final List<Object[]> events = new ArrayList<Object[]>();
    /**
     * This account's own contact, null until pesonalContactDataReceived sets it; the send methods
     * use it as sender and api() takes the user_id from it.
     */
    private ContactData me;
    /**
     * Groups by id, filled by Groups.groupDetailsReceived and read by the group provider and by
     * sendGroup.
     */
    private final Hashtable<Long, GroupData> groups = new Hashtable<Long, GroupData>();

    public Peer(int switchPort) {
        AndroidSocketHandler socket = new AndroidSocketHandler();
        DefaultNorverexConnector connector = new DefaultNorverexConnector(jswitch, socket, new DuplexSendReceiverFactory());
        // The connection manager gets the same socket handler and connector the connector was
        // built with.
        connector.setConnectionManager(new DefaultConnectionManager(socket, connector));
        connector.setServerAddress(new String[] {"127.0.0.1:" + switchPort});
        PacketDataFactory packets = new PacketDataFactory();
        connector.setPacketFactory(packets);
        // The same packet factory instance goes to both the connector and the connection.
        jswitch.setPacketFactory(packets);
        jswitch.setConnector(connector);
        jswitch.setAppType("android");
        jswitch.setSecurityManager(new DefaultSecurityManager());
        jswitch.setContactProvider(new Contacts());
        // Both lookups answer from the groups map; the bridge id is ignored, and an id not yet
        // received gives null.
        jswitch.setGroupProvider(new GroupProvider() {
            public GroupData getGroup(long id) {
                return groups.get(id);
            }

            public GroupData getGroup(long id, long bridgeId) {
                return groups.get(id);
            }
        });
        jswitch.addGroupIntegrationListener(new Groups());
        jswitch.addLoginListener(this);
        jswitch.addMessageSink(this);
        jswitch.addContactDetailsReceivedListener(this);
        jswitch.addPersonalAccountListener(this);
    }

    /**
     * Signs in as online and fails the test unless a success event arrives within 20 s; on timeout
     * next() returns null, which the assertEquals rejects.
     */
    public static Peer signedIn(int switchPort, String email, String password) throws InterruptedException {
        Peer c = new Peer(switchPort);
        c.jswitch.sendSignInRequest(email, password, OnlineConstants.STATUS_ONLINE, null, false, false, null);
        assertEquals("success", c.next("success"));
        return c;
    }

    /** Waits (up to 20 s) for the first event of this kind, takes it and returns its value. */
    public synchronized Object next(String kind) throws InterruptedException {
        return next(kind, 20000);
    }

    /** Waits up to that many milliseconds for the first event of this kind, takes it and returns its value. */
    public synchronized Object next(String kind, long millis) throws InterruptedException {
        // The deadline is fixed once, so wake-ups for other kinds of events do not extend the
        // total wait.
        long end = System.currentTimeMillis() + millis;
        do {
            // Scans oldest first, so the earliest event of the kind is taken; the remove is
            // followed at once by return, so the iterator is never used after the list changes.
            for (Object[] e : events) {
                if (e[0].equals(kind)) {
                    events.remove(e);
                    return e[1];
                }
            }
            // Releases the monitor so event() can add and notify. Math.max keeps the argument at
            // least 1 because wait(0) would wait without limit; with 0 or less left it waits 1 ms
            // and the loop then ends.
            wait(Math.max(1, end - System.currentTimeMillis()));
        } while (System.currentTimeMillis() < end);
        // Timeout: no event of that kind arrived in time.
        return null;
    }

    private synchronized void event(String kind, Object value) {
        events.add(new Object[] {kind, value});
        // notifyAll wakes every waiting next() call, and each rescans the list for its own kind.
        notifyAll();
    }

    public void send(long to, String text) {
        // The text goes as UTF-8 with type text/plain, sent from me, so the personal contact data
        // must have arrived first.
        jswitch.sendMessage(MessageData.createOutboundMsg(new ContactData(to), text.getBytes(StandardCharsets.UTF_8), true, "text/plain", me));
    }

    /** Calls the web API as this account (URL QUERY url=api), e.g. "action=norverex.group.create&name=x"; returns the answer. */
    public String api(String parameters) {
        CustomResponseListener answer = new CustomResponseListener(new Object());
        // The parameters get the own id appended, e.g. "action=x" becomes "action=x&user_id=42"
        // for account 42.
        jswitch.sendUrlQuery("api", parameters + "&user_id=" + me.getId(), null, null, answer);
        // The listener's data is read right after the query is sent and decoded as UTF-8; no data
        // gives null.
        return answer.getData() == null ? null : new String(answer.getData(), StandardCharsets.UTF_8);
    }

    /** Sends a text to a group this account belongs to. */
    public void sendGroup(long groupId, String text) {
        // The group must have been received first, since groups.get gives null for an unknown id.
        jswitch.sendMessage(MessageData.createOutboundMsg(groups.get(groupId), text.getBytes(StandardCharsets.UTF_8), true, "text/plain", me));
    }

    /** Sends a picture, a voice clip or any other content. */
    public void send(long to, byte[] body, String contentType) {
        jswitch.sendMessage(MessageData.createOutboundMsg(new ContactData(to), body, true, contentType, me));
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
        // Each message yields two events, its bytes as UTF-8 text under message and the
        // MessageData under mesg; taking one leaves the other queued.
        event("message", new String(m.getMessageBytes(), StandardCharsets.UTF_8));
        event("mesg", m);
    }

    public void onMessagePacketSent(MessageData m, long namespace, long oldId) {}

    public void onMessageSendFailed(MessageData m) {
        event("sendFailed", m);
    }

    public void onMessageEndOfMessageStored() {}

    public void contactDetailsReceived(Vector list) {
        // Each contact yields detail:<id>, and personal contacts also yield personal:<id>, which
        // the tests wait for after an invitation is accepted.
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
        // The only place me is set; a later call replaces it.
        me = contact;
    }

    public void personalAccessControlReceived(LocationAccessControl acl) {}

    /** Groups by id, recording "group:<name>" (the GroupData), "joined:<id>", "left:<id>" and "admin:<id>" (the status). */
    private final class Groups implements GroupIntegrationListener {
        public void groupDetailsReceived(GroupData g) {
            // Stored before the event is recorded, so a test that has seen group:<name> can
            // already sendGroup to that id.
            groups.put(g.getId(), g);
            event("group:" + g.getGroupName(), g);
        }

        public void groupContactsReceived(GroupData g, Vector contacts) {}

        public void groupContactJoined(GroupData g, GroupContactsCollection.GroupContact c) {
            event("joined:" + c.getContactID(), g);
        }

        public void groupContactLeft(GroupData g, long id) {
            event("left:" + id, g);
        }

        public void onGroupLeft(long groupId) {}

        public void updateContactAdminStatus(long groupId, long sourceId, long targetId, GroupAdminConstants.GroupAdminStatus status) {
            // Keyed by the contact whose status changed, not by the one who changed it.
            event("admin:" + targetId, status);
        }

        public void groupUpdated(GroupData g) {}
    }

    /** The least ContactCollection JSwitchConnection needs: contacts by id. */
    private static final class Contacts implements ContactCollection {
        /**
         * Contacts by id; storing a contact whose id is already present replaces the old one.
         */
        private final Hashtable<Long, ContactData> byId = new Hashtable<Long, ContactData>();

        public ContactData getContact(long id, long bridgeId) {
            return byId.get(id);
        }

        public ContactData getContact(String username, long bridgeId) {
            // Lookup by username is not kept here and always answers null.
            return null;
        }

        public ContactData getContact(long id) {
            return byId.get(id);
        }

        /**
         * Temporary contacts come from the same map as stored ones.
         */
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

        /**
         * Stores each element, which must be a ContactData or the cast fails, and returns the
         * vector it was given.
         */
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
            // removeIf on the values view removes the matching entries from the map itself.
            byId.values().removeIf(matcher::isMatching);
        }

        public void removeAll() {
            byId.clear();
        }

        public Vector getBridgeContacts(long bridgeId) {
            // No bridge contacts are kept, so each call gets a new empty vector.
            return new Vector();
        }
    }
}
