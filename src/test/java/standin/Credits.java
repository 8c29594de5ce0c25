package standin;

/** For tests only: gives an account credits on the stand-in, which itself never adds any (its billing takes no payments). */
public final class Credits {

    private Credits() {
    }

    public static void give(SwitchServer server, String email, int credits) {
        synchronized (server.state) {
            server.state.account(email).credits = credits;
        }
    }
}
