/*
 * Queues outbound packets and writes them to the socket handler's output stream from one
 * background thread. send appends to a shared Vector and sendFirst prepends to it, then both wake
 * the thread by notifying on the thread object, which the loop waits on while the queue is empty.
 * The thread drains the queue in order. On an IO error it reports a lost connection to the
 * connection manager, unless the thread is being stopped. A close-connection packet makes the
 * manager prepare for disconnect before it is written; afterwards the queue is cleared, this
 * sender stops and the manager is stopped with code 1.
 */
package com.norverex.core.integration.connector;

import com.norverex.core.Log;
import com.norverex.core.debug.Debug;
import com.norverex.core.integration.jswitch.interfaces.ConnectionManager;
import com.norverex.core.integration.jswitch.interfaces.Sender;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.util.PThread;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class DefaultSender implements Sender
{
    private static final String TAG = "Sender";

    private final ConnectionManager mConnectionManager;
    /**
     * Shared between callers and the sending thread; every access in this class synchronizes on
     * it.
     */
    private final Vector mOutQueue = new Vector(); 
    /**
     * The current sending thread, or null once stopped; send and sendFirst notify on it, and start
     * and stop replace it under its own monitor.
     */
    private PThread mThread;

    private final SocketHandler mSocketHandler;

    DefaultSender(SocketHandler socketHandler, ConnectionManager connectionManager)
    {
        mSocketHandler = socketHandler; 
        mConnectionManager = connectionManager;
    }

    @Override
    public void start()
    {
        startSendingThread();
    }

    @Override
    public void stop()
    {
        // Clearing first means packets still queued are dropped, not written, before the thread
        // ends.
        clearOutQueue();
        
        stopSendingThread();
    }

    private boolean isOutQueueEmpty()
    {
        synchronized (mOutQueue)
        {
            return (mOutQueue.size() == 0);
        }
    }

    private void clearOutQueue()
    {
        Log.v(TAG, "clearOutQueue");
        synchronized (mOutQueue)
        {
            mOutQueue.removeAllElements();
        }
    }

    private void notifyThread() {
        
        // A packet queued while no thread exists stays in the queue and is written once start
        // creates a thread.
        if (mThread != null) {
            
            synchronized (mThread) {
                mThread.notify();
            }
        }
    }

    @Override
    public void send(Packet packet) {
        
        Log.v(TAG, "send:" + packet.getCommand());
        
        synchronized (mOutQueue) {        
            mOutQueue.addElement(packet);
        }

        notifyThread();
    }

    @Override
    public void sendFirst(Packet packet) {
        
        Log.v(TAG, "sendFirst:" + packet.getCommand());
        
        synchronized (mOutQueue) {        
            // Index 0 puts the packet ahead of all queued ones, so of two sendFirst calls the
            // later packet is written first.
            mOutQueue.insertElementAt(packet, 0);
        }
        
        notifyThread();
    }

    private Packet next() {
        
        // Returns null on an empty queue; holding the lock keeps the size check, read and removal
        // together against concurrent send and sendFirst calls.
        synchronized (mOutQueue) {
            if (mOutQueue.size() > 0) {
                Packet p = (Packet)mOutQueue.firstElement();
                mOutQueue.removeElement(p);
                return p;
            }
            return null;
        }
    }

    private void startSendingThread() {
    
        PThread tmpThread = mThread;
        
        if (tmpThread != null) {

            synchronized (tmpThread) {
                
                // A live thread is kept, so calling start twice does not create a second writer on
                // the same stream.
                if (tmpThread.isAlive()) { return; }
                mThread = null;
            }
        }
        
        tmpThread = new PThread(TAG) {
                        
            @Override
            public void notifyAndJoin() {
                super.notifyAndJoin();
                Log.d(TAG, "Shutting down output stream.");
                // Runs only after the superclass call has returned.
                mSocketHandler.shutdownOutput();
                Log.d(TAG, "Shutdown output stream.");
            }
            
            @Override
            public void run() {
                
                try {
                    
                    boolean connectionError = false;
                    String connectionErrorStr = null;
                    final OutputStream outputStream =  mSocketHandler.getOutputStream();
                    
                    // A null stream skips the loop entirely and falls through to the
                    // lost-connection report below.
                    connectionError = (outputStream == null);

                    while (!connectionError) {
            
                        while (!connectionError && !isOutQueueEmpty())  {
                                
                            final Packet p = next();

                            try {
                                
                                // Called before the write, so the manager already expects the
                                // disconnect when the socket closes.
                                if (p.isCloseConnectionPacket()) { mConnectionManager.prepareForDisconnect(); }
                                
                                p.writeTo(outputStream);
            
                                if (Debug.printDataPackets) {
                                    try {
                                        p.setIsOutbound();
                                        Log.d(TAG, p.toString());
                                    } catch (Exception e) {
                                        Log.e(TAG, "send thread packet debug", e);
                                    }
                                }
                                
                                if (p.isCloseConnectionPacket()) {
                                                                                
                                    clearOutQueue();
                                    // Runs stop from this same thread; the break then leaves the
                                    // inner loop, and the outer loop checks isBeingStopped next.
                                    DefaultSender.this.stop();
                                    
                                    mConnectionManager.stop(1);
                                    break;
                                }
                            } catch (IOException e) {
                                
                                Log.e(TAG, "send thread IO error", e);
                                // Ending the loop with this flag set leads to onConnectionLost
                                // below, passing the exception text.
                                connectionError = true;
                                connectionErrorStr = e.toString();
                                break;
                            } 
                        }
                        
                        // Do not wait if the thread is being stopped.
                        if (isBeingStopped()) {
                            break;
                        }

                        if  (!connectionError) {
                            // Waiting on the thread object matches notifyThread, which notifies on
                            // the same object.
                            synchronized (this) {
                                // Sleeps until send, sendFirst or stop notifies this thread. Both
                                // are checked again under the monitor they notify on, so a packet
                                // or stop that came since the checks above is not missed.
                                if (isOutQueueEmpty() && !isBeingStopped()) {
                                    wait();
                                }
                            }
                        }
                    }
            
                    // An error seen while the thread is being stopped is not reported as a lost
                    // connection.
                    if (connectionError && !isBeingStopped()) {

                        Log.d(TAG, "sending thread - connection lost");
                        mConnectionManager.onConnectionLost(connectionErrorStr);
                    }

                } catch (InterruptedException e) {
                    Log.d(TAG, "sending thread interrupted");
                } catch (OutOfMemoryError e) {
                    // Rethrown so the catch-all for Throwable below does not merely log it.
                    throw e;
                } catch (Throwable e) {
                    Log.e(TAG, "sending thread error", e);
                }
            
                Log.w(TAG, "Thread finished - name:" + getName());
            }
        };
        
        tmpThread.start();
        
        mThread = tmpThread;
    }

    private void stopSendingThread() {
        
        PThread tmpThread = mThread;

        if (tmpThread != null) {
            
            synchronized (tmpThread) {
                // Clearing mThread under the thread's monitor matches the check in
                // startSendingThread, so a new start creates a fresh thread.
                mThread = null;
            }
            
            if (tmpThread.isAlive()) {
                // Only a live thread is notified and joined; a thread that has already finished is
                // simply dropped.
                tmpThread.notifyAndJoin();
            }
        }
    }
}
