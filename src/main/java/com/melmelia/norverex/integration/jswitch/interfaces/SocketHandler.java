/*
 * Wraps one socket: connect by hostname and port (given as a string, read back as an int), expose
 * its streams, shut down each direction separately, and close.
 */
package com.melmelia.norverex.integration.jswitch.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SocketHandler {

	public void connect(String hostname, String port) throws IOException;

	public boolean isConnected() ;

	public InputStream getInputStream();

	public OutputStream getOutputStream();

	public String getHostIp();

	public int getPort();

	public void shutdownInput();

	public void shutdownOutput();

	public void close() throws IOException;
}
