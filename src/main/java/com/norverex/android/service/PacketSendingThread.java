/*
 * Sends queued packets to a socket's output stream on its own thread. add enqueues a packet and
 * notifies; run drains the queue in order and waits on the instance monitor while the queue is
 * empty. abort sets a flag and wakes the thread, and packets still queued when run ends are left
 * in the queue.
 */
package com.norverex.android.service;

import com.norverex.core.Log;
import com.norverex.core.integration.jswitch.ProtocolConstants;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.Packet;

import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PacketSendingThread extends Thread implements Runnable,
ProtocolConstants
{
    private static final String TAG = TinyPushService.TAG;

    private Queue<Packet> mQueue;

    private volatile boolean mAborted = false;

    private SocketHandler mConnector;

    public PacketSendingThread(SocketHandler serverConnector) {
        mConnector = serverConnector;
        // A concurrent queue lets add run on any thread without holding the monitor.
        mQueue = new ConcurrentLinkedQueue<Packet>();
    }

    public void add(Packet p) {
        mQueue.add(p);
        // Notifying after the add, under the monitor that run waits on, wakes a thread blocked in
        // wait.
        synchronized (this) {
            notify();
        }
    }

    public void abort() {
        mAborted = true;
        synchronized (this) {
            notify();// wake sending thread to exit.
        }
    }

    protected void onExitThread(Exception e) {

        Log.d(TAG, "Sender - onExitThread");
        // Resets the flag after run ends; this base version does not use e.
        mAborted = false;// clear this flag
    }

    @Override
    public void run() {
        Exception error = null;

        while (!mAborted) {
            Packet p = mQueue.poll();
            if (p == null) {
                try {
                    synchronized (this) {
                        // checked under the lock that add() and abort() notify with, so no wake-up is lost
                        if (mQueue.isEmpty() && !mAborted) {
                            wait();
                        }
                    }
                } catch (InterruptedException ie) {
                }
                // Polls again after waking. A null here comes from an abort, an interrupt or a
                // spurious wake, and the loop goes back to the abort check.
                p = mQueue.poll();
            }
            if (p == null) {
                continue;
            }

            // any outcome other than a successfully sent ordinary packet ends the thread
            try {
                if (!mConnector.isConnected()) {
                    Log.w(TAG, "Sender - not connected");
                } else {
                    OutputStream os = mConnector.getOutputStream();
                    if (os != null) {
                        p.writeTo(os);
                        if (!p.isCloseConnectionPacket()) {
                            continue;
                        }
                        Log.d(TAG, "Sender - CloseConnectionPacket sent, now close connection..");
                        // The close-connection packet has already been written before the
                        // connector is closed, and the thread then stops.
                        mConnector.close();
                    } else {
                        Log.w(TAG, "Sender - OutputStream is null");
                    }
                }
            } catch (Exception e) {
                error = e;
                Log.w(TAG, "Sender - e:" + e.toString());
            }
            break;
        }

        onExitThread(error);
    }

}
