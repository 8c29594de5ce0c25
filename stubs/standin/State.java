/*
 * Stands in for the app's server (the "switch"): the data it keeps. Accounts, contacts, invitations,
 * groups, messages, locations, avatars and captchas live here, and the DataMaps the client reads
 * (SUB PROFILE, contact maps, group maps) are computed from them.
 */
package standin;

import com.norverex.core.integration.DataMap;
import com.norverex.core.util.ByteBufferArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class State {

    /** Server values of ONLINE-STATUS (OnlineConstants). */
    static final int OFFLINE = 0, ONLINE = 1, INVISIBLE = 3;

    /** Location access bits (user_acl.loc a): contacts, group co-members, everyone. */
    static final int ACL_CONTACTS = 2, ACL_GROUPS = 4, ACL_EVERYONE = 8;

    /** Group member capabilities and GROUP ADMIN actions (GroupAdminConstants). */
    static final int CAP_NORMAL = 0, CAP_ADMIN = 1, CAP_MOD = 2, CAP_BAN = 4, CAP_SILENCE = 8, CAP_KICK = 16;

    static final class Loc {
        String src, name, area, country, localname;
        Double lat, lon, accuracy;
        double time;
    }

    static final class Account {
        int id;
        String email, md5, nickname, status = "";
        /** Presence chosen by the user; what others see also depends on online and blocks. */
        int presence = ONLINE;
        boolean online;
        int privileges, rep, credits;
        /** Set by the spam filter capability of the last sign-in. */
        boolean contactMessagesOnly;
        /** Pings (P) answered while signed in. */
        int pings;
        byte[] avatar;
        int iconId = -1;
        byte[] ext;
        Loc loc;
        int locAcl = ACL_CONTACTS | ACL_GROUPS | ACL_EVERYONE;
        final Map<String, byte[]> extbridge = new LinkedHashMap<String, byte[]>();
        final Set<Integer> contacts = new LinkedHashSet<Integer>();
        final Set<Integer> blocked = new LinkedHashSet<Integer>();
        /** Pending invitations to this account: inviter id -> invitation text. */
        final Map<Integer, String> invites = new LinkedHashMap<Integer, String>();
        /** Private messages that arrived while this account was signed out. */
        final List<Msg> offline = new ArrayList<Msg>();
        long lastOnline = -1;
    }

    static final class Group {
        int id, owner, lang = -1, adult;
        String name, desc, longDesc = "", password;
        boolean hidden;
        final List<Integer> categories = new ArrayList<Integer>();
        Double lat, lon;
        /** Member id -> capabilities, in joining order. */
        final Map<Integer, Integer> members = new LinkedHashMap<Integer, Integer>();
        final Set<Integer> banned = new LinkedHashSet<Integer>();
    }

    static final class Msg {
        long id, time;
        int from, to;
        boolean group;
        String type;
        byte[] body;
    }

    final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    final List<Msg> messages = new ArrayList<Msg>();
    /** Radio beacon id (cell or Wi-Fi) -> last GPS fix seen with it: lat, lon. */
    final Map<String, double[]> beacons = new HashMap<String, double[]>();
    final Map<String, Long> stats = new HashMap<String, Long>();
    /** Captcha token -> code, in the order issued. */
    final Map<String, String> captchas = new LinkedHashMap<String, String>();

    private int nextAccountId = 1001, nextGroupId = 500001;
    private long nextMessageId = 1000000, lastTime;

    synchronized long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis() * 1000);
        return lastTime;
    }

    synchronized long nextMessageId() {
        return nextMessageId++;
    }

    static String timestamp(long micros) {
        return String.format("%d.%06d", micros / 1000000, micros % 1000000);
    }

    /** Reads "seconds.micros" as the client writes it (the fraction is a count of microseconds). */
    static long parseTimestamp(String s) {
        if (s == null) {
            return -1;
        }
        int dot = s.indexOf('.');
        try {
            return dot < 0 ? Long.parseLong(s) * 1000000 : Long.parseLong(s.substring(0, dot)) * 1000000 + Long.parseLong(s.substring(dot + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The places a position is named after, as the server's geocoder would: name, country, lat, lon. */
    private static final Object[][] PLACES = {
        {"London", "GB", 51.5072, -0.1276}, {"Paris", "FR", 48.8566, 2.3522}, {"Berlin", "DE", 52.52, 13.405},
        {"New York", "US", 40.7128, -74.006}, {"Tokyo", "JP", 35.6762, 139.6503}, {"Sydney", "AU", -33.8688, 151.2093},
    };

    /** Names a located position (name, area, country) after the nearest of the known places. */
    static void nameAfterNearestPlace(Loc l) {
        Object[] nearest = PLACES[0];
        for (Object[] p : PLACES) {
            if (Math.hypot((Double) p[2] - l.lat, (Double) p[3] - l.lon) < Math.hypot((Double) nearest[2] - l.lat, (Double) nearest[3] - l.lon)) {
                nearest = p;
            }
        }
        l.name = l.area = (String) nearest[0];
        l.country = (String) nearest[1];
    }

    Account account(String nameOrId) {
        if (nameOrId == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(nameOrId.trim())) {
                return a;
            }
        }
        try {
            return accounts.get(Integer.valueOf(nameOrId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Group group(String name) {
        for (Group g : groups.values()) {
            if (g.name.equalsIgnoreCase(name)) {
                return g;
            }
        }
        return null;
    }

    Account createAccount(String email, String md5) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.email = email;
        a.md5 = md5;
        a.nickname = email.substring(0, email.indexOf('@'));
        accounts.put(a.id, a);
        return a;
    }

    Group createGroup(String name, String desc, Account owner) {
        Group g = new Group();
        g.id = nextGroupId++;
        g.name = name;
        g.desc = desc;
        g.owner = owner.id;
        g.members.put(owner.id, CAP_ADMIN);
        if (owner.loc != null && owner.loc.lat != null) {
            g.lat = owner.loc.lat;
            g.lon = owner.loc.lon;
        }
        groups.put(g.id, g);
        return g;
    }

    boolean shareGroup(int a, int b) {
        for (Group g : groups.values()) {
            if (g.members.containsKey(a) && g.members.containsKey(b)) {
                return true;
            }
        }
        return false;
    }

    /** Presence of x as the viewer may see it: invisible, signed out or blocking shows offline. */
    int presenceFor(Account x, Account viewer) {
        if (!x.online || x.presence == INVISIBLE || (viewer != null && x.blocked.contains(viewer.id))) {
            return OFFLINE;
        }
        return x.presence;
    }

    boolean locationVisible(Account x, Account viewer) {
        if (x.loc == null) {
            return false;
        }
        if (viewer == x || (x.locAcl & ACL_EVERYONE) != 0) {
            return true;
        }
        if (viewer == null || x.blocked.contains(viewer.id)) {
            return false;
        }
        return ((x.locAcl & ACL_CONTACTS) != 0 && x.contacts.contains(viewer.id))
            || ((x.locAcl & ACL_GROUPS) != 0 && shareGroup(x.id, viewer.id));
    }

    /** Signed-in accounts that show x: its personal contacts and its group co-members. */
    List<Account> watchers(Account x) {
        List<Account> result = new ArrayList<Account>();
        for (Account y : accounts.values()) {
            if (y != x && y.online && (y.contacts.contains(x.id) || shareGroup(x.id, y.id))) {
                result.add(y);
            }
        }
        return result;
    }

    int groupWeight(Group g) {
        int lines = 0;
        for (Msg m : messages) {
            if (m.group && m.to == g.id) {
                lines++;
            }
        }
        return g.members.size() * 100 + lines;
    }

    // ----- DataMaps the client reads --------------------------------------------------------

    /** Adds a value, splitting it into adjacent same-key entries when it exceeds a 16-bit length. */
    static void put(DataMap m, String key, byte[] v) {
        if (v.length == 0) {
            m.add(key, new ByteBufferArray(v));
        }
        for (int off = 0; off < v.length; off += 65535) {
            m.add(key, new ByteBufferArray(v, off, Math.min(v.length, off + 65535)));
        }
    }

    static void put(DataMap m, String key, DataMap v) {
        put(m, key, v.toByteData());
    }

    static DataMap locMap(Loc l) {
        DataMap m = new DataMap();
        add(m, "src", l.src);
        if (l.lat != null) {
            m.add("lat", String.valueOf(l.lat));
            m.add("lon", String.valueOf(l.lon));
        }
        add(m, "name", l.name);
        if (l.accuracy != null) {
            m.add("accuracy", String.valueOf(l.accuracy));
        }
        add(m, "localname", l.localname);
        add(m, "area", l.area);
        add(m, "country", l.country);
        m.add("time", String.valueOf(l.time));
        return m;
    }

    private static void add(DataMap m, String key, String value) {
        if (value != null) {
            m.add(key, value);
        }
    }

    /** x as the viewer sees it, for a "contacts" entry, GROUP UPDATE or SUB PROFILE QUERY RESULT. */
    DataMap contactMap(Account x, Account viewer) {
        DataMap m = new DataMap();
        m.add("nickname", x.nickname);
        m.add("status", x.status);
        m.add("online-status", String.valueOf(presenceFor(x, viewer)));
        m.add("privileges", String.valueOf(x.privileges));
        m.add("rep", String.valueOf(x.rep));
        m.add("Icon-Id", String.valueOf(x.iconId));
        m.add("CONTACT", viewer != null && viewer.contacts.contains(x.id) ? "1" : "0");
        if (x.ext != null) {
            put(m, "user_data.ext", x.ext);
        }
        if (locationVisible(x, viewer)) {
            put(m, "user_data.loc", locMap(x.loc));
        } else {
            m.add("user_data.loc", "");
        }
        return m;
    }

    /** The account's own section of SUB PROFILE. */
    DataMap ownMap(Account a) {
        DataMap m = new DataMap();
        m.add("sub-id", String.valueOf(a.id));
        m.add("nickname", a.nickname);
        m.add("status", a.status);
        m.add("online-status", String.valueOf(a.presence));
        m.add("privileges", String.valueOf(a.privileges));
        m.add("rep", String.valueOf(a.rep));
        if (a.ext != null) {
            put(m, "user_data.ext", a.ext);
        }
        if (a.loc != null) {
            put(m, "user_data.loc", locMap(a.loc));
        } else {
            m.add("user_data.loc", "");
        }
        return m;
    }

    DataMap groupMap(Group g) {
        DataMap m = new DataMap();
        m.add("name", g.name);
        m.add("desc", g.desc);
        m.add("owner", String.valueOf(g.owner));
        DataMap attrs = new DataMap();
        attribute(attrs, 1, g.longDesc);
        attribute(attrs, 3, g.hidden ? "0" : "1");
        if (g.lang > 0) {
            attribute(attrs, 5, String.valueOf(g.lang));
        }
        if (g.lat != null) {
            attribute(attrs, 9, String.valueOf(g.lat));
            attribute(attrs, 10, String.valueOf(g.lon));
        }
        attribute(attrs, 13, String.valueOf(g.adult));
        attribute(attrs, 14, String.valueOf(groupWeight(g)));
        for (int i = 0; i < g.categories.size() && i < 5; i++) {
            attribute(attrs, 20 + i, String.valueOf(g.categories.get(i)));
        }
        put(m, "attributes", attrs);
        for (Map.Entry<Integer, Integer> e : g.members.entrySet()) {
            DataMap member = new DataMap();
            member.add("capabilities", String.valueOf(e.getValue()));
            put(m, String.valueOf(e.getKey()), member);
        }
        return m;
    }

    private static void attribute(DataMap attrs, int type, String data) {
        DataMap a = new DataMap();
        a.add("attribute_type", String.valueOf(type));
        a.add("data", data);
        put(attrs, String.valueOf(type), a);
    }

    DataMap inviteMap(Account inviter, String text) {
        DataMap m = new DataMap();
        m.add("name", inviter.email);
        m.add("nickname", inviter.nickname);
        m.add("status", inviter.status);
        m.add("mesg", text);
        m.add("Icon-Id", String.valueOf(inviter.iconId));
        return m;
    }

    /** The whole account state sent at sign-in. */
    DataMap subProfile(Account a) {
        DataMap m = ownMap(a);
        DataMap contacts = new DataMap();
        Set<Integer> known = new LinkedHashSet<Integer>(a.contacts);
        for (Group g : groups.values()) {
            if (g.members.containsKey(a.id)) {
                known.addAll(g.members.keySet());
            }
        }
        known.remove(a.id);
        for (int id : known) {
            put(contacts, String.valueOf(id), contactMap(accounts.get(id), a));
        }
        put(m, "contacts", contacts);
        DataMap blocked = new DataMap();
        for (int id : a.blocked) {
            blocked.add(String.valueOf(id), "");
        }
        put(m, "blocked", blocked);
        DataMap extbridge = new DataMap();
        for (Map.Entry<String, byte[]> e : a.extbridge.entrySet()) {
            // The client looks the Facebook key up under the literal dotted name.
            if (e.getKey().equals("pending")) {
                put(m, "user_data.extbridge.pending", e.getValue());
            } else {
                put(extbridge, e.getKey(), e.getValue());
            }
        }
        put(m, "user_data.extbridge", extbridge);
        DataMap invites = new DataMap();
        for (Map.Entry<Integer, String> e : a.invites.entrySet()) {
            put(invites, String.valueOf(e.getKey()), inviteMap(accounts.get(e.getKey()), e.getValue()));
        }
        put(m, "contact_add", invites);
        DataMap groupSub = new DataMap();
        for (Group g : groups.values()) {
            if (g.members.containsKey(a.id)) {
                put(groupSub, String.valueOf(g.id), groupMap(g));
            }
        }
        put(m, "group_sub", groupSub);
        DataMap acl = new DataMap();
        DataMap loc = new DataMap();
        loc.add("a", String.valueOf(a.locAcl));
        put(acl, "loc", loc);
        put(m, "user_acl", acl);
        return m;
    }
}
