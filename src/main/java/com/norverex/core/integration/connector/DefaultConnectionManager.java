/*
 * Keeps a socket connection to a server up and checks that it is alive. A connection thread runs a
 * small state machine (offline, desired, lost, online): it connects through the socket handler
 * under a watchdog, and after a loss it retries with growing delays until a time limit passes.
 * start() registers a login listener and launches the thread. A successful logon starts a ping
 * cycle on the task scheduler, and onPacketReceived feeds pongs and ordinary traffic back into it.
 * Acknowledged pings lengthen the interval, and too many unanswered ones report the connection
 * lost. The state sits under a lock, while the ping counters are fields shared by the scheduler
 * tasks and the packet callbacks.
 */
package com.norverex.core.integration.connector;

import com.norverex.core.Log;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.integration.LoginListener;
import com.norverex.core.integration.TaskScheduler;
import com.norverex.core.integration.jswitch.interfaces.ConnectionManager;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.util.PThread;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class DefaultConnectionManager implements ConnectionManager
{
      //--------------------------------------------------------------------------
    //  Constants
    //--------------------------------------------------------------------------

    public static final int STATE_CONNECTION_OFFLINE = 0, //default
        STATE_CONNECTION_DESIRED = 1,				      //attempting to connect
        STATE_CONNECTION_LOST = 2,					      //connection lost, attempting to re-connect
        STATE_CONNECTION_ONLINE = 3;				      //we are online

    /**Time allowed for a single server connect attempt before the watchdog gives up on it.*/
    private static final long SERVER_CONNECT_TIMEOUT_MILLIS = 25 * 1000;

    /** Number of unacknowledged pings tolerated before the connection is treated as lost. */
    private static final int MAX_UNACKED_PING_COUNT = 2;

    /**Collation period sent along with each ping, depending on whether the app is in the foreground or background.*/
    private static final int  FOREGROUND_COLLATION_PERIOD = 15, //in seconds
                              BACKGROUND_COLLATION_PERIOD = 15 * 60;

    /**This value is how much time we wait for a ping result and imagine it's a timeout.*/
    private static final long PING_TIMEOUT_TOLERANCE_MILLIS = 30 * 1000;

    //--------------------------------------------------------------------------
    //  Variables
    //--------------------------------------------------------------------------

    private final Object        mStateLock = new Object();

    /**
     * Default for mReconnectTimeLimitsMillis: once five minutes have passed since the first
     * failure, onConnectionFailed stops retrying and goes offline.
     */
    private static final int MAX_RECONNECT_TIME_MILLIS = 5 * 60 * 1000;
    /**
     * After 250 non-ping packets counted since the last reset, onPacketReceived sends a ping at
     * once instead of waiting for the scheduled one.
     */
    private static final int MAX_UNACKED_PACKETS = 250;
    protected static final String TAG = "ConnectionManager";

    /** Our state. */
    private int mCurrentState = STATE_CONNECTION_OFFLINE;


    /**Set when a non-ping packet arrives while a ping timeout is pending.*/
    private boolean mHasReceivedPacketDuringPing = false;

    /**Counters for acknowledged pings, packets received since the last ping, and unacknowledged pings.*/
    private int mPingAckedCount = 0,
                mUnAckedPacketCount = 0,
                mPingUnAckedCount = 0;

    /**
     * True from start() until the first logonSuccess; while it is true, any failed connect goes
     * straight to offline with no retry.
     */
    private boolean mNeverLoggedIn = true;

    /** Ping intervals in seconds, indexed by the number of acknowledged pings. */
    private int[] mForegroundPingIntervals = {30, 60, 120, 240},
                                            mBackgroundPingIntervals = {30, 300, 900, 1800};

    /**Time the connection was first lost (-1 if not lost), and how long we keep trying to reconnect.*/
    private long mConnectionLostTime = -1,
                 mReconnectTimeLimitsMillis = MAX_RECONNECT_TIME_MILLIS;

    //--------------------------------------------------------------------------
    //  Instance Data
    //--------------------------------------------------------------------------

    private final SocketHandler     mSocketHandler;
    private final DefaultNorverexConnector   mConnector;

    private final TaskScheduler mTaskScheduler;
    /**
     * Scheduled only by onConnectionFailed. It starts a new connection thread unless the state was
     * set to OFFLINE meanwhile, for example by stop().
     */
    private final TaskScheduler.Task mReconnectTask = new TaskScheduler.Task("RECONNECT")
    {
        @Override
        public void run()
        {
            Log.d(TAG, "Execute " + this);
            if ( DefaultConnectionManager.this.getConnectionState() != STATE_CONNECTION_OFFLINE )
            {
                Log.d(TAG, "startConnectionThread - scheduled" );
                // This does nothing if the previous connection thread is still alive.
                DefaultConnectionManager.this.startConnectionThread();
            }
        }
    }, mPingTimeoutTask = new TaskScheduler.Task("PING_TIMED_OUT")
    {
        @Override
        public void run() {
            Log.d(TAG, "Execute " + this);

            //The target time is pushed forward whenever packets arrive during a ping,
            //so reschedule until it has been reached.

            if ( System.currentTimeMillis() < DefaultConnectionManager.this.mTargetPingTimeout )
            {
                Log.d(TAG, "onPingTimeoutScheduleTriggered - target time not reached, sleeping." );
                // The remaining wait is recomputed from the moved target; for example, a target 12
                // seconds away schedules the task again after about 12000 ms.
                DefaultConnectionManager.this.mTaskScheduler.schedule( DefaultConnectionManager.this.mPingTimeoutTask, DefaultConnectionManager.this.mTargetPingTimeout - System.currentTimeMillis() );
            }
            else
            {//no pong, otherwise this timeout would have been cancelled earlier
                // Reached only after the target time with no traffic since it was last set; a pong
                // cancels this task before it fires.
                DefaultConnectionManager.this.mPingUnAckedCount++;
                Log.d(TAG, "onPingTimeoutScheduleTriggered - totalUnAcked:" + DefaultConnectionManager.this.mPingUnAckedCount);

                // With the limit at 2, the first two consecutive timeouts resend the ping, and the
                // third reports the connection lost.
                if ( DefaultConnectionManager.this.mPingUnAckedCount > MAX_UNACKED_PING_COUNT )
                {
                    DefaultConnectionManager.this.onConnectionLost( "TooManyUnackedPingCount - " + DefaultConnectionManager.this.mPingUnAckedCount );
                    // Reset so the count starts from zero for the next connection.
                    DefaultConnectionManager.this.mPingUnAckedCount = 0;
                }
                else
                {//retry the ping
                    // mPingUnAckedCount is now above zero, so the next interval is 5 seconds and
                    // this timeout fires again after 5 s + 30 s = 35 s.
                    DefaultConnectionManager.this.sendPing();
                }
            }
        }
    }, mNewPingTask = new TaskScheduler.Task("NEW_PING")
    {
        @Override
        public void run() {
            Log.d(TAG, "Execute " + this);
            // NEW_PING runs one interval after a pong; zeroing the packet counter makes the
            // 250-packet threshold count from this ping.
            DefaultConnectionManager.this.mUnAckedPacketCount = 0;
            DefaultConnectionManager.this.sendPing();
        }
    };
    /**
     * Registered in start() and removed in stop(); only logonSuccess acts, and the other callbacks
     * are left empty.
     */
    private final LoginListener mLoginListener = new LoginListener()
    {
        @Override
        public void logonSuccess(OnlineConstants.OnlineStatus logonStatus)
        {
            DefaultConnectionManager.this.mNeverLoggedIn = false;
            DefaultConnectionManager.this.mPingAckedCount = 0;
            DefaultConnectionManager.this.mPingUnAckedCount = 0;
            DefaultConnectionManager.this.mUnAckedPacketCount = 0;
            // With all counters at zero, the first interval is the first array entry, 30 seconds
            // with the default foreground intervals.
            DefaultConnectionManager.this.sendPing();
        }
        @Override
        public void logonFailed( String reason ){}
        @Override
        public void logonConnectionLost(){}
        @Override
        public void logonGhosted(){}
        @Override
        public void logonSignedOut(){}
        @Override
        public void logonNewVersion(String versionCode, String url, String description, boolean forceUpdate){ }
        @Override
        public void logonNewSession(boolean resumingSession){}
    };

    /**
     * Set by prepareForDisconnect. While it is true, the connection thread's loop does not read
     * the state at all; clean() sets it back to false.
     */
    private boolean mIgnoreDisconnects = false;

    //--------------------------------------------------------------------------
    //  Constructors
    //--------------------------------------------------------------------------

    public DefaultConnectionManager(SocketHandler aSocketHandler, DefaultNorverexConnector aConnector)
    {
        this.mSocketHandler = aSocketHandler;
        this.mConnector = aConnector;
        // Without an injected scheduler, each task gets its own java.util.Timer thread through
        // DefaultTaskScheduler.
        this.mTaskScheduler = new DefaultTaskScheduler();
    }

    public DefaultConnectionManager( SocketHandler aSocketHandler, DefaultNorverexConnector aConnector, TaskScheduler aTaskScheduler)
    {
        this.mSocketHandler = aSocketHandler;
        this.mConnector = aConnector;
        this.mTaskScheduler = aTaskScheduler;
    }

    //--------------------------------------------------------------------------
    //  Implementation
    //--------------------------------------------------------------------------

    public void setPingIntervalArray( int[] aForegroundPingIntervalArray, int[] aBackgroundPingIntervalArray )
    {
        // The arrays are stored as given. Each needs at least one entry, because the index is
        // clamped to length minus one.
        this.mForegroundPingIntervals = aForegroundPingIntervalArray;
        this.mBackgroundPingIntervals = aBackgroundPingIntervalArray;
    }

    /**
     * Update our state.
     * @param aState our new state
     */
    protected void setConnectionState(int aState)
    {
        Log.d(TAG,"setConnectionState:" + aState);
        synchronized(this.mStateLock)
        {
            this.mCurrentState = aState;
        }

    }

    /**
     * Return the current value of our state for reporting.
     * @return current state
     */
    protected int getConnectionState()
    {
        synchronized(this.mStateLock)
        {
            return this.mCurrentState;
        }
    }

    /**
     * Return whether a connection is desired or established.
     *
     * @return true unless we are offline or the connection was lost
     */
    public boolean isTryingToConnect()
    {
        int connectionState = getConnectionState();
        // True only in DESIRED and ONLINE.
        return (connectionState != STATE_CONNECTION_OFFLINE && connectionState != STATE_CONNECTION_LOST);
    }


    //--------------------------------------------------------------------------
    //  Connection thread control
    //--------------------------------------------------------------------------

    /**
     * Start the connection thread, unless already started.
     */
    public void start()
    {
        Log.d(TAG, "start");
        if ( this.isStarted() )
        {
            Log.w(TAG, "failed to start - already started");
        }
        else
        {
            // Drops ping-timeout and reconnect tasks left from a previous run so they cannot fire
            // against the new connection.
            mTaskScheduler.cancel( mPingTimeoutTask );
            mTaskScheduler.cancel( mReconnectTask );
            mConnector.getJswitch().addLoginListener(this.mLoginListener);
            // The state is set before the thread starts, so its first pass takes the DESIRED
            // branch and connects.
            setConnectionState(STATE_CONNECTION_DESIRED);

            // A fresh run has no recorded loss, so reconnect delays are measured from the next
            // failure.
            mConnectionLostTime = -1;
            mNeverLoggedIn = true;
            startConnectionThread();

            // The flag is set only after the thread was launched, so isStarted() stays false if
            // the launch throws.
            this.mStarted = true;
        }
    }

    public void stop( int aReason )
    {
        Log.d(TAG, "stop - reasonCode:" + aReason);
        if ( !this.isStarted() )
        {
            Log.w(TAG, "failed to stop - already stopped");
        }
        else
        {
            mConnector.getJswitch().removeLoginListener( this.mLoginListener);
            // OFFLINE goes first, so a reconnect task firing during teardown does nothing and
            // onConnectionLost ignores late reports.
            setConnectionState( STATE_CONNECTION_OFFLINE );
            // The thread is stopped before clean(), so it cannot reconnect after the socket is
            // closed.
            stopConnectionThread();
            clean();

            this.mStarted = false;
        }
    }

    //--------------------------------------------------------------------------
    //  Methods
    //--------------------------------------------------------------------------

    private boolean mStarted;

    public boolean isStarted(){ return this.mStarted; }

    /**
     * Always true here; the DESIRED branch checks it before each connect attempt.
     */
    public boolean isDeviceConnectivityAvailable()
    {
        return true;
    }

    /**
     * Forces a full reconnect. The brief OFFLINE state keeps the reconnect task and
     * onConnectionLost inert during teardown. The new thread then starts in LOST, so it reports
     * the loss, waits up to 5 s, reconnects and reports re-establishment.
     */
    public void onDeviceConnectivityChanged()
    {
        Log.d( TAG, "onDeviceConnectivityChanged" );
        int connectionState = getConnectionState();

        if ( connectionState != STATE_CONNECTION_OFFLINE )
        {
            setConnectionState(STATE_CONNECTION_OFFLINE);
            stopConnectionThread();
            clean();
            setConnectionState(STATE_CONNECTION_LOST);
            startConnectionThread();
        }
    }


    /* Time before which a pending ping timeout is not yet due, and the current ping interval in seconds.
    */
    protected long mTargetPingTimeout;
    /**
     * Set by getNextPingIntervalSecs and read by onPacketReceived, both to delay NEW_PING and to
     * move the timeout target.
     */
    private long mCurrentPingInterval;

    private boolean mAppIsInBackground = false;

    /**
     * @return int number of seconds for the next ping.
     */
    private int getNextPingIntervalSecs()
    {
        // Picks 5 seconds while a ping is unanswered; otherwise it takes the array entry indexed
        // by the acknowledged-ping count.
        int pingIntervalSecs = -1;

        if ( mPingUnAckedCount > 0 )
        {//a ping went unanswered, so ping again soon
            pingIntervalSecs = 5;
        }
        else
        {
            if ( mPingAckedCount < 0 ) {
                // A -1 left by onApplicationBackground is treated as 0 when the next interval is
                // picked.
                mPingAckedCount = 0;
            }

            if ( mAppIsInBackground )
            {
                // For example, in the background with 2 acknowledged pings this gives 900 s; with
                // 7, min(7, 3) = 3 gives 1800 s.
                pingIntervalSecs = mBackgroundPingIntervals[Math.min( mPingAckedCount, mBackgroundPingIntervals.length - 1 )];
            }
            else
            {
                pingIntervalSecs = mForegroundPingIntervals[Math.min( mPingAckedCount, mForegroundPingIntervals.length - 1 )];
            }
        }
        // Stored so a later pong schedules NEW_PING with the same interval that was sent to the
        // server.
        mCurrentPingInterval = pingIntervalSecs;
        return pingIntervalSecs;
    }

    public void onApplicationForeground()
    {

        Log.d(TAG, "onApplicationForeground");
        if ( this.mAppIsInBackground )
        {
            this.mAppIsInBackground = false;
            // Back in the foreground, the ladder restarts at its shortest interval.
            this.mPingAckedCount = 0;//user became active. should send a ping very soon

            // sendPing replaces the pending timeout, because the scheduler cancels a task before
            // it schedules it again.
            this.sendPing();
        }
    }


    public void onApplicationBackground()
    {
        Log.d( TAG, "onApplicationBackground" );
        if ( !this.mAppIsInBackground )
        {
            this.mAppIsInBackground = true;
            // A pending timeout means a ping has been sent but not yet answered.
            if ( mTaskScheduler.isScheduled(mPingTimeoutTask))
            {//a ping is still outstanding, so its pong will bring the count back to 0
                this.mPingAckedCount = -1;
            }
            else
            {
                this.mPingAckedCount = 0;
            }


            // Pings at once so the server receives the background collation period and the new
            // interval.
            this.sendPing();
        }
    }

    public void sendPing()
    {
        int waitSecs = this.getNextPingIntervalSecs();
        // The timeout is the announced interval plus 30 s of tolerance; for example, a 60 s
        // interval gives 90000 ms.
        long timeoutTriggerMillis = ( waitSecs * 1000L ) + PING_TIMEOUT_TOLERANCE_MILLIS;
        int pingSignature = (this.mAppIsInBackground ?  BACKGROUND_COLLATION_PERIOD : FOREGROUND_COLLATION_PERIOD );

        // Scheduled before sending, so a pong that arrives quickly finds the timeout to cancel.
        mTaskScheduler.schedule(mPingTimeoutTask, timeoutTriggerMillis );

        mHasReceivedPacketDuringPing = false;
        // The server is told the interval to expect and the collation period, 15 s in the
        // foreground or 900 s in the background.
        mConnector.getJswitch().sendPing(waitSecs, pingSignature);
    }

    /**
     * Three cases. A pong advances the ping cycle, every 250th ordinary packet triggers an
     * immediate ping, and any other packet moves a pending timeout later.
     */
    public void onPacketReceived(Packet aPacket, boolean isPingPacket ) {
        if ( isPingPacket )
        {
            Log.d(TAG, "PONG" );
            // A pong that follows timeouts only clears the unanswered count; the interval ladder
            // moves up only on a pong with no timeouts before it.
            if ( mPingUnAckedCount > 0 ) {
                mPingUnAckedCount = 0;
            } else {//positive ack
                mPingAckedCount++;
            }

            mTaskScheduler.cancel( this.mPingTimeoutTask );
            // The next ping goes out after the interval just used; for example, 60 s gives 60000
            // ms.
            mTaskScheduler.schedule( mNewPingTask, (mCurrentPingInterval * 1000L) );
        }
        else if ( ++mUnAckedPacketCount >= MAX_UNACKED_PACKETS )
        {
            //too many packets since the last ping, ping now
            mUnAckedPacketCount = 0;
            // This replaces any pending ping timeout with a new one.
            sendPing();
        }
        else
        {
            /*a ping is pending: the connection is alive, so push the timeout forward.
             */
            if ( mTaskScheduler.isScheduled(mPingTimeoutTask) )
            {
                mHasReceivedPacketDuringPing = true;

                // For example, with a 30 s interval a packet at time T moves the target to T + 60
                // s. The timeout task compares against this value when it fires.
                mTargetPingTimeout = System.currentTimeMillis() + (mCurrentPingInterval * 1000L) + PING_TIMEOUT_TOLERANCE_MILLIS;
            }
        }
    }

    //--------------------------------------------------------------------------
    //  Methods - Reconnection
    //--------------------------------------------------------------------------

    public void setReconnectTimeLimits( long aReconnectTimeLimitsMillis )
    {
        // Compared in onConnectionFailed against the time elapsed since the first failure.
        this.mReconnectTimeLimitsMillis = aReconnectTimeLimitsMillis;
    }

    /**
     * Picks a retry delay from how long the connection has been down. It gives 10 s in the first
     * minute, 30 s up to 5 minutes, 5 minutes up to 30 minutes, 10 minutes up to 2 hours and 30
     * minutes after that. A start time of zero or less gives -1; for example, a loss 3 minutes ago
     * gives 30000.
     */
    private long getReconnectIntervalMillis( long aStartTime )
    {
        long timeRetry = -1;
        if ( aStartTime > 0 )
        {
            long elapsedTime = System.currentTimeMillis() - aStartTime;
            if (elapsedTime < 60000) {//first minute
                timeRetry = 10000;
            }//10 seconds
            else if (elapsedTime < (5 * 60000)) {//5 minutes
                timeRetry = 30000;
            }//30 seconds
            else if (elapsedTime < (30 * 60000)) {//30 minutes
                timeRetry = 300000;//5 minutes
            }
            else if (elapsedTime < (2 * 60 * 60000))
            {//2 hours
                timeRetry = 600000;//10 minutes
            }
            else
            {//else go into long term
                timeRetry = 30 * 60000;//30 minutes
            }
        }
        return timeRetry;
    }

    /**
     * Called when we can't connect to the server.  We may retry later.
     */
    protected void onConnectionFailed()
    {
        long now = System.currentTimeMillis();

        //------------------------------------------------------------------
        //  Remember when the connection was first lost
        if ( mConnectionLostTime <= 0 ) {
            // Only the first failure in a series records the time; a successful connect or start()
            // sets it back to -1.
            mConnectionLostTime = now;
        }

        Log.w(TAG, "onConnectionFailed - elapsedTime:" + (now - mConnectionLostTime));

        // Clears the stored server, so the next attempt does not prefer the one that just failed.
        mConnector.clearPreferredServer();

        // Cancelled first, so at most one reconnect is ever pending.
        mTaskScheduler.cancel( mReconnectTask );

        // For example, with the default 5-minute limit, a failure 6 minutes after the first loss
        // goes offline. Before any logon, even the first failure does.
        if ( mNeverLoggedIn || now - mConnectionLostTime > mReconnectTimeLimitsMillis )
        {
            Log.d( TAG, "onConnectionFailed: Failed to connect to the server." );
            this.setConnectionState( STATE_CONNECTION_OFFLINE );
            try
            {
                // Out-of-memory errors are rethrown; any other throwable from the listener is
                // logged so the failure handling still completes.
                mConnector.getJswitch().onServerConnectionTimedOut();
            }
            catch( OutOfMemoryError x )
            {
                throw x;
            }
            catch ( Throwable t )
            {
                Log.e( TAG, "onConnectionFailed() error", t );
            }
        }
        else if ( getConnectionState() != STATE_CONNECTION_OFFLINE )
        {
            // Retried only if no one set OFFLINE meanwhile, using the ladder from
            // getReconnectIntervalMillis.
            mTaskScheduler.schedule( mReconnectTask, getReconnectIntervalMillis(mConnectionLostTime) );
        }
    }


    /**
     * Wakes the connection thread from its wait in the default or LOST branch, so it rereads the
     * state.
     */
    private void notifyThread()
    {
        PThread t = mThread;
        if ( t != null )
        {
            synchronized( t ) {
                t.notify();
            }
        }
    }


    @Override
    public void onConnectionLost( String aReason )
    {
        Log.w(TAG, "onConnectionLost - reason:" + aReason);
        int connectionState = getConnectionState();
        // Only DESIRED and ONLINE move to LOST; repeated reports while LOST or OFFLINE are
        // ignored.
        if( connectionState != STATE_CONNECTION_OFFLINE && connectionState != STATE_CONNECTION_LOST )
        {

            this.setConnectionState(STATE_CONNECTION_LOST);
            // A thread waiting in the default branch wakes up, sees LOST and starts the loss
            // handling.
            this.notifyThread();
        }
    }

    /**
     * Cancels all three ping and reconnect tasks, stops the send/receiver and closes the socket.
     * It is called from stop, from connectivity changes, from the LOST branch and when the thread
     * is interrupted.
     */
    private void clean()
    {
        mTaskScheduler.cancel(mPingTimeoutTask);
        mTaskScheduler.cancel(mReconnectTask);
        mTaskScheduler.cancel(mNewPingTask);

        mConnector.stopSendReceiver();

        try
        {
            mSocketHandler.close();
        }
        catch( Exception x )
        {
            // A close failure is logged, so the rest of the teardown still runs.
            Log.e( TAG, "clean", x );
        }

        mIgnoreDisconnects = false;
    }

    //--------------------------------------------------------------------------
    //  Connection Details
    //--------------------------------------------------------------------------

    private Timer createWatchdog()
    {
        // Creates a one-shot timer. If a connect attempt is still blocked after 25 s, it stops the
        // connection thread and reports the failure; serverConnect cancels the timer once the
        // attempt returns.
        Timer tmpTimer = new Timer();
        tmpTimer.schedule( new TimerTask()
        {
            @Override
            public void run()
            {
                Log.w( TAG, "Watchdog: Server connection timed out." );
                stopConnectionThread();
                onConnectionFailed();
                tmpTimer.cancel();
            }
        }, SERVER_CONNECT_TIMEOUT_MILLIS );

        return tmpTimer;
    }

    /**
     * Returns true only if connect returns without an exception. An IOException closes the socket,
     * an IndexOutOfBoundsException is only logged, and both give false.
     */
    private boolean serverConnect()
    {
        Timer watchDog = null ;
        try
        {
            watchDog = createWatchdog();
            com.norverex.core.integration.connector.DefaultNorverexConnector.Server server = mConnector.getTargetServer();
            Log.d(TAG, "Attempting to connect to " + server.host + ":" + server.port );
            mSocketHandler.connect( server.host, server.port );
            Log.d(TAG, "Successfully resolved/connected to: " + server.host + ":" + server.port );
            //--------------------------------------------------------------------------
            //  Success - store connected server
            mConnector.setPreferredServer( server.host, server.port );
            // The finally block still cancels the watchdog before this value is returned.
            return true;
        }
        catch ( IOException x )
        {
            Log.e(TAG, "serverConnect()", x);

            //--------------------------------------------------------------------------
            //  Connect failed - close the socket
            try
            {
                // Closed after a failed connect, so a half-open socket is not reused by the next
                // attempt.
                mSocketHandler.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "serverConnect() - failed to close the server connection", e);
            }
        }
        catch ( IndexOutOfBoundsException io )
        {
            Log.e(TAG, "serverConnect()", io );
        }
        finally
        {
            if ( watchDog != null )
            {
                // Cancelled on every exit path, so a finished attempt is never timed out later.
                watchDog.cancel();
            }
        }

        return false;
    }

    /**
     * The current connection thread, or null. It is cleared by stopConnectionThread, by a new
     * start once the old thread has died, and by the thread itself when it exits.
     */
    protected PThread mThread;


    /**
     * Starts a new connection thread, unless one is already alive.
     */
    protected void startConnectionThread()
    {
        Log.d(TAG, "startConnectionThread..");
        PThread tmpThread = mThread;
        if ( tmpThread != null )
        {
            synchronized( tmpThread )
            {
                if ( tmpThread.isAlive() )
                {
                    Log.w( TAG, "previous thread is alives" );
                    return;
                }

                mThread = null;
            }
        }

        tmpThread = new PThread(TAG)
        {
            // Interrupting the thread also runs clean(), so tasks and the socket are released
            // along with it.
            @Override
            public void interrupt(){ super.interrupt(); DefaultConnectionManager.this.clean(); }
            // Loops until a stop is requested. Throwing InterruptedException is how a failed or
            // stopped attempt leaves the loop.
            public void run()
            {
                boolean bConnected;
                int connectionState;

                try
                {
                    while( !this.isBeingStopped() )
                    {
                        if ( !DefaultConnectionManager.this.mIgnoreDisconnects )
                        {
                            connectionState = DefaultConnectionManager.this.getConnectionState();

                            switch (connectionState)
                            {
                                case STATE_CONNECTION_LOST:
                                {
                                    Log.d(TAG, "state=CONNECTION_LOST");
                                    // Tasks and the socket of the lost connection are released
                                    // before listeners are told of the loss.
                                    DefaultConnectionManager.this.clean();
                                    try
                                    {
                                        mConnector.getJswitch().onConnectionLost();
                                    }
                                    catch ( OutOfMemoryError x )
                                    {
                                        throw x;
                                    }
                                    catch ( Throwable t )
                                    {
                                        Log.e( TAG, "run: connectionLost() notification error", t );
                                    }

                                    // Waits up to 5 s before reconnecting; notifyThread can end
                                    // the wait early.
                                    synchronized( this ) { this.wait( 5000 ); }

                                    if (connectionState != DefaultConnectionManager.this.getConnectionState() )
                                    {//state changed while waiting
                                        continue;
                                    }
                                    //state unchanged: fall through and attempt to reconnect
                                }
                                case STATE_CONNECTION_DESIRED:
                                {
                                    Log.d(TAG, "state=CONNECTION_DESIRED");
                                    bConnected = false;
                                    if ( DefaultConnectionManager.this.isDeviceConnectivityAvailable() )
                                    {
                                        bConnected = DefaultConnectionManager.this.serverConnect();
                                    }

                                    if( this.isBeingStopped() )
                                    {
                                        Log.d(TAG, "state=CONNECTION_DESIRED, but being stopped");
                                        // Leaves the loop without changing the state, because
                                        // whoever is stopping the thread owns what happens next.
                                        throw new InterruptedException("We are being stopped");
                                    }

                                    if ( !bConnected )
                                    {
                                        Log.d(TAG, "state=CONNECTION_DESIRED, but failed to connect");
                                        // This thread ends after a failure; if onConnectionFailed
                                        // scheduled a retry, mReconnectTask starts a new one.
                                        DefaultConnectionManager.this.onConnectionFailed();
                                        throw new InterruptedException("Failed to connect.");
                                    }

                                    // Clears the loss time, so the next failure starts the
                                    // reconnect-delay ladder from the beginning.
                                    DefaultConnectionManager.this.mConnectionLostTime = -1;
                                    mConnector.startSendReceiver();
                                    //we are now connect to the server.
                                    DefaultConnectionManager.this.setConnectionState(STATE_CONNECTION_ONLINE);

                                    // connectionState still holds LOST when this branch was
                                    // reached by falling through, so only a reconnection is
                                    // reported as re-established.
                                    if (connectionState == STATE_CONNECTION_LOST)
                                    {
                                        mConnector.getJswitch().onConnectionReestablished();
                                    }
                                    // Back to the loop, where ONLINE takes the default branch and
                                    // waits.
                                    break;
                                }
                                default:
                                {
                                    // In ONLINE and OFFLINE the thread waits until notifyThread or
                                    // stopConnectionThread wakes it. The stop request is tested
                                    // under the monitor, so a stop sent just before is not lost.
                                    Log.d(TAG, "state=DEFAULT");
                                    //default state.
                                    synchronized( this ) { if ( !this.isBeingStopped() ) { this.wait(); } }
                                }
                            }
                        }
                    }
                }
                catch( InterruptedException x )
                { Log.e( TAG, "Connection thread interrupted.", x ); }

                // Reached on a normal stop and on an InterruptedException; any other exception
                // ends the thread without this cleanup.
                Log.w( TAG, "Thread finished - name:" + this.getName() );
                if ( DefaultConnectionManager.this.mThread == Thread.currentThread() )
                {
                    // Cleared only if mThread still points at this thread, so a thread started
                    // after it keeps its reference.
                    synchronized( this ) { if ( DefaultConnectionManager.this.mThread == this ) { DefaultConnectionManager.this.mThread = null; } }
                }
            }
        };

        tmpThread.start();
        // The field is assigned after start(), so the new thread may briefly see an older value
        // here.
        mThread = tmpThread;
        Log.d(TAG, "Thread started" );
    }

    private void stopConnectionThread()
    {
        Log.d(TAG, "stopConnectionThread" );

        PThread tmpThread = mThread;
        if ( tmpThread != null )
        {
            // The field is cleared under the thread's monitor, the same lock startConnectionThread
            // and the thread's own exit code take.
            synchronized( tmpThread ) { this.mThread = null; }
            if ( tmpThread.isAlive() )
            {
                // A thread that has already ended is skipped; a live one is handed to
                // notifyAndJoin.
                tmpThread.notifyAndJoin();
            }
        }

        Log.d(TAG, "stopConnectionThread returned" );
    }

    @Override
    public void prepareForDisconnect() {
        // Flags a disconnect as expected; the flag holds until the next clean().
        mIgnoreDisconnects = true;
    }

    /**
     * Backs each task id with its own Timer in a Hashtable, and scheduling an id again replaces
     * its timer. An entry is removed only by cancel or cancelAll, so isScheduled stays true after
     * a task has run until it is cancelled or scheduled again.
     */
    private static class DefaultTaskScheduler implements TaskScheduler
    {
        //--------------------------------------------------------------------------
        //  Constants and Structures
        //--------------------------------------------------------------------------

        private final String TAG;

        //--------------------------------------------------------------------------
        //  Variables
        //--------------------------------------------------------------------------

        private final Hashtable mTimers;

        //--------------------------------------------------------------------------
        //  Constructors
        //--------------------------------------------------------------------------

        private DefaultTaskScheduler()
        {
            this.TAG = "DefaultTaskScheduler";
            this.mTimers = new Hashtable();
        }

        //--------------------------------------------------------------------------
        //  Implementation
        //--------------------------------------------------------------------------

        public synchronized void schedule(final TaskScheduler.Task task, long delayMiliis )
        {
            Log.d( TAG, "schedule: " + task + ", delay:" + delayMiliis );

            // Cancelled first, so each id has at most one pending timer.
            cancel(task.getId());
            Timer timer = new Timer();

            TimerTask ttask = new TimerTask()
            {
                // Runs on the timer's own thread, not on the thread that called schedule.
                public void run() { task.run(); }
            };

            timer.schedule(ttask, delayMiliis);
            mTimers.put(task.getId(), timer);
        }

        public boolean isScheduled( TaskScheduler.Task task )
        {
            // A null task counts as not scheduled.
            return (task != null ? mTimers.containsKey(task.getId()) : false );
        }

        public void cancel(TaskScheduler.Task task )
        {
            if ( task != null )
            {
                cancel( task.getId() );
            }
        }

        public synchronized void cancel(String taskId)
        {
            // The entry is removed before the timer is cancelled; an unknown id does nothing.
            Timer timer = (Timer)mTimers.remove( taskId );
            if ( timer != null )
            {
                Log.d( TAG, "cancel: " + taskId );
                timer.cancel();
            }
        }

        public synchronized void cancelAll()
        {
            Log.d( TAG, "cancelAll" );
            for ( Enumeration e = mTimers.elements(); e.hasMoreElements(); )
            {
                Timer tm = (Timer)e.nextElement();
                tm.cancel();
            }

            // The map is emptied after every timer has been cancelled.
            mTimers.clear();
        }
    }
}
