/*
 * Stands in for the app's push server (TinyPushService's "bus"): LOGON, the Salsa20 AUTH, RESPONSE
 * WHAT 24 with the login code in its first body byte, P answered with P after its I seconds, BYE,
 * and a MESG with the missed-message count for each private message that arrives while the main
 * session is signed out.
 */
package standin;

import com.norverex.core.integration.jswitch.packet.Packet;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Push {

    private static final class Login {
        State.Account account;
        byte[] challenge, iv;
    }

    final ServerSocket socket;
    private final SwitchServer server;
    private final Map<SwitchServer.Conn, Login> logins = new HashMap<SwitchServer.Conn, Login>();

    Push(SwitchServer server, ServerSocket socket) {
        this.server = server;
        this.socket = socket;
    }

    void handle(SwitchServer.Conn conn, Packet p) {
        Login login = logins.get(conn);
        switch (p.getCommand()) {
            case "LOGON":
                login = new Login();
                login.account = server.state.account(p.getHeader("NAME"));
                login.challenge = SwitchServer.randomBytes(16);
                login.iv = SwitchServer.randomBytes(8);
                logins.put(conn, login);
                conn.send(SwitchServer.authChallenge(login.challenge, login.iv, server.state));
                break;
            case "AUTH":
                if (login == null || login.challenge == null) {
                    break;
                }
                boolean ok = login.account != null && p.getHeaderInt("ENCRYPTION-TYPE") == 1
                    && SwitchServer.verify(login.account.md5, login.challenge, login.iv, p.getBody()) != null;
                login.challenge = null;
                if (!ok) {
                    login.account = null;
                }
                Packet r = SwitchServer.packet("RESPONSE");
                r.setHeader("WHAT", SwitchServer.W_LOGON);
                r.setHeader("TYPE", 0);
                r.setBody(new byte[] {(byte) (ok ? SwitchServer.OK : SwitchServer.LOGIN_INCORRECT)});
                conn.send(r);
                break;
            case "P":
                // The answer is held for the I seconds the client asks for: AdaptivePingManager
                // grows I while answers come within it, and the client pings again on each answer.
                long hold = Math.max(0, p.getHeaderInt("I")) * 1000L;
                SwitchServer.thread("push-ping", () -> {
                    try {
                        Thread.sleep(hold);
                        conn.send(SwitchServer.packet("P"));
                    } catch (InterruptedException e) {
                        // server stopping
                    }
                });
                break;
            case "BYE":
                logins.remove(conn);
                conn.close();
                break;
            default:
                System.err.println("standin push: unknown command " + p.getCommand());
        }
    }

    void closed(SwitchServer.Conn conn) {
        logins.remove(conn);
    }

    boolean signedIn(State.Account a) {
        return !connections(a).isEmpty();
    }

    /** The account's signed-in push connections. */
    private List<SwitchServer.Conn> connections(State.Account a) {
        List<SwitchServer.Conn> found = new ArrayList<SwitchServer.Conn>();
        for (Map.Entry<SwitchServer.Conn, Login> e : logins.entrySet()) {
            if (e.getValue().account == a && e.getValue().challenge == null) {
                found.add(e.getKey());
            }
        }
        return found;
    }

    /** Tells the account's signed-in push connections about a message kept for it. */
    void notify(State.Account to, State.Msg m) {
        List<SwitchServer.Conn> targets = connections(to);
        String from = server.state.accounts.get(m.from).nickname;
        String text = m.type != null && m.type.startsWith("text/")
            ? from + ": " + new String(m.body, java.nio.charset.StandardCharsets.UTF_8)
            : m.type != null && m.type.startsWith("image/") ? from + " sent you a picture"
            : m.type != null && m.type.startsWith("audio/") ? from + " sent you a voice message" : from + " sent you a message";
        for (SwitchServer.Conn c : targets) {
            Packet p = SwitchServer.packet("MESG");
            p.setHeader("MESG-ID", m.id);
            p.setHeader("MISSED", to.offline.size());
            p.setBody(SwitchServer.utf8(text));
            c.send(p);
        }
    }
}
