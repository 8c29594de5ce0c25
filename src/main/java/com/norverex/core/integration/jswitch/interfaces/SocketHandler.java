/*
 * Wraps one socket connection: connect by string address and port, close it or shut either
 * direction, and expose its host, port and streams.
 */
package com.norverex.core.integration.jswitch.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SocketHandler
{
    boolean isConnected ();

    void connect (String ipAddress, String port) throws IOException;

    void close () throws IOException;

    String getHostIp ();

    int getPort ();

    void shutdownOutput ();

    void shutdownInput ();

    OutputStream getOutputStream ();

    InputStream getInputStream ();
}
