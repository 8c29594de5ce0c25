package su.quavovo.android.quavovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norverex.android.gui.activity.CreateAccountActivity;
import com.norverex.android.gui.activity.HelpActivity;
import com.norverex.android.gui.activity.LoginActivity;
import com.norverex.android.gui.activity.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SwitchServer;

/**
 * Starts the stand-in server and the app from its launcher, and prints what the screen shows.
 * This is the README's start command: mvn -B test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SwitchServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = SwitchServer.start(38535, 38536, 38580);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void launcherHandsAnOfflineNewUserOnToTheFirstRunScreen() {
        Host.launch();
        assertTrue(Host.runUntil(() -> Host.current() instanceof SignInActivity, 5000));
        System.out.println(Host.screen());
        assertEquals(SignInActivity.class, Host.current().getClass());

        // Each tab opens: login, register, help (which shows its rows).
        final SignInActivity first = (SignInActivity) Host.current();
        final Class<?>[] tabs = {LoginActivity.class, CreateAccountActivity.class, HelpActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            first.getTabWidget().getChildTabViewAt(i).performClick();
            Host.run(100);
            assertEquals(tabs[i], first.getCurrentActivity().getClass());
        }
        System.out.println(Host.screen());
        assertTrue(Host.screen().contains("Forgotten your password?\n  Frequently asked questions\n  Forums\n"));
    }
}
