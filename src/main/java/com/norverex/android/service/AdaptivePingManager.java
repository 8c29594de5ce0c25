/*
 * Tracks keep-alive ping and reconnect state for one connection and adapts the ping interval to
 * whether pings arrive on time. Callers take the next delay from getPingInterval, report each send
 * through onPingSent and each reply through onPingAcked. isPingExpired compares the time since the
 * last send with the interval given to onPingSent. tickReconnectCounter counts reconnect attempts,
 * and that count also scales getReconnectInterval; initialise resets the interval, fast mode and
 * both counters together.
 */
package com.norverex.android.service;

import com.norverex.core.Log;

public class AdaptivePingManager {
    private static final String TAG = AdaptivePingManager.class.getSimpleName();

    public static class TooManyUnAckedPingsException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static final int NETWORK_TOLORANCE_SECS = 20;
    public static final int MAX_RECONNECT_COUNT = 10;
    private static final int FAST_PING_INTERVAL_SECS = 5;/* 5 secs */
    private static final int INITIAL_PING_INTERVAL_SECS = 180;/* 3 mins */
    private static final int MIN_PING_INTERVAL_SECS = 60;/* 1 mins */
    private static final int MAX_PING_INTERVAL_SECS = 1440;/* 24 mins */
    private static final int MAX_UNACKED_PING_COUNT = 4;

    private static final int MIN_RECONNECT_INTERVAL_SECS = 10; /*  ten secs */
    private static final int MAX_RECONNECT_INTERVAL_SECS = 300; /*  300 secs = 5 mins */
    private static final int LONG_TERM_RECONNECT_INTERVAL_SECS = 1800; /* 30 mins */

    private long mLastPingSentTime;
    private int mLastPingSentInterval = INITIAL_PING_INTERVAL_SECS;
    private int mPingInterval = INITIAL_PING_INTERVAL_SECS;
    private boolean mFastPingMode = false;

    private int mReconnectCount = 0;

    private int mUnAckedPingCount = 0;

    /**
     * @return <b>true</b> if it should continue reconnecting
     */
    public synchronized boolean tickReconnectCounter() {
        // Because of the pre-increment, the tenth call returns false and calls initialise, so the
        // call after that starts again at 1 and returns true.
        if (++mReconnectCount < MAX_RECONNECT_COUNT) {
            return true;
        } else {
            // failed 10 times, stop reconnecting, reset
            // reconnectCount to 0 for reschedule reconnect.
            initialise();
        }
        return false;
    }

    public synchronized int getReconnectCount() {
        return mReconnectCount;
    }

    public int getReconnectInterval() {
        // Grows by 10 seconds per counted attempt and is clamped to 10..300: a count of 0 gives
        // 10, and a count of 3 gives 30.
        return Math.max(MIN_RECONNECT_INTERVAL_SECS,
                        Math.min(mReconnectCount * MIN_RECONNECT_INTERVAL_SECS,
                                 MAX_RECONNECT_INTERVAL_SECS));
    }

    public int getLongReconnectInterval() {
        return LONG_TERM_RECONNECT_INTERVAL_SECS;
    }

    public synchronized void onPingSent(int pingInterval, long sentMilis)
    throws TooManyUnAckedPingsException {
        this.mLastPingSentInterval = pingInterval;
        this.mLastPingSentTime = sentMilis;
        // Only onPingAcked or initialise sets the count back to zero, so four sends with no ack in
        // between throw; the state is reset before the throw.
        mUnAckedPingCount++;
        Log.d(TAG, "onPingSent - unAckedPingCount:" + mUnAckedPingCount);
        if (mUnAckedPingCount >= MAX_UNACKED_PING_COUNT) {
            initialise();
            throw new TooManyUnAckedPingsException();
        }
    }

    public synchronized void onPingAcked() {
        mUnAckedPingCount = 0;
    }

    public synchronized void initialise() {
        mPingInterval = INITIAL_PING_INTERVAL_SECS;
        mFastPingMode = false;
        mUnAckedPingCount = 0;
        mReconnectCount = 0;
    }

    public synchronized boolean isPingExpired() {
        long now = System.currentTimeMillis();
        // The sent time is in milliseconds on the System.currentTimeMillis clock while the
        // interval is in seconds, hence the *1000: with 180 s the ping counts as expired after
        // more than 200,000 ms.
        return (now - this.mLastPingSentTime) > (mLastPingSentInterval + NETWORK_TOLORANCE_SECS) * 1000;
    }

    public synchronized int getPingInterval() {
        if (this.mLastPingSentTime == 0) {
            // no ping has been sent yet: the first one uses the initial interval
            return mPingInterval;
        }
        int pi = mPingInterval;
        // Outside fast mode an on-time ping grows the stored interval, doubling below 720 s and
        // then adding 120 s, capped at 1440: 180 → 360 → 720 → 840 … 1440.
        if (!mFastPingMode) {
            if (!isPingExpired()) {
                if (pi >= 720) {
                    pi = Math.min(pi + 120, MAX_PING_INTERVAL_SECS);
                } else {
                    pi = Math.min(pi * 2, MAX_PING_INTERVAL_SECS);
                }
                mPingInterval = pi;

                Log.d(TAG, "PI increased to " + pi);
            } else {
                // An expired ping halves the stored interval for later calls, with a floor of 60 s
                // (90 → 60), while this call returns the 5 s fast interval.
                mPingInterval = Math.max((int) (pi * 0.5),
                                         MIN_PING_INTERVAL_SECS);
                // enter fast-ping mode, ping 5 seconds
                pi = FAST_PING_INTERVAL_SECS;
                mFastPingMode = true;
                Log.w(TAG, "PI decreased to " + mPingInterval
                      + ", do short ping once:" + pi);
            }
        } else {
            // Once a fast ping is on time, the call returns the stored interval, which was already
            // halved, without growing it; growth resumes on the following call.
            if (!isPingExpired()) {
                // leave fast-ping mode
                mFastPingMode = false;
            } else {
                // keep in fast ping mode
                Log.w(TAG, "FastPing expired again! - unacked pings:"
                      + mUnAckedPingCount);
                pi = FAST_PING_INTERVAL_SECS;
            }
        }
        return pi;
    }

}
