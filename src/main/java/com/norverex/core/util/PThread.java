package com.norverex.core.util;

import com.norverex.core.Log;

/** This is an extension to the Thread class for better stopping semantics. */
public class PThread extends Thread {

    /** Constant for log file. */
    private static final String TAG = "PThread";

    /** Lock object for synchronization. */
    private Object mLock;

    /** Flag to store whether or not the thread is being stopped. */
    private boolean mStopRequested;

    /** Empty constructor used throughout application. */
    public PThread() {
        super();
        mStopRequested = false; // needs to be initialised here.
        mLock = new Object();
    }

    /**
     * Constructor.
     * @param target reference to the Runnable object.
     */
    public PThread(final Runnable target) {
        super(target);
        mStopRequested = false; // needs to be initialised here.
        mLock = new Object();
    }

    /**
     * Constructor.
     * @param target The Runnable to be run.
     * @param name The name of the PThread.
     */
    public PThread(final Runnable target, final String name) {
        super(target, name);
        mStopRequested = false; // needs to be initialised here.
        mLock = new Object();
    }

    /**
     * Constructor.
     * @param name The name of the PThread.
     */
    public PThread(final String name) {
        super(name);
        mStopRequested = false; // needs to be initialised here.
        mLock = new Object();
    }

    /**
     * Checks if the thread was requested to be stopped. 
     * @return True if the thread is being stopped.
     */
    public boolean isBeingStopped() {
        // mStopRequested is read and written only under mLock.
        synchronized (mLock) {
            return mStopRequested;
        }
    }

    /**
     * Changes the mStopRequest flag to true if the thread was requested to be stopped.
     */
    protected void markToStop() {
        synchronized (mLock) {
            mStopRequested = true;
        }
    }

    @Override
    public void interrupt() {
        // Only the first stop request logs and interrupts; once the thread is marked, by either
        // interrupt or notifyAndJoin, later calls do nothing.
        if (!isBeingStopped()) {
            Log.d(TAG, "Interrupting thread:" + this.getName());
            markToStop();
            super.interrupt();
        }
    }

    /** 
     * Marks the thread to stop, wakes it up and joins it.  
     */
    public void notifyAndJoin() {
        // #begin check whether the thread is not currently being stopped
        if (!isBeingStopped() && (isAlive())) {
            // #begin check that thread to be stopped isn't sending itself to sleep
            Thread currentThread = Thread.currentThread();
            // Marked before waking, so the thread sees the stop request when notifyAll releases
            // it.
            markToStop();
            // Called from the thread itself, it only marks, because joining itself would never
            // return.
            if (currentThread != this) {
                synchronized (this) {
                    // Wakes threads waiting on this PThread's own monitor, so run loops should
                    // wait on this.
                    notifyAll();
                }
                final String threadName = getName();
                try {
                    Log.d(TAG, "notifyAndJoin thread:" + threadName);
                    join();
                } catch (InterruptedException ase) {
                    // The join is abandoned and the caller's interrupt status is restored; the
                    // thread may still be running.
                    Log.e(TAG, "notifyAndJoin - join interrupted for thread:" + threadName, ase);
                    currentThread.interrupt();
                }
            }
        }
    }
}
