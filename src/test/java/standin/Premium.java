package standin;

/**
 * For tests only: makes an account premium on the stand-in (privilege bit 0x100000, sent at its next sign-in).
 * The stand-in's billing never does: every purchase is refused as unpaid.
 */
public final class Premium {

    private Premium() {
    }

    public static void grant(SwitchServer server, String email) {
        synchronized (server.state) {
            server.state.account(email).privileges |= 0x100000;
        }
    }
}
