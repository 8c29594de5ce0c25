/*
 * Stands in for the app's server (the "switch") on 127.0.0.1: the switch port with its sessions and
 * request dispatch, the push port (Push) and the HTTP port (Http). Every reply is computed from
 * State. Start it with SwitchServer.main, or in-process with SwitchServer.start(...) and stop().
 */
package standin;

import com.norverex.core.integration.DataMap;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketDataFactory;
import com.norverex.core.integration.jswitch.packet.PacketFactory;
import com.norverex.core.security.DefaultSecurityManager;
import com.norverex.core.util.ByteBufferArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public final class SwitchServer {

    // RESPONSE WHAT codes (ResponseInterpreter.WHAT_*)
    static final int W_ADD_CONTACT = 0, W_SUBSCRIBE = 1, W_CREATE_GROUP = 2, W_UPDATE_CONTACT = 3, W_UNSUB = 4,
        W_PRESENCE = 5, W_NICKNAME = 6, W_STATUS_MESG = 7, W_AUTHORISATION = 8, W_MESG = 11, W_MESG_STORE = 12,
        W_STATS = 13, W_BRIDGING = 14, W_BRIDGING_MESG = 15, W_BRI = 16, W_PLS = 17, W_SUB_QUERY = 18,
        W_GROUP_ADMIN = 19, W_URL_ERROR = 21, W_IGNORE = 22, W_ICON = 23, W_LOGON = 24, W_AD_ACTION = 25;

    // Status codes (ResponseInterpreter.CODE_*)
    static final int OK = 0, NO_SUCH = 2, NOT_A_MEMBER = 3, DELIVERED = 4, END_OF_STORED = 8,
        GROUP_EXISTS = 11, NOT_ALLOWED = 13, BRIDGING_NOT_AVAILABLE = 14, BANNED = 18, LOGIN_INCORRECT = 21,
        GROUP_NOT_FOUND = 26, INSUFFICIENT_PRIVILEGES = 33;

    /** LOGON capability: private messages from personal contacts only (ProtocolConstants). */
    static final int CAPS_CONTACT_MESGS_ONLY = 0x1000;

    static final SecureRandom RANDOM = new SecureRandom();
    /** -Dstandin.trace=true prints every packet read and written. */
    private static final boolean TRACE = Boolean.getBoolean("standin.trace");
    private static final PacketFactory FACTORY = new PacketDataFactory();

    final State state = new State();
    final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    final Push push;
    private final ServerSocket switchSocket;
    private final Http http;
    private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();

    public static void main(String[] args) throws IOException {
        int switchPort = args.length > 0 ? Integer.parseInt(args[0]) : 38535;
        int pushPort = args.length > 1 ? Integer.parseInt(args[1]) : 38536;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 38580;
        start(switchPort, pushPort, httpPort);
        System.out.println("Stand-in switch on 127.0.0.1: switch " + switchPort + ", push " + pushPort + ", http " + httpPort);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            // stopped
        }
    }

    public static SwitchServer start(int switchPort, int pushPort, int httpPort) throws IOException {
        return new SwitchServer(switchPort, pushPort, httpPort);
    }

    private SwitchServer(int switchPort, int pushPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        switchSocket = new ServerSocket(switchPort, 50, loopback);
        push = new Push(this, new ServerSocket(pushPort, 50, loopback));
        http = new Http(this, httpPort);
        thread("switch-accept", () -> accept(switchSocket, false));
        thread("push-accept", () -> accept(push.socket, true));
    }

    public void stop() {
        try {
            switchSocket.close();
            push.socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        http.stop();
        for (Conn c : conns) {
            c.close();
        }
    }

    /** The code shown in the captcha picture issued with this token, for tests that cannot read it. */
    public String captchaCode(String token) {
        synchronized (state) {
            return state.captchas.get(token);
        }
    }

    /** The code of the newest captcha not yet used (the one the app shows), for tests that cannot read its picture. */
    public String lastCaptchaCode() {
        synchronized (state) {
            String code = null;
            for (String c : state.captchas.values()) {
                code = c;
            }
            return code;
        }
    }

    /** How many pings the account's signed-in sessions have sent. */
    public int pings(String email) {
        synchronized (state) {
            return state.account(email).pings;
        }
    }

    /** Whether the account has a signed-in push connection. */
    public boolean pushSignedIn(String email) {
        synchronized (state) {
            return push.signedIn(state.account(email));
        }
    }

    /** Drops the switch connection of the account signed in with this e-mail, as a failing network does. */
    public void dropConnection(String email) throws IOException {
        synchronized (state) {
            Session s = sessions.get(state.account(email).id);
            if (s != null) {
                s.conn.socket.close();
            }
        }
    }

    static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "standin-" + name);
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket server, boolean isPush) {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn(server.accept());
                conns.add(c);
                thread("conn", () -> serve(c, isPush));
            } catch (IOException e) {
                // socket closed by stop()
            }
        }
    }

    private void serve(Conn c, boolean isPush) {
        Session session = isPush ? null : new Session(c);
        try {
            for (Packet p; (p = c.read()) != null;) {
                synchronized (state) {
                    try {
                        if (isPush) {
                            push.handle(c, p);
                        } else {
                            session.handle(p);
                        }
                    } catch (RuntimeException e) {
                        System.err.println("standin: " + p.getCommand() + " failed: " + e);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // connection gone or malformed framing
        } finally {
            synchronized (state) {
                if (isPush) {
                    push.closed(c);
                } else {
                    session.signOut();
                }
            }
            c.close();
            conns.remove(c);
        }
    }

    // ----- packets --------------------------------------------------------------------------

    static Packet packet(String command) {
        Packet p = FACTORY.getNewPacketInstance(false);
        p.setCommand(command);
        return p;
    }

    /** RESPONSE of type 0 to a request, echoing its MESG-ID; requests without one get none. */
    static Packet response(Packet request, int what, long status) {
        String id = request.getHeader("MESG-ID");
        if (id == null) {
            return null;
        }
        Packet r = packet("RESPONSE");
        r.setHeader("MESG-ID", id);
        r.setHeader("WHAT", what);
        r.setHeader("TYPE", 0);
        byte[] body = new byte[8];
        for (int i = 0; i < 8; i++) {
            body[i] = (byte) (status >>> (56 - 8 * i));
        }
        r.setBody(body);
        return r;
    }

    static Packet reply(String command, Packet request, byte[] body) {
        Packet r = packet(command);
        r.setHeader("MESG-ID", request.getHeader("MESG-ID"));
        r.setBody(body);
        return r;
    }

    static Packet dataMapPacket(String command, DataMap m) {
        Packet p = packet(command);
        p.setBody(m.toByteData());
        return p;
    }

    static DataMap dataMap(Packet p) {
        ByteBufferArray body = p.getBody();
        return body == null ? new DataMap() : new DataMap(body);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String http(int code, String reason, String contentType, String body, String... headers) {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        sb.append("Content-Type: ").append(contentType).append("\r\n");
        for (int i = 0; i + 1 < headers.length; i += 2) {
            sb.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
        }
        return sb.append("\r\n").append(body).toString();
    }

    // ----- the Salsa20 challenge of DefaultSecurityManager ------------------------------------

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] salsa20(byte[] iv, byte[] key, byte[] data) {
        try {
            return DefaultSecurityManager.salsa20(iv, key, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** AUTH challenge body: 16 challenge bytes then the 8-byte IV. */
    static Packet authChallenge(byte[] challenge, byte[] iv, State state) {
        Packet auth = packet("AUTH");
        auth.setHeader("ENCRYPTION-TYPE", 1);
        auth.setHeader("TIMESTAMP", State.timestamp(state.now()));
        auth.setBody(concat(challenge, iv));
        return auth;
    }

    /**
     * Checks an AUTH reply: Salsa20 under MD5(MD5(password) + IV) must give back the challenge and
     * the client's random R. Returns the session key MD5(MD5(password) + R), or null.
     */
    static byte[] verify(String md5Hex, byte[] challenge, byte[] iv, ByteBufferArray reply) {
        if (reply == null || reply.size() != 32) {
            return null;
        }
        byte[] pw = unhex(md5Hex);
        byte[] plain = salsa20(iv, DefaultSecurityManager.md5(concat(pw, iv)), reply.toByteArray());
        if (!Arrays.equals(Arrays.copyOf(plain, 16), challenge)) {
            return null;
        }
        return DefaultSecurityManager.md5(concat(pw, Arrays.copyOfRange(plain, 16, 32)));
    }

    // ----- fan-out ----------------------------------------------------------------------------

    void send(State.Account to, Packet p) {
        Session s = sessions.get(to.id);
        if (s != null && p != null) {
            s.conn.send(p);
        }
    }

    Packet contactDetail(State.Account x, State.Account viewer) {
        Packet p = packet("CONTACT DETAIL");
        p.setHeader("CONTACT-ID", x.id);
        p.setHeader("ONLINE-STATUS", state.presenceFor(x, viewer));
        p.setHeader("NICKNAME", x.nickname);
        p.setHeader("STATUS", x.status);
        return p;
    }

    /** Tells everyone who shows x its presence, nickname and status. */
    void presence(State.Account x) {
        for (State.Account y : state.watchers(x)) {
            send(y, contactDetail(x, y));
        }
    }

    /** Pushes x's contact entry (as each one may see it) to the given accounts. */
    void pushContact(State.Account x, Iterable<State.Account> to) {
        for (State.Account y : to) {
            DataMap contacts = new DataMap();
            State.put(contacts, String.valueOf(x.id), state.contactMap(x, y));
            DataMap m = new DataMap();
            State.put(m, "contacts", contacts);
            send(y, dataMapPacket("SUB PROFILE", m));
        }
    }

    void profileChanged(State.Account x) {
        pushContact(x, state.watchers(x));
    }

    void pushOwn(State.Account a) {
        send(a, dataMapPacket("SUB PROFILE", state.ownMap(a)));
    }

    /** Pushes the group (with its members' contact entries first) to a member. */
    void pushGroup(State.Group g, State.Account to) {
        DataMap contacts = new DataMap();
        for (int id : g.members.keySet()) {
            if (id != to.id) {
                State.put(contacts, String.valueOf(id), state.contactMap(state.accounts.get(id), to));
            }
        }
        DataMap groupSub = new DataMap();
        State.put(groupSub, String.valueOf(g.id), state.groupMap(g));
        DataMap m = new DataMap();
        State.put(m, "contacts", contacts);
        State.put(m, "group_sub", groupSub);
        send(to, dataMapPacket("SUB PROFILE", m));
    }

    /** GROUP UPDATE for a join (type 0) or a leave (type 1) of member x, to the given members. */
    void groupUpdate(State.Group g, State.Account x, int type, Iterable<Integer> to) {
        for (int id : to) {
            State.Account y = state.accounts.get(id);
            DataMap m = new DataMap();
            m.add("group-id", String.valueOf(g.id));
            m.add("name", g.name);
            m.add("contact-id", String.valueOf(x.id));
            if (type == 0) {
                DataMap contacts = new DataMap();
                State.put(contacts, String.valueOf(x.id), state.contactMap(x, y));
                State.put(m, "contacts", contacts);
            }
            m.add("type", String.valueOf(type));
            send(y, dataMapPacket("GROUP UPDATE", m));
        }
    }

    Packet mesgPacket(State.Msg m, boolean history) {
        Packet p = packet("MESG");
        p.setHeader("MESG-ID", m.id);
        p.setHeader("SOURCE-ID", m.from);
        if (m.group) {
            p.setHeader("TARGET-ID", m.to);
        }
        p.setHeader("NAME", state.accounts.get(m.from).nickname);
        p.setHeader("CONTENT-TYPE", m.type);
        p.setHeader("TIMESTAMP", State.timestamp(m.time));
        p.setHeader("TOTAL-LENGTH", m.body.length);
        p.setHeader("LAST", "T");
        if (history) {
            p.setHeader("HIST", "T");
        }
        p.setBody(m.body);
        return p;
    }

    // ----- one connection on the switch port ----------------------------------------------

    /** Buffers the chunks of one MESG or ICON until its LAST chunk. */
    private static final class Chunks {
        final long first;
        int status;
        State.Msg mesg;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Chunks(long first) {
            this.first = first;
        }
    }

    final class Session {
        final Conn conn;
        State.Account account;
        private State.Account logon;
        private int capabilities;
        private byte[] challenge, iv;
        private final Map<Long, Chunks> chunks = new HashMap<Long, Chunks>();

        Session(Conn conn) {
            this.conn = conn;
        }

        private void reply(Packet p) {
            if (p != null) {
                conn.send(p);
            }
        }

        private void respond(Packet request, int what, long status) {
            reply(response(request, what, status));
        }

        void handle(Packet p) {
            String command = p.getCommand();
            if (account == null) {
                switch (command) {
                    case "LOGON": logon(p); break;
                    case "AUTH": auth(p); break;
                    case "URL": url(p); break;
                    case "P": reply(packet("P")); break;
                    case "BYE": conn.close(); break;
                    default: respond(p, W_LOGON, NOT_ALLOWED);
                }
                return;
            }
            switch (command) {
                case "P": account.pings++; reply(packet("P")); break;
                case "BYE": signOut(); conn.close(); break;
                case "LOGON": signOut(); logon(p); break;
                case "MESG": mesg(p); break;
                case "MESG STORED": mesgStored(p); break;
                case "MESG HIST": mesgHistory(p); break;
                case "CONTACT ADD": contactAdd(p); break;
                case "CONTACT ADD RESP": contactAddResp(p); break;
                case "CONTACT UPDATE": contactRemove(p); break;
                case "CONTACT DETAIL": setDetails(p); break;
                case "IGNORE": ignore(p); break;
                case "SUB PROFILE QUERY": subProfileQuery(p); break;
                case "SUB PROFILE UPDATE": subProfileUpdate(p); break;
                case "PLS SUBMIT": plsSubmit(p); break;
                case "PLS LOC": plsLoc(p); break;
                case "GROUP CREATE": groupCreate(p); break;
                case "GROUP SUBSCRIBE": groupSubscribe(p); break;
                case "GROUP UNSUB": groupUnsub(p); break;
                case "GROUP ADMIN": groupAdmin(p); break;
                case "AVATAR": avatar(p); break;
                case "ICON": icon(p); break;
                case "URL": url(p); break;
                case "URL QUERY": urlQuery(p); break;
                case "PROVIF QUERY": provif(p); break;
                case "STAT": stat(p); break;
                case "AD_ACTION": respond(p, W_AD_ACTION, NO_SUCH); break; // no advert was ever served
                case "BALANCE QUERY": balance(); break;
                case "BRIDGE MESG": respond(p, W_BRIDGING_MESG, BRIDGING_NOT_AVAILABLE); break;
                case "BRIDGE UPDATE": respond(p, W_BRI, BRIDGING_NOT_AVAILABLE); break;
                default:
                    if (command.startsWith("BRIDGE ")) {
                        respond(p, W_BRIDGING, BRIDGING_NOT_AVAILABLE);
                    } else {
                        System.err.println("standin: unknown command " + command);
                    }
            }
        }

        // --- sign-in ---

        private void logon(Packet p) {
            logon = state.account(p.getHeader("NAME"));
            capabilities = p.hasHeader("CAPABILITIES") ? p.getHeaderInt("CAPABILITIES") : 0;
            challenge = randomBytes(16);
            iv = randomBytes(8);
            // A LOGON with SUB-ID asks to resume; offering a fresh challenge refuses that.
            reply(authChallenge(challenge, iv, state));
        }

        private void auth(Packet p) {
            if (challenge == null) {
                return;
            }
            byte[] sessionKey = logon == null || p.getHeaderInt("ENCRYPTION-TYPE") != 1 ? null : verify(logon.md5, challenge, iv, p.getBody());
            challenge = null;
            if (sessionKey == null) {
                Packet failed = packet("LOGON FAILED");
                failed.setHeader("REASON", "Incorrect e-mail address or password.");
                reply(failed);
                return;
            }
            State.Account a = logon;
            Session old = sessions.get(a.id);
            if (old != null && old != this) {
                old.account = null;
                old.conn.send(packet("GHOSTED"));
                old.conn.close();
            }
            account = a;
            sessions.put(a.id, this);
            a.online = true;
            int status = p.getHeaderInt("ONLINE-STATUS");
            a.presence = status > State.OFFLINE ? status : State.ONLINE;
            a.contactMessagesOnly = (capabilities & CAPS_CONTACT_MESGS_ONLY) != 0;

            // IV, the DataMap, then the encrypted reconnection key. Resumes are always refused, so
            // any 16 bytes serve: what they decrypt to is never checked.
            byte[] iv2 = randomBytes(8);
            byte[] rk = randomBytes(16);
            Packet profile = packet("SUB PROFILE");
            profile.setHeader("IV", iv2.length);
            profile.setHeader("RK", rk.length);
            if (!a.offline.isEmpty()) {
                profile.setHeader("LAST-ONLINE", State.timestamp(a.lastOnline > 0 ? a.lastOnline : a.offline.get(0).time - 1));
            }
            profile.setBody(concat(concat(iv2, state.subProfile(a).toByteData()), rk));
            reply(profile);
            presence(a);
        }

        void signOut() {
            State.Account a = account;
            if (a != null && sessions.get(a.id) == this) {
                sessions.remove(a.id);
                a.online = false;
                a.lastOnline = state.now();
                presence(a);
            }
            account = null;
        }

        private void balance() {
            Packet p = packet("BALANCE QUERY RESULT");
            p.setHeader("BALANCE", account.credits);
            reply(p);
        }

        private void stat(Packet p) {
            String name = p.getHeader("STAT");
            long count = p.getHeaderLong("COUNT");
            state.stats.merge(name, Math.max(count, 1), Long::sum);
            respond(p, W_STATS, OK);
        }

        // --- messages ---

        private void mesg(Packet p) {
            long id = p.getHeaderLong("MESG-ID");
            long correlation = p.getHeaderLong("CORRELATION-ID");
            Chunks c;
            if (correlation < 0) {
                c = new Chunks(id);
                c.mesg = new State.Msg();
                c.mesg.from = account.id;
                c.mesg.to = (int) p.parseHeaderID("TARGET-ID");
                c.mesg.group = "1".equals(p.getHeader("MESG-TARGET"));
                c.mesg.type = p.getHeader("CONTENT-TYPE");
                c.status = mayPost(c.mesg);
                chunks.put(id, c);
            } else {
                c = chunks.get(correlation);
            }
            if (c == null) {
                respond(p, W_MESG, NO_SUCH);
                return;
            }
            if (p.getBody() != null) {
                c.body.write(p.getBody().toByteArray(), 0, p.getContentLength());
            }
            long status = c.status;
            if (p.hasHeader("LAST")) {
                chunks.remove(c.first);
                if (status == OK) {
                    status = deliver(c.mesg, c.body.toByteArray());
                }
            }
            Packet r = response(p, W_MESG, status);
            if (r != null && c.mesg.time > 0) {
                r.setHeader("TIMESTAMP", c.mesg.time);
            }
            reply(r);
        }

        private int mayPost(State.Msg m) {
            if (m.group) {
                State.Group g = state.groups.get(m.to);
                if (g == null) {
                    return NO_SUCH;
                }
                Integer caps = g.members.get(account.id);
                if (caps == null) {
                    return g.banned.contains(account.id) ? BANNED : NOT_A_MEMBER;
                }
                return caps == State.CAP_SILENCE ? NOT_ALLOWED : OK;
            }
            State.Account target = state.accounts.get(m.to);
            if (target == null) {
                return NO_SUCH;
            }
            boolean refused = target.blocked.contains(account.id) || (target.contactMessagesOnly && !target.contacts.contains(account.id));
            return refused ? NOT_ALLOWED : OK;
        }

        private int deliver(State.Msg m, byte[] body) {
            m.id = state.nextMessageId();
            m.time = state.now();
            m.body = body;
            state.messages.add(m);
            Packet p = mesgPacket(m, false);
            if (m.group) {
                for (int id : state.groups.get(m.to).members.keySet()) {
                    if (id != account.id) {
                        send(state.accounts.get(id), p);
                    }
                }
                return OK;
            }
            State.Account target = state.accounts.get(m.to);
            if (sessions.containsKey(target.id)) {
                send(target, p);
                return DELIVERED;
            }
            target.offline.add(m);
            push.notify(target, m);
            return OK;
        }

        private void mesgStored(Packet p) {
            for (State.Msg m : account.offline) {
                reply(mesgPacket(m, false));
            }
            account.offline.clear();
            long fromGroup = State.parseTimestamp(p.getHeader("FROM-GROUP"));
            if (fromGroup >= 0) {
                boolean includeSelf = p.getHeaderInt("INCLUDE-SELF") == 1;
                for (State.Msg m : state.messages) {
                    State.Group g = m.group ? state.groups.get(m.to) : null;
                    if (g != null && g.members.containsKey(account.id) && m.time > fromGroup && (includeSelf || m.from != account.id)) {
                        reply(mesgPacket(m, false));
                    }
                }
            }
            respond(p, W_MESG_STORE, END_OF_STORED);
        }

        private void mesgHistory(Packet p) {
            if (p.hasHeader("BRIDGE-ID")) {
                respond(p, W_MESG_STORE, BRIDGING_NOT_AVAILABLE);
                return;
            }
            int count = (int) Math.abs(p.getHeaderLong("COUNT"));
            long source = p.parseHeaderID("SOURCE-ID");
            boolean group = p.hasHeader("FROM-GROUP");
            long before = State.parseTimestamp(group ? p.getHeader("FROM-GROUP") : p.getHeader("FROM-PRIVATE"));
            if (before <= 0) {
                before = Long.MAX_VALUE;
            }
            if (group && (!state.groups.containsKey((int) source) || !state.groups.get((int) source).members.containsKey(account.id))) {
                respond(p, W_MESG_STORE, NOT_A_MEMBER);
                return;
            }
            List<State.Msg> found = new ArrayList<State.Msg>();
            for (State.Msg m : state.messages) {
                boolean between = group ? m.group && m.to == source
                    : !m.group && ((m.from == account.id && m.to == source) || (m.from == source && m.to == account.id));
                if (between && m.time < before) {
                    found.add(m);
                }
            }
            // Newest first: the chat screen fills its history placeholders from the bottom up.
            for (int i = found.size() - 1; i >= Math.max(0, found.size() - count); i--) {
                reply(mesgPacket(found.get(i), true));
            }
            respond(p, W_MESG_STORE, END_OF_STORED);
        }

        // --- contacts ---

        private void contactAdd(Packet p) {
            State.Account target = p.hasHeader("TARGET-ID") ? state.accounts.get((int) p.parseHeaderID("TARGET-ID")) : state.account(p.getHeader("NAME"));
            if (target == null || target == account) {
                respond(p, W_ADD_CONTACT, target == null ? NO_SUCH : NOT_ALLOWED);
                return;
            }
            respond(p, W_ADD_CONTACT, OK);
            if (account.contacts.contains(target.id) || target.blocked.contains(account.id)) {
                return;
            }
            if (account.invites.containsKey(target.id)) {
                // Adding someone who already asked to add us accepts their invitation.
                befriend(target);
                return;
            }
            String text = p.getBody() == null ? "" : p.getBody().toString();
            target.invites.put(account.id, text);
            DataMap invites = new DataMap();
            State.put(invites, String.valueOf(account.id), state.inviteMap(account, text));
            DataMap m = new DataMap();
            State.put(m, "contact_add", invites);
            send(target, dataMapPacket("SUB PROFILE", m));
        }

        private void befriend(State.Account inviter) {
            account.invites.remove(inviter.id);
            inviter.invites.remove(account.id);
            account.contacts.add(inviter.id);
            inviter.contacts.add(account.id);
            pushContact(inviter, List.of(account));
            pushContact(account, List.of(inviter));
        }

        private void contactAddResp(Packet p) {
            State.Account inviter = state.accounts.get((int) p.parseHeaderID("SOURCE-ID"));
            if (inviter == null || !account.invites.containsKey(inviter.id)) {
                respond(p, W_AUTHORISATION, NO_SUCH);
                return;
            }
            respond(p, W_AUTHORISATION, OK);
            if (p.hasHeader("ACCEPTED")) {
                befriend(inviter);
            } else {
                account.invites.remove(inviter.id);
                Packet declined = contactDetail(account, inviter);
                declined.setHeader("CONTACT", "0");
                send(inviter, declined);
            }
        }

        private void contactRemove(Packet p) {
            State.Account other = state.accounts.get((int) p.parseHeaderID("CONTACT-ID"));
            if (other == null || !account.contacts.contains(other.id)) {
                respond(p, W_UPDATE_CONTACT, NO_SUCH);
                return;
            }
            account.contacts.remove(other.id);
            other.contacts.remove(account.id);
            respond(p, W_UPDATE_CONTACT, OK);
            Packet removed = contactDetail(account, other);
            removed.setHeader("CONTACT", "0");
            send(other, removed);
        }

        private void ignore(Packet p) {
            State.Account other = state.accounts.get((int) p.parseHeaderID("TARGET-ID"));
            if (other == null || other == account) {
                respond(p, W_IGNORE, other == null ? NO_SUCH : NOT_ALLOWED);
                return;
            }
            boolean block = !p.hasHeader("REMOVE");
            if (block) {
                account.blocked.add(other.id);
                other.invites.remove(account.id);
                account.invites.remove(other.id);
            } else {
                account.blocked.remove(other.id);
            }
            respond(p, W_IGNORE, OK);
            if (block) {
                DataMap contacts = new DataMap();
                State.put(contacts, String.valueOf(other.id), state.contactMap(other, account));
                DataMap blocked = new DataMap();
                blocked.add(String.valueOf(other.id), "");
                DataMap m = new DataMap();
                State.put(m, "contacts", contacts);
                State.put(m, "blocked", blocked);
                reply(dataMapPacket("SUB PROFILE", m));
            } else {
                reply(contactDetail(other, account));
            }
            send(other, contactDetail(account, other));
        }

        private void setDetails(Packet p) {
            int what = W_PRESENCE;
            if (p.hasHeader("NICKNAME")) {
                account.nickname = p.getHeader("NICKNAME");
                what = W_NICKNAME;
            }
            if (p.hasHeader("STATUS") || p.hasHeader("UNSET")) {
                account.status = p.hasHeader("STATUS") ? p.getHeader("STATUS") : "";
                what = W_STATUS_MESG;
            }
            if (p.hasHeader("ONLINE-STATUS")) {
                int status = p.getHeaderInt("ONLINE-STATUS");
                // Choosing "offline" while signed in hides the user, as invisible does.
                account.presence = status == State.OFFLINE ? State.INVISIBLE : status;
                what = W_PRESENCE;
            }
            respond(p, what, OK);
            presence(account);
        }

        // --- profile and location ---

        private void subProfileQuery(Packet p) {
            State.Account x = state.accounts.get((int) dataMap(p).getValueLong("SUB-ID", -1));
            if (x == null) {
                respond(p, W_SUB_QUERY, NO_SUCH);
                return;
            }
            DataMap m = state.contactMap(x, account);
            m.add("SUB-ID", String.valueOf(x.id));
            Packet r = dataMapPacket("SUB PROFILE QUERY RESULT", m);
            r.setHeader("MESG-ID", p.getHeader("MESG-ID"));
            reply(r);
        }

        private void subProfileUpdate(Packet p) {
            DataMap m = dataMap(p);
            boolean changed = false, ownChanged = false;
            for (int i = 0; i < m.size(); i++) {
                String key = m.getKeyAt(i);
                byte[] value = m.getValueAt(i).toByteArray();
                if (key.equals("user_data.ext")) {
                    account.ext = value.length == 0 ? null : value;
                    changed = true;
                } else if (key.equals("user_data.loc") && value.length == 0) {
                    account.loc = null;
                    changed = ownChanged = true;
                } else if (key.equals("user_acl.loc")) {
                    account.locAcl = new DataMap(new ByteBufferArray(value)).getValueInt("a", account.locAcl);
                    changed = true;
                } else if (key.startsWith("user_data.extbridge.")) {
                    String name = key.substring("user_data.extbridge.".length());
                    if (value.length == 0) {
                        account.extbridge.remove(name);
                    } else {
                        account.extbridge.put(name, value);
                    }
                }
            }
            respond(p, W_SUB_QUERY, OK);
            if (ownChanged) {
                pushOwn(account);
            }
            if (changed) {
                profileChanged(account);
            }
        }

        private void plsSubmit(Packet p) {
            DataMap m = dataMap(p);
            List<String> beacons = new ArrayList<String>();
            DataMap gps = null;
            for (int i = 0; i < m.size(); i++) {
                if (m.getKeyAt(i).startsWith("Beacon")) {
                    beacons.add(m.getValueDataMapAt(i).getValueString("id"));
                } else if (m.getKeyAt(i).startsWith("Loc")) {
                    gps = m.getValueDataMapAt(i);
                }
            }
            State.Loc loc = new State.Loc();
            if (gps != null && gps.getValueString("lat") != null && gps.getValueString("lng") != null) {
                loc.src = "GPS";
                loc.lat = gps.getValueDouble("lat", 0);
                loc.lon = gps.getValueDouble("lng", 0);
                loc.accuracy = gps.getValueDouble("acc", -1);
                for (String b : beacons) {
                    state.beacons.put(b, new double[] {loc.lat, loc.lon});
                }
            } else {
                // No fix: place the user at the mean of the GPS fixes seen with these beacons.
                double lat = 0, lon = 0;
                int known = 0;
                for (String b : beacons) {
                    double[] at = state.beacons.get(b);
                    if (at != null) {
                        lat += at[0];
                        lon += at[1];
                        known++;
                    }
                }
                if (known == 0) {
                    respond(p, W_PLS, NO_SUCH);
                    return;
                }
                loc.src = beacons.get(0).startsWith("w") ? "WiFi" : "Cell";
                loc.lat = lat / known;
                loc.lon = lon / known;
            }
            State.nameAfterNearestPlace(loc);
            setLocation(loc);
            respond(p, W_PLS, OK);
        }

        private void plsLoc(Packet p) {
            DataMap m = dataMap(p);
            State.Loc loc = new State.Loc();
            loc.src = "manual";
            loc.name = loc.area = m.getValueString("name");
            loc.country = m.getValueString("country");
            setLocation(loc);
            respond(p, W_PLS, OK);
        }

        private void setLocation(State.Loc loc) {
            loc.time = state.now() / 1000000.0;
            account.loc = loc;
            pushOwn(account);
            profileChanged(account);
        }

        // --- groups ---

        private void groupCreate(Packet p) {
            String name = p.getHeader("NAME");
            if (name == null || name.trim().isEmpty()) {
                respond(p, W_CREATE_GROUP, NO_SUCH);
            } else if (state.group(name) != null) {
                respond(p, W_CREATE_GROUP, GROUP_EXISTS);
            } else {
                State.Group g = state.createGroup(name.trim().toLowerCase(), p.getHeader("DESC") == null ? "" : p.getHeader("DESC"), account);
                respond(p, W_CREATE_GROUP, OK);
                pushGroup(g, account);
            }
        }

        private void groupSubscribe(Packet p) {
            State.Group g = state.group(String.valueOf(p.getHeader("NAME")));
            String password = p.getBody() == null ? null : p.getBody().toString();
            if (g == null) {
                respond(p, W_SUBSCRIBE, GROUP_NOT_FOUND);
            } else if (g.banned.contains(account.id)) {
                respond(p, W_SUBSCRIBE, BANNED);
            } else if (g.members.containsKey(account.id)) {
                respond(p, W_SUBSCRIBE, OK);
                pushGroup(g, account);
            } else if (g.password != null && !g.password.equals(password)) {
                respond(p, W_SUBSCRIBE, NOT_ALLOWED);
            } else {
                List<Integer> others = new ArrayList<Integer>(g.members.keySet());
                g.members.put(account.id, State.CAP_NORMAL);
                respond(p, W_SUBSCRIBE, OK);
                pushGroup(g, account);
                groupUpdate(g, account, 0, others);
            }
        }

        private void groupUnsub(Packet p) {
            State.Group g = state.groups.get((int) p.parseHeaderID("GROUP-ID"));
            if (g == null || !g.members.containsKey(account.id)) {
                respond(p, W_UNSUB, g == null ? NO_SUCH : NOT_A_MEMBER);
                return;
            }
            g.members.remove(account.id);
            respond(p, W_UNSUB, OK);
            groupUpdate(g, account, 1, g.members.keySet());
            if (g.owner == account.id && !g.members.isEmpty()) {
                // The owner's chair passes to the first admin, or else the longest-standing member.
                int heir = g.members.keySet().iterator().next();
                for (Map.Entry<Integer, Integer> e : g.members.entrySet()) {
                    if (e.getValue() == State.CAP_ADMIN) {
                        heir = e.getKey();
                        break;
                    }
                }
                g.owner = heir;
                g.members.put(heir, State.CAP_ADMIN);
                adminBroadcast(g, heir, State.CAP_ADMIN, new ArrayList<Integer>(g.members.keySet()));
            }
        }

        private void groupAdmin(Packet p) {
            State.Group g = state.groups.get((int) p.parseHeaderID("GROUP-ID"));
            int target = (int) p.parseHeaderID("TARGET-ID");
            int action = p.getHeaderInt("ACTION");
            if (g == null || (!g.members.containsKey(target) && !g.banned.contains(target))) {
                respond(p, W_GROUP_ADMIN, g == null ? NO_SUCH : NOT_A_MEMBER);
                return;
            }
            Integer mine = g.members.get(account.id);
            boolean owner = g.owner == account.id;
            boolean admin = owner || (mine != null && mine == State.CAP_ADMIN);
            boolean mod = admin || (mine != null && mine == State.CAP_MOD);
            Integer theirs = g.members.get(target);
            boolean targetAbove = target == g.owner || (!owner && theirs != null && theirs == State.CAP_ADMIN);
            if (!mod || targetAbove || target == account.id || (action == State.CAP_ADMIN && !admin)) {
                respond(p, W_GROUP_ADMIN, INSUFFICIENT_PRIVILEGES);
                return;
            }
            List<Integer> audience = new ArrayList<Integer>(g.members.keySet());
            switch (action) {
                case State.CAP_NORMAL:
                case State.CAP_ADMIN:
                case State.CAP_MOD:
                case State.CAP_SILENCE:
                    if (g.banned.remove(target) && !g.members.containsKey(target)) {
                        break; // lifting a ban; the user is no member to restore
                    }
                    g.members.put(target, action);
                    break;
                case State.CAP_BAN:
                    g.banned.add(target);
                    g.members.remove(target);
                    break;
                case State.CAP_KICK:
                    g.members.remove(target);
                    break;
                default:
                    respond(p, W_GROUP_ADMIN, NO_SUCH);
                    return;
            }
            respond(p, W_GROUP_ADMIN, OK);
            adminBroadcast(g, target, action, audience);
            if (!g.members.containsKey(target)) {
                // Gone from the group (or a lifted ban on a non-member): members drop the entry.
                groupUpdate(g, state.accounts.get(target), 1, audience);
            }
        }

        private void adminBroadcast(State.Group g, int target, int action, List<Integer> audience) {
            for (int id : audience) {
                Packet a = packet("GROUP ADMIN");
                a.setHeader("GROUP-ID", g.id);
                a.setHeader("TARGET-ID", target);
                a.setHeader("SOURCE-ID", account.id);
                a.setHeader("ACTION", action);
                send(state.accounts.get(id), a);
            }
        }

        // --- avatars ---

        private void avatar(Packet p) {
            long id = p.parseHeaderID("ID");
            if (p.getHeaderBool("GROUP")) {
                // The client has no way to upload group avatars, so every group has none.
                if (state.groups.containsKey((int) id)) {
                    reply(SwitchServer.reply("AVATAR", p, new byte[0]));
                } else {
                    respond(p, W_ICON, NO_SUCH);
                }
                return;
            }
            State.Account x = state.accounts.get((int) id);
            if (x == null) {
                respond(p, W_ICON, NO_SUCH);
            } else {
                reply(SwitchServer.reply("AVATAR", p, x.avatar == null ? new byte[0] : x.avatar));
            }
        }

        private void icon(Packet p) {
            long id = p.getHeaderLong("MESG-ID");
            long correlation = p.getHeaderLong("CORRELATION-ID");
            Chunks c;
            if (correlation < 0) {
                c = new Chunks(id);
                c.status = p.getHeaderLong("BRIDGE-ID") > 0 ? BRIDGING_NOT_AVAILABLE : OK;
                chunks.put(id, c);
            } else {
                c = chunks.get(correlation);
            }
            if (c == null) {
                respond(p, W_ICON, NO_SUCH);
                return;
            }
            if (p.getBody() != null) {
                c.body.write(p.getBody().toByteArray(), 0, p.getContentLength());
            }
            respond(p, W_ICON, c.status);
            if (p.hasHeader("LAST")) {
                chunks.remove(c.first);
                if (c.status == OK) {
                    account.avatar = c.body.toByteArray();
                    account.iconId = Math.max(account.iconId, 0) + 1;
                    profileChanged(account);
                }
            }
        }

        // --- URL, URL QUERY, PROVIF QUERY ---

        private void provif(Packet p) {
            DataMap m = dataMap(p);
            DataMap headers = m.getValueDataMap("headers");
            int first = headers == null ? 0 : headers.getValueInt("First-Match", 0);
            int count = headers == null ? 20 : headers.getValueInt("Number-Matches", 20);
            String query = m.getValueString("body");
            String action = m.getValueString("action");
            long[] total = new long[1];
            String json = Discovery.search(state, account, action, first, count, query == null ? "" : query, total);
            if (json == null) {
                respond(p, W_URL_ERROR, NO_SUCH);
            } else {
                reply(SwitchServer.reply("URL", p, utf8(http(200, "OK", "application/json", json, "TOTAL-NUMBER-MATCHES", String.valueOf(total[0])))));
            }
        }

        private void urlQuery(Packet p) {
            DataMap m = dataMap(p);
            String json = Http.query(SwitchServer.this, account, m.getValueString("url"), m.getValueString("parameters"));
            if (json == null) {
                respond(p, W_URL_ERROR, NO_SUCH);
            } else {
                reply(SwitchServer.reply("URL", p, utf8(http(200, "OK", "application/json", json))));
            }
        }

        /** HTTP fetched for the client: the stand-in's own web API, or a page on this machine. */
        private void url(Packet p) {
            String text = p.getBody() == null ? "" : p.getBody().toString();
            String response;
            try {
                URL target = new URL(text);
                String host = target.getHost();
                if (target.getPath().endsWith("/api.php")) {
                    String json = Http.query(SwitchServer.this, account, "api", target.getQuery());
                    response = json == null ? http(404, "Not Found", "text/plain", "unknown action") : http(200, "OK", "application/json", json);
                } else if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
                    // Fetched away from the state lock, which the HTTP port may need to answer.
                    thread("fetch", () -> conn.send(SwitchServer.reply("URL", p, utf8(fetch(target)))));
                    return;
                } else {
                    response = http(502, "Bad Gateway", "text/plain", "Only this machine can be reached.");
                }
            } catch (Exception e) {
                response = http(400, "Bad Request", "text/plain", "bad URL");
            }
            reply(SwitchServer.reply("URL", p, utf8(response)));
        }
    }

    private static String fetch(URL url) {
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String type = c.getContentType() == null ? "text/plain" : c.getContentType();
            return http(code, c.getResponseMessage() == null ? "" : c.getResponseMessage(), type, body);
        } catch (IOException e) {
            return http(504, "Gateway Timeout", "text/plain", String.valueOf(e.getMessage()));
        }
    }

    // ----- framing ------------------------------------------------------------------------

    /** One socket: reads packets in the client's framing and writes queued packets in order. */
    static final class Conn {
        private static final byte[] CLOSE = new byte[0];
        final Socket socket;
        private final InputStream in;
        private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<byte[]>();

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedInputStream(socket.getInputStream());
            thread("writer", this::write);
        }

        Packet read() throws IOException {
            String line;
            do {
                line = line();
                if (line == null) {
                    return null;
                }
            } while (line.isEmpty());
            Packet p = packet(line);
            while ((line = line()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    p.setHeader(line.substring(0, colon), line.substring(colon + 1).trim());
                }
            }
            int length = p.getContentLength();
            if (length > 0) {
                byte[] body = new byte[length];
                for (int n = 0; n < length;) {
                    int r = in.read(body, n, length - n);
                    if (r < 0) {
                        throw new EOFException();
                    }
                    n += r;
                }
                p.setBody(body);
            }
            if (TRACE) {
                System.out.println(socket.getPort() + " > " + p);
            }
            return p;
        }

        private String line() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != '\n';) {
                if (c < 0) {
                    return null;
                }
                b.write(c);
            }
            byte[] bytes = b.toByteArray();
            int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
            return new String(bytes, 0, n, StandardCharsets.UTF_8);
        }

        void send(Packet p) {
            if (TRACE) {
                System.out.println(socket.getPort() + " < " + p);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try {
                p.writeTo(b);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.add(b.toByteArray());
        }

        /** Closes the socket once the packets already queued are written. */
        void close() {
            out.add(CLOSE);
        }

        private void write() {
            try {
                OutputStream o = socket.getOutputStream();
                for (byte[] b; (b = out.take()) != CLOSE;) {
                    o.write(b);
                    o.flush();
                }
            } catch (IOException | InterruptedException e) {
                // peer gone
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }
}
