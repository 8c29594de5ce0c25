/*
 * Implements SocketHandler over a plain java.net.Socket, connecting to a host and numeric port
 * string and exposing the socket's streams. connect reserves mConnection under the instance lock,
 * connects outside the lock so that close() is not blocked meanwhile, and publishes the streams
 * only if the same socket is still current. All other methods are synchronized on the instance;
 * close() clears the socket and both streams, so the getters return null afterwards.
 */
package com.norverex.android.integration;

import com.norverex.core.Log;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class AndroidSocketHandler implements SocketHandler
{
    private static final String TAG = AndroidSocketHandler.class.getName();
    private Socket mConnection; // This is set null when close is called.
    /**
     * Both streams are set only after connect succeeds, and are null before that and after close.
     */
    private OutputStream outputStream;
    private InputStream inputStream;
    
    @Override
    public void connect(String host, String port) throws IOException
    {
        Socket socket;
        synchronized ( this )
        {
            // DO we have a connection to a server already?
            if ( mConnection != null )
            {
                throw new IOException( "Already connected or in the process of being connected." );
            }
            // Stored before connecting so that a second connect fails at once and close() can
            // reach this socket while it connects.
            socket = new Socket();
            mConnection = socket;
        }
        
        // TODO: Test this wit real phone (timeout?) and make this a constant in config?
        InetSocketAddress address = new InetSocketAddress( host, Integer.parseInt(port));
        // Socket.connect without a timeout blocks until the connection is made or fails.
        socket.connect( address );
        
        // Now make the connection public so go get stuff from it...
        synchronized ( this )
        {
            // If close() ran during the connect, mConnection is no longer this socket, and
            // throwing keeps the streams of a closed socket from being published.
            if ( mConnection != socket )
            {
                throw new IOException( "Closed while connecting." );
            }
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }
    }
    
    @Override
    public synchronized String getHostIp()
    {
        // Callers must be connected: after close, mConnection is null.
        return mConnection.getInetAddress().getHostAddress();
    }
    
    @Override
    public synchronized InputStream getInputStream()
    {
        return inputStream;
    }

    @Override
    public synchronized OutputStream getOutputStream()
    {
        return outputStream;
    }

    @Override
    public synchronized  boolean isConnected()
    {
        return mConnection != null && mConnection.isConnected();
    }

    @Override
    public synchronized  void close() throws IOException
    {
        // May have been closed already, clean up!!
        // Synchronized stops both threads trying to close at same time
        if ( mConnection != null )
        {
            Socket t = mConnection;
            // Fields are cleared before t.close() so isConnected and the getters already show the
            // closed state even if closing throws.
            mConnection = null;
            
            inputStream = null;
            outputStream = null;
            
            try
            {
                t.close();
            }
            catch( Exception e )
            {
                Log.e( TAG, "close", e );
            }
        }
    }

    @Override
    public synchronized void shutdownInput()
    {
        try
        {
            // Checking isInputShutdown first skips a second shutdown of the same side.
            if ( mConnection != null && !mConnection.isInputShutdown() )
            {
                mConnection.shutdownInput();
            }
        }
        catch( Exception e )
        {
            Log.e( TAG, "shutdownInput", e );
        }
    }

    @Override
    public synchronized void shutdownOutput()
    {
        try
        {
            if ( mConnection != null && !mConnection.isOutputShutdown() )
            {
                mConnection.shutdownOutput();
            }
        }
        catch( Exception e )
        {
            Log.e( TAG, "shutdownOutput(...): " + e.getCause() );
        }
    }

    public synchronized String getHostName()
    {
        String hostName = null;
        
        if ( mConnection != null )
        {
            InetAddress iAddress = mConnection.getInetAddress();
            if ( iAddress != null )
            {
                // getHostName may do a reverse name lookup; it returns null when not connected.
                hostName = iAddress.getHostName();
            }
        }
        
        return hostName;
    }
    
    @Override
    public synchronized int getPort()
    {
        // 0 when not connected.
        int port = 0;
        
        if ( mConnection != null )
        {
            port = mConnection.getPort();
        }
        return port;
    }
}
