package su.quavovo.android.quavovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    }
}
