/*
 * Stands in for the app's web side: on the HTTP port, account registration with a captcha (the
 * protocol fixed for NewAccountManager), the help and web pages of default_url*, the credits
 * sign-in redirect and avatars; over the switch, the web API the client reaches by URL QUERY and
 * URL (products, a billing stand-in that always answers unpaid, group creation and update, group
 * statistics).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

final class Http {

    /** Products on sale: id -> name, description, credits. Product 3 is premium membership. */
    private static final Object[][] PRODUCTS = {
        {3, "Premium", "Premium membership for 30 days", 100},
    };

    /** 5x7 glyphs of the digits 0-9, one row of five bits a number, for the captcha picture. */
    private static final int[][] DIGITS = {
        {14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31}, {31, 2, 4, 2, 1, 17, 14},
        {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14}, {6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8},
        {14, 17, 17, 14, 17, 17, 14}, {14, 17, 17, 15, 1, 2, 12},
    };

    private final SwitchServer server;
    private final HttpServer http;

    Http(SwitchServer server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange x) throws IOException {
        try {
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            String path = x.getRequestURI().getPath();
            synchronized (server.state) {
                if (path.equals("/register")) {
                    register(x, q);
                } else if (path.equals("/avatar")) {
                    State.Account a = server.state.account(q.get("id"));
                    if (a == null || a.avatar == null) {
                        send(x, 404, "text/plain", SwitchServer.utf8("no avatar"));
                    } else {
                        send(x, 200, "image/jpeg", a.avatar);
                    }
                } else if (path.equals("/signin")) {
                    signIn(x, q);
                } else {
                    page(x, path, q);
                }
            }
        } catch (RuntimeException e) {
            send(x, 400, "text/plain", SwitchServer.utf8("bad request"));
        }
    }

    private void register(HttpExchange x, Map<String, String> q) throws IOException {
        State st = server.state;
        if (x.getRequestMethod().equals("GET") && "captcha".equals(q.get("action"))) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                code.append(SwitchServer.RANDOM.nextInt(10));
            }
            String token = Long.toHexString(SwitchServer.RANDOM.nextLong() & Long.MAX_VALUE);
            st.captchas.put(token, code.toString());
            x.getResponseHeaders().add("X-Captcha-Token", token);
            send(x, 200, "image/png", captcha(code.toString()));
            return;
        }
        if (!x.getRequestMethod().equals("POST")) {
            send(x, 400, "text/plain", SwitchServer.utf8("bad request"));
            return;
        }
        Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String email = f.get("email"), password = f.get("password"), token = f.get("token"), captcha = f.get("captcha");
        if (email == null || password == null || token == null || captcha == null || email.indexOf('@') < 1 || password.isEmpty()) {
            send(x, 400, "text/plain", SwitchServer.utf8("bad request"));
            return;
        }
        String expected = st.captchas.remove(token);
        if (expected == null || !expected.equals(captcha.trim())) {
            send(x, 403, "text/plain", SwitchServer.utf8("wrong captcha"));
        } else if (st.account(email.trim()) != null) {
            send(x, 409, "text/plain", SwitchServer.utf8("account exists"));
        } else {
            State.Account a = st.createAccount(email.trim(), md5Hex(password));
            send(x, 200, "text/plain", SwitchServer.utf8("OK " + a.id));
        }
    }

    /** The credits page opened from the app: checks e-mail and password MD5, then redirects. */
    private void signIn(HttpExchange x, Map<String, String> q) throws IOException {
        State.Account a = server.state.account(q.get("email"));
        String redirect = q.get("redirect");
        if (a == null || !a.md5.equalsIgnoreCase(String.valueOf(q.get("md5")))) {
            page(x, "/signin", q);
            return;
        }
        String to = redirect == null || !redirect.startsWith("/") ? "/credits" : redirect;
        x.getResponseHeaders().add("Location", to + (to.contains("?") ? "&" : "?") + "id=" + a.id);
        send(x, 302, "text/plain", new byte[0]);
    }

    private void page(HttpExchange x, String path, Map<String, String> q) throws IOException {
        State st = server.state;
        StringBuilder b = new StringBuilder();
        String title;
        int status = 200;
        switch (path) {
            case "/faq":
                title = "Frequently asked questions";
                b.append("<h2>How do I add a contact?</h2><p>Open Contacts, choose Add contact and enter the e-mail address of the person.</p>");
                b.append("<h2>How do I join a group?</h2><p>Open Groups, choose Join group and enter its name, or discover groups by name, category or nearby.</p>");
                b.append("<h2>Who sees where I am?</h2><p>Your location is shown to the people your location setting allows: contacts, group members or everyone.</p>");
                break;
            case "/forgot_password":
                title = "Forgotten password";
                b.append("<p>This server cannot send e-mail, so a password cannot be reset. Create a new account from the app.</p>");
                break;
            case "/forums":
                title = "Forums";
                b.append("<p>").append(st.accounts.size()).append(" members, ").append(st.groups.size()).append(" groups, ")
                    .append(st.messages.size()).append(" messages.</p>");
                break;
            case "/groups":
                title = "Groups";
                b.append("<table><tr><th>Group</th><th>Description</th><th>Members</th></tr>");
                for (State.Group g : st.groups.values()) {
                    if (!g.hidden) {
                        b.append("<tr><td>").append(html(g.name)).append("</td><td>").append(html(g.desc)).append("</td><td>")
                            .append(g.members.size()).append("</td></tr>");
                    }
                }
                b.append("</table>");
                break;
            case "/credits":
                title = "Credits";
                State.Account a = st.account(q.get("id"));
                if (a != null) {
                    b.append("<p>").append(html(a.email)).append(": ").append(a.credits).append(" credits.</p>");
                }
                b.append("<p>Credits cannot be bought here: this server takes no payments.</p>");
                break;
            case "/signin":
                title = "Sign in";
                status = 403;
                b.append("<p>Incorrect e-mail address or password.</p>");
                break;
            default:
                title = "Stand-in server";
                status = path.equals("/") ? 200 : 404;
                b.append("<ul><li><a href=\"/faq\">FAQ</a></li><li><a href=\"/forgot_password\">Forgotten password</a></li>")
                    .append("<li><a href=\"/forums\">Forums</a></li><li><a href=\"/groups\">Groups</a></li><li><a href=\"/credits\">Credits</a></li></ul>");
        }
        String body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
            + b + "</body></html>";
        send(x, status, "text/html; charset=utf-8", SwitchServer.utf8(body));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }

    private static byte[] captcha(String code) {
        int scale = 4, w = (code.length() * 6 + 2) * scale, h = 11 * scale;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, SwitchServer.RANDOM.nextInt(8) == 0 ? 0xb0b0b0 : 0xffffff);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            int[] glyph = DIGITS[code.charAt(i) - '0'];
            int dy = SwitchServer.RANDOM.nextInt(3);
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if ((glyph[row] & (16 >> col)) != 0) {
                        for (int k = 0; k < scale * scale; k++) {
                            img.setRGB((1 + i * 6 + col) * scale + k % scale, (2 + row) * scale + dy + k / scale, 0x203060);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String md5Hex(String password) {
        byte[] md5 = com.norverex.core.security.DefaultSecurityManager.md5(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return m;
    }

    /** Form decoding; the client's web API parameters are not encoded, so a stray '%' stays as it is. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String json(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static String result(String name, String value) {
        return "[{\"name\":\"" + name + "\",\"value\":" + value + "}]";
    }

    private static String error(int code, String message) {
        return result("error", "{\"code\":\"" + code + "\",\"message\":" + json(message) + "}");
    }

    // ----- web API over the switch (URL QUERY url=product|purchase|api, and URL .../api.php) ---

    /** The JSON answer to a web API call, or null for an unknown call. */
    static String query(SwitchServer server, State.Account me, String code, String parameters) {
        try {
            return answer(server, me, code, form(parameters));
        } catch (NumberFormatException e) {
            return error(8000, "bad parameters");
        }
    }

    private static String answer(SwitchServer server, State.Account me, String code, Map<String, String> p) {
        State st = server.state;
        if ("product".equals(code)) {
            Object[] product = product(p.get("product_id"));
            return product == null ? error(4000, "no such product") : result("success", productJson(product));
        }
        if ("purchase".equals(code)) {
            String[] basket = String.valueOf(p.get("basket")).split("\\|");
            Object[] product = product(basket[0]);
            State.Account buyer = basket.length > 1 ? st.account(basket[1]) : me;
            if (product == null || buyer == null) {
                return error(4000, "no such product or buyer");
            }
            // Billing stand-in: no payment is ever taken, so every purchase stays unpaid.
            return result("error", "{\"code\":\"402\",\"message\":" + json("Not paid: " + product[1] + " costs " + product[3]
                + " credits and the balance is " + buyer.credits + ".") + ",\"credit_deducted\":0}");
        }
        if (!"api".equals(code)) {
            return null;
        }
        String action = String.valueOf(p.get("action"));
        if (action.equals("norverex.group.stat.loadactive")) {
            State.Group g = st.groups.get(Integer.valueOf(String.valueOf(p.get("group_id"))));
            return g == null ? error(4000, "no such group") : stats(st, g);
        }
        if (!action.equals("norverex.group.create") && !action.equals("norverex.group.update")) {
            return null;
        }
        if (me == null || !String.valueOf(me.id).equals(p.get("user_id"))) {
            return error(3000, "not signed in as this user");
        }
        State.Group g;
        if (action.equals("norverex.group.create")) {
            String name = String.valueOf(p.get("name")).trim().toLowerCase();
            if (name.isEmpty() || p.get("name") == null) {
                return error(8000, "a name is required");
            }
            if (st.group(name) != null) {
                return error(9000, "a group by that name already exists");
            }
            g = st.createGroup(name, p.containsKey("short_description") ? p.get("short_description") : "", me);
        } else {
            g = st.groups.get(Integer.valueOf(String.valueOf(p.get("group_id"))));
            if (g == null) {
                return error(4000, "no such group");
            }
            Integer caps = g.members.get(me.id);
            if (g.owner != me.id && (caps == null || caps != State.CAP_ADMIN)) {
                return error(3000, "only the owner or an admin may change the group");
            }
            if (p.containsKey("short_description")) {
                g.desc = p.get("short_description");
            }
            if (p.containsKey("password")) {
                g.password = p.get("password");
            }
        }
        if (p.containsKey("long_description")) {
            g.longDesc = p.get("long_description");
        }
        if (p.containsKey("language_id")) {
            g.lang = Integer.parseInt(p.get("language_id"));
        }
        if (p.containsKey("category_id")) {
            g.categories.clear();
            g.categories.add(Integer.valueOf(p.get("category_id")));
        }
        if (p.containsKey("adult")) {
            g.adult = Integer.parseInt(p.get("adult"));
        }
        if (p.containsKey("hidden")) {
            g.hidden = "1".equals(p.get("hidden"));
        }
        for (int id : g.members.keySet()) {
            server.pushGroup(g, st.accounts.get(id));
        }
        return result("success", "{\"group_id\":\"" + g.id + "\"}");
    }

    private static Object[] product(String id) {
        for (Object[] product : PRODUCTS) {
            if (String.valueOf(product[0]).equals(id)) {
                return product;
            }
        }
        return null;
    }

    private static String productJson(Object[] product) {
        return "{\"product_id\":" + product[0] + ",\"product_type_id\":1,\"name\":" + json((String) product[1])
            + ",\"description\":" + json((String) product[2]) + ",\"tier_id\":1,\"credits\":" + product[3]
            + ",\"created_at\":\"2024-01-01 00:00:00\",\"updated_at\":\"2024-01-01 00:00:00\"}";
    }

    /** Group statistics (DiscoveryControllerBase.GroupStats) counted from the group's messages. */
    private static String stats(State st, State.Group g) {
        long today = System.currentTimeMillis() / 86400000L;
        long lines = 0, words = 0, text = 0, image = 0, voice = 0, question = 0, action = 0, emoticon = 0, happy = 0, sad = 0, swear = 0;
        Map<Integer, Integer> bySpeaker = new HashMap<Integer, Integer>();
        Map<Long, Integer> byDay = new TreeMap<Long, Integer>();
        for (State.Msg m : st.messages) {
            if (!m.group || m.to != g.id) {
                continue;
            }
            lines++;
            bySpeaker.merge(m.from, 1, Integer::sum);
            byDay.merge(m.time / 86400000000L, 1, Integer::sum);
            String type = String.valueOf(m.type);
            if (type.startsWith("image/")) {
                image++;
            } else if (type.startsWith("audio/")) {
                voice++;
            } else {
                String s = new String(m.body, StandardCharsets.UTF_8);
                text++;
                words += s.trim().isEmpty() ? 0 : s.trim().split("\\s+").length;
                question += s.contains("?") ? 1 : 0;
                action += s.startsWith("/me ") ? 1 : 0;
                boolean smile = s.contains(":)") || s.contains(":-)") || s.contains(":D") || s.contains(";)");
                boolean frown = s.contains(":(") || s.contains(":-(") || s.contains(":'(");
                happy += smile ? 1 : 0;
                sad += frown ? 1 : 0;
                emoticon += smile || frown || s.contains(":P") || s.contains(":O") ? 1 : 0;
                swear += s.toLowerCase().matches(".*\\b(damn|hell|crap|bloody)\\b.*") ? 1 : 0;
            }
        }
        StringBuilder details = new StringBuilder("{");
        String[][] fields = {{"total_spoken", "" + bySpeaker.size()}, {"total_users", "" + g.members.size()}, {"total_line", "" + lines},
            {"total_word", "" + words}, {"total_text", "" + text}, {"total_image", "" + image}, {"total_voice", "" + voice},
            {"total_question", "" + question}, {"total_action", "" + action}, {"total_emoticon", "" + emoticon},
            {"total_happy", "" + happy}, {"total_sad", "" + sad}, {"total_swear", "" + swear}};
        for (String[] f : fields) {
            details.append(details.length() > 1 ? "," : "").append('"').append(f[0]).append("\":\"").append(f[1]).append('"');
        }
        StringBuilder trends = new StringBuilder("[");
        for (long day = today; day > today - 14; day--) {
            trends.append(day < today ? "," : "").append("{\"name\":\"day\",\"value\":{\"date\":\"").append(day)
                .append("\",\"line_count\":\"").append(byDay.getOrDefault(day, 0)).append("\"}}");
        }
        List<Map.Entry<Integer, Integer>> top = new ArrayList<Map.Entry<Integer, Integer>>(bySpeaker.entrySet());
        top.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder top25 = new StringBuilder("[");
        for (int i = 0; i < top.size() && i < 25; i++) {
            State.Account a = st.accounts.get(top.get(i).getKey());
            top25.append(i > 0 ? "," : "").append("{\"name\":\"user\",\"value\":{\"id\":\"").append(a.id).append("\",\"nickname\":")
                .append(json(a.nickname)).append(",\"line_count\":\"").append(top.get(i).getValue()).append("\"}}");
        }
        return "[{\"name\":\"details\",\"value\":" + details.append('}') + "},{\"name\":\"trends\",\"value\":" + trends.append(']')
            + "},{\"name\":\"top_25\",\"value\":" + top25.append(']') + "}]";
    }
}
