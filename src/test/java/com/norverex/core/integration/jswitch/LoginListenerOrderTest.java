package com.norverex.core.integration.jswitch;

import static org.junit.Assert.assertEquals;

import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.integration.LoginListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Login listeners hear of a new session in the order they registered: the message controller
 * (registered first) clears its conversations before the contact controller clears the contacts,
 * or the cleared unread counts come back as nameless contacts ("<ID: n>" in a notification).
 */
public class LoginListenerOrderTest {

    @Test
    public void newSessionIsToldInRegistrationOrder() {
        final DataNotifier notifier = new DataNotifier();
        final List<Integer> told = new ArrayList<Integer>();
        final List<Integer> registered = new ArrayList<Integer>();
        for (int i = 0; i < 16; i++) {
            notifier.addLoginListener(new Recorder(i, told));
            registered.add(i);
        }
        notifier.notifyNewSession(false);
        assertEquals(registered, told);
    }

    private static final class Recorder implements LoginListener {
        private final int mIndex;
        private final List<Integer> mTold;

        Recorder(int index, List<Integer> told) {
            mIndex = index;
            mTold = told;
        }

        public void logonNewSession(boolean b) {
            mTold.add(mIndex);
        }

        public void logonSuccess(OnlineConstants.OnlineStatus onLineStatus) {
        }

        public void logonSignedOut() {
        }

        public void logonGhosted() {
        }

        public void logonFailed(String errMsg) {
        }

        public void logonConnectionLost() {
        }

        public void logonNewVersion(String payload, String updateURL, String message, boolean force) {
        }
    }
}
