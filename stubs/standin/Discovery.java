/*
 * Stands in for the app's server-side discovery (PROVIF QUERY): parses the line-based query of
 * DiscoveryControllerBase and runs it over the stand-in's accounts and groups. One clause a line:
 * field:"v" (equals), field:/^v/ (prefix), field:NEQ("v") or NEQ(FLAG), ?clause (any of these),
 * #field:lat,lon[, max degrees] (nearby, nearest first), #field:"from","to" (range), *field:asc|desc
 * (order), field:VALUE (equals). Replies with [{"results":[...]}] and the total of matches.
 */
package standin;

import com.norverex.core.integration.DataMap;
import com.norverex.core.util.ByteBufferArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Discovery {

    private static final class Clause {
        char kind; // '=' equals, '^' prefix, '!' not equal, '&' flag not set, '@' near, '[' range, '*' order
        boolean any, desc;
        String field, value, to;
        double lat, lon, max = -1;
    }

    static String search(State st, State.Account viewer, String action, int first, int count, String query, long[] total) {
        boolean users = "PROFILE_SEARCH".equals(action);
        if (!users && !"GROUP_SEARCH".equals(action)) {
            return null;
        }
        List<Clause> clauses = new ArrayList<Clause>();
        for (String line : query.split("\n")) {
            Clause c = parse(line.trim());
            if (c != null) {
                clauses.add(c);
            }
        }
        List<Object> found = new ArrayList<Object>();
        for (Object item : users ? new ArrayList<Object>(st.accounts.values()) : new ArrayList<Object>(st.groups.values())) {
            if (users && (item == viewer || (viewer != null && ((State.Account) item).blocked.contains(viewer.id)))) {
                continue;
            }
            boolean all = true, anyClause = false, anyMatched = false;
            for (Clause c : clauses) {
                if (c.kind == '*') {
                    continue;
                }
                boolean m = matches(c, st, viewer, item);
                if (c.any) {
                    anyClause = true;
                    anyMatched |= m;
                } else {
                    all &= m;
                }
            }
            if (all && (!anyClause || anyMatched)) {
                found.add(item);
            }
        }
        Comparator<Object> order = (a, b) -> 0;
        for (Clause c : clauses) {
            if (c.kind == '@') {
                order = order.thenComparingDouble(item -> distance(c, position(st, viewer, item, c.field)));
            }
        }
        for (Clause c : clauses) {
            if (c.kind == '*') {
                Comparator<Object> by = (a, b) -> compare(field(st, viewer, a, c.field), field(st, viewer, b, c.field));
                order = order.thenComparing(c.desc ? by.reversed() : by);
            }
        }
        found.sort(order);
        total[0] = found.size();
        StringBuilder json = new StringBuilder("[{\"results\":[");
        for (int i = Math.max(0, first); i < found.size() && i < first + count; i++) {
            json.append(i > first ? "," : "");
            json.append(users ? user(st, viewer, (State.Account) found.get(i)) : group(st, (State.Group) found.get(i)));
        }
        return json.append("]}]").toString();
    }

    private static Clause parse(String line) {
        if (line.isEmpty()) {
            return null;
        }
        Clause c = new Clause();
        if (line.startsWith("?")) {
            c.any = true;
            line = line.substring(1);
        }
        char lead = line.charAt(0);
        if (lead == '*' || lead == '#') {
            line = line.substring(1);
        }
        int colon = line.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        c.field = line.substring(0, colon).trim();
        String v = line.substring(colon + 1).trim();
        if (lead == '*') {
            c.kind = '*';
            c.desc = v.equalsIgnoreCase("desc");
        } else if (lead == '#' && v.startsWith("\"")) {
            String[] range = v.split("\"\\s*,\\s*\"");
            c.kind = '[';
            c.value = range[0].replace("\"", "");
            c.to = range.length > 1 ? range[1].replace("\"", "") : c.value;
        } else if (lead == '#') {
            String[] parts = v.split(",");
            try {
                c.kind = '@';
                c.lat = Double.parseDouble(parts[0].trim());
                c.lon = Double.parseDouble(parts[1].trim());
                c.max = parts.length > 2 ? Double.parseDouble(parts[2].trim()) : -1;
            } catch (RuntimeException e) {
                return null;
            }
        } else if (v.startsWith("/^") && v.endsWith("/") && v.length() >= 3) {
            c.kind = '^';
            c.value = v.substring(2, v.length() - 1);
        } else if (v.startsWith("NEQ(") && v.endsWith(")")) {
            String inner = v.substring(4, v.length() - 1).trim();
            if (inner.startsWith("\"")) {
                c.kind = '!';
                c.value = inner.replace("\"", "");
            } else {
                // Symbolic date-of-birth privacy flags (ExtendedProfileConstants.DOB_PRIVACY_*).
                c.kind = '&';
                c.value = inner.equals("HIDE_AGE") ? "1" : inner.equals("HIDE_DOB") ? "2" : inner;
            }
        } else {
            c.kind = '=';
            c.value = v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            if (c.field.endsWith(".sex")) {
                c.value = c.value.equals("MALE") ? "1" : c.value.equals("FEMALE") ? "2" : c.value;
            }
        }
        return c;
    }

    private static boolean matches(Clause c, State st, State.Account viewer, Object item) {
        if (c.kind == '@') {
            double d = distance(c, position(st, viewer, item, c.field));
            return d < Double.MAX_VALUE && (c.max <= 0 || d <= c.max);
        }
        List<String> values = field(st, viewer, item, c.field);
        switch (c.kind) {
            case '=':
                if (values.isEmpty() && c.field.equals("attr_5")) {
                    return true; // a group that names no language is shown in every language
                }
                for (String v : values) {
                    if (v.equalsIgnoreCase(c.value)) {
                        return true;
                    }
                }
                return false;
            case '^':
                for (String v : values) {
                    if (v.toLowerCase().startsWith(c.value.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            case '!':
                for (String v : values) {
                    if (v.equalsIgnoreCase(c.value)) {
                        return false;
                    }
                }
                return true;
            case '&':
                try {
                    int bit = Integer.parseInt(c.value);
                    return values.isEmpty() || (Integer.parseInt(values.get(0)) & bit) == 0;
                } catch (NumberFormatException e) {
                    return true;
                }
            case '[':
                return !values.isEmpty() && values.get(0).compareTo(c.value) >= 0 && values.get(0).compareTo(c.to) <= 0;
            default:
                return true;
        }
    }

    /** The values of a query field for an account or a group; empty when it has none. */
    private static List<String> field(State st, State.Account viewer, Object item, String name) {
        List<String> r = new ArrayList<String>();
        if (item instanceof State.Account) {
            State.Account a = (State.Account) item;
            DataMap ext = a.ext == null ? new DataMap() : new DataMap(new ByteBufferArray(a.ext));
            if (name.equals("_id") || name.equals("id_")) {
                r.add(String.valueOf(a.id));
            } else if (name.equals("nickname")) {
                r.add(a.nickname);
            } else if (name.equals("email")) {
                r.add(a.email);
            } else if (name.equals("status")) {
                r.add(a.status);
            } else if (name.equals("last_online")) {
                r.add(String.valueOf(a.online ? st.now() : a.lastOnline));
            } else if (name.equals("user_acl.loc.list")) {
                if ((a.locAcl & State.ACL_EVERYONE) != 0) {
                    r.add("EVERYONE");
                }
                if ((a.locAcl & State.ACL_CONTACTS) != 0) {
                    r.add("CONTACTS");
                }
                if ((a.locAcl & State.ACL_GROUPS) != 0) {
                    r.add("GROUPS");
                }
            } else if (name.equals("user_data.ext.dob")) {
                int y = ext.getValueInt("dob_y", -1), m = ext.getValueInt("dob_m", -1), d = ext.getValueInt("dob_d", -1);
                if (y > 0 && m >= 0 && d > 0) {
                    r.add(String.format("%04d%02d%02d", y, m, d));
                }
            } else if (name.startsWith("user_data.ext.") && ext.getValueString(name.substring(14)) != null) {
                r.add(ext.getValueString(name.substring(14)));
            }
        } else {
            State.Group g = (State.Group) item;
            if (name.equals("_id") || name.equals("id_")) {
                r.add(String.valueOf(g.id));
            } else if (name.equals("name")) {
                r.add(g.name);
            } else if (name.equals("description") || name.equals("desc")) {
                r.add(g.desc);
            } else if (name.equals("owner")) {
                r.add(String.valueOf(g.owner));
            } else if (name.equals("num_subscribers")) {
                r.add(String.valueOf(g.members.size()));
            } else if (name.startsWith("attr_")) {
                String v = attribute(st, g, Integer.parseInt(name.substring(5)));
                if (v != null) {
                    r.add(v);
                }
            }
        }
        return r;
    }

    /** Group attribute n as the client reads it (attr_n), or null when the group has none. */
    private static String attribute(State st, State.Group g, int n) {
        switch (n) {
            case 1: return g.longDesc;
            case 3: return g.hidden ? "0" : "1";
            case 5: return g.lang > 0 ? String.valueOf(g.lang) : null;
            case 13: return String.valueOf(g.adult);
            case 14: return String.valueOf(st.groupWeight(g));
            default:
                return n >= 20 && n <= 24 && n - 20 < g.categories.size() ? String.valueOf(g.categories.get(n - 20)) : null;
        }
    }

    private static double[] position(State st, State.Account viewer, Object item, String field) {
        if (item instanceof State.Account) {
            State.Account a = (State.Account) item;
            return st.locationVisible(a, viewer) && a.loc.lat != null ? new double[] {a.loc.lat, a.loc.lon} : null;
        }
        State.Group g = (State.Group) item;
        return g.lat == null ? null : new double[] {g.lat, g.lon};
    }

    /** Great-circle distance in degrees of arc; MAX_VALUE when there is no position. */
    private static double distance(Clause c, double[] p) {
        if (p == null) {
            return Double.MAX_VALUE;
        }
        double f1 = Math.toRadians(c.lat), f2 = Math.toRadians(p[0]);
        double h = Math.pow(Math.sin((f2 - f1) / 2), 2) + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(Math.toRadians(p[1] - c.lon) / 2), 2);
        return Math.toDegrees(2 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    private static int compare(List<String> a, List<String> b) {
        String x = a.isEmpty() ? "" : a.get(0), y = b.isEmpty() ? "" : b.get(0);
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException e) {
            return x.compareToIgnoreCase(y);
        }
    }

    private static String user(State st, State.Account viewer, State.Account a) {
        StringBuilder j = new StringBuilder("{\"_id\":").append(a.id);
        j.append(",\"nickname\":").append(Http.json(a.nickname));
        j.append(",\"status\":").append(Http.json(a.status));
        j.append(",\"email\":").append(Http.json(a.email));
        j.append(",\"icon\":").append(Http.json(String.valueOf(a.iconId)));
        if (st.locationVisible(a, viewer)) {
            State.Loc l = a.loc;
            j.append(",\"user_data\":{\"loc\":{\"src\":").append(Http.json(l.src));
            j.append(",\"name\":").append(Http.json(l.name)).append(",\"area\":").append(Http.json(l.area));
            j.append(",\"localname\":").append(Http.json(l.localname)).append(",\"country\":").append(Http.json(l.country));
            if (l.accuracy != null) {
                j.append(",\"accuracy\":").append(Math.round(l.accuracy));
            }
            if (l.lat != null) {
                j.append(",\"geo_location\":{\"lat\":").append(Http.json(String.valueOf(l.lat)));
                j.append(",\"lon\":").append(Http.json(String.valueOf(l.lon))).append('}');
            }
            j.append("}}");
        }
        return j.append('}').toString();
    }

    private static String group(State st, State.Group g) {
        StringBuilder j = new StringBuilder("{\"_id\":").append(g.id);
        j.append(",\"name\":").append(Http.json(g.name));
        j.append(",\"description\":").append(Http.json(g.desc));
        j.append(",\"num_subscribers\":").append(g.members.size());
        j.append(",\"owner\":").append(g.owner);
        for (int n = 1; n <= 24; n++) {
            String v = attribute(st, g, n);
            if (v != null) {
                j.append(",\"attr_").append(n).append("\":").append(Http.json(v));
            }
        }
        if (g.lat != null) {
            j.append(",\"geo_location\":{\"lat\":").append(Http.json(String.valueOf(g.lat)));
            j.append(",\"lon\":").append(Http.json(String.valueOf(g.lon))).append('}');
        }
        return j.append('}').toString();
    }
}
