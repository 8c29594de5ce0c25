/*
 * Runs a background thread that reads socket input one byte at a time into a growable buffer and
 * builds packets from it. Until the blank line that ends the headers, each CR/LF ends a line: the
 * first becomes a new packet's command and later ones become colon-separated headers. After that,
 * the content length counts down the body bytes. When the count reaches zero, the collected bytes
 * become the body and the packet goes to the listener. Two matchers, one for CR/LF and one for
 * CR/LF/CR/LF, keep partial terminator progress in fields between bytes.
 */
package com.norverex.core.integration.connector;

import com.norverex.core.Log;
import com.norverex.core.debug.Debug;
import com.norverex.core.integration.jswitch.interfaces.ConnectionManager;
import com.norverex.core.integration.jswitch.interfaces.Receiver;
import com.norverex.core.integration.jswitch.interfaces.SendReceiverFactory;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketFactory;
import com.norverex.core.util.PThread;

import java.io.IOException;
import java.io.InputStream;

public class SimplexReceiver implements Receiver
{
   private static final String TAG = "SimplexReceiver";

   protected static final char CHAR_CARRIAGE_RETURN = '\r';
   protected static final char CHAR_NEWLINE = '\n';
   protected static final char CHAR_COLON = ':';

   private final SocketHandler mSocketHandler;
   private final PacketFactory mPacketFactory;
   private final ConnectionManager mConnectionManager;
   private final SendReceiverFactory.PacketListener mPacketListener;

   /**
    * Initial 1024-byte line buffer. resetDataBuffer returns to this array and drops any larger one
    * made by appendToBuffer.
    */
   private final byte[] DEFAULT_BUFFER = new byte[1024];
   private byte[] dataBuffer = DEFAULT_BUFFER;
   private int dataBufferSize;
   /**
    * Terminators are matched byte by byte: CR LF CR LF ends the headers, and CR LF ends a line.
    */
   private final byte[] endHeaders = new byte[] { 13, 10, 13, 10 };
   private final byte[] endLine = new byte[] { 13, 10 };

   /**
    * Number of terminator bytes matched so far, kept between calls so that a terminator can be
    * recognised one byte at a time.
    */
   private int endHeadersIndex = 0;
   private int endLineIndex = 0;

   SimplexReceiver(SocketHandler socketHandler, PacketFactory packetFactory, ConnectionManager connectionManager, SendReceiverFactory.PacketListener packetListener)
   {
      mSocketHandler = socketHandler;
      mPacketFactory = packetFactory;
      mConnectionManager = connectionManager;
      mPacketListener = packetListener;
   }

   private void appendToBuffer(byte b)
   {
      // A full buffer doubles in size, so the 1025th byte moves the data into a 2048-byte array.
      if (dataBuffer.length == dataBufferSize)
      {
         byte[] temp = dataBuffer;
         dataBuffer = new byte[dataBuffer.length * 2];
         System.arraycopy(temp, 0, dataBuffer, 0, temp.length);
      }
      dataBuffer[dataBufferSize++] = b;
   }

   public String decodeBytes(byte[] dataBuffer, int start, int length, String encoding)
   {
      try
      {
         // Decodes bytes 0 to length - 1. An unsupported charset or any other exception falls back
         // to the default charset below.
         return new String(dataBuffer, 0, length, encoding);
      }
      catch (Exception e)
      {
      }

      // return string using default encoding; this is almost certainly not the
      // correct encoding - but at least some information is preserved
      return new String(dataBuffer, 0, length);

   }

   private boolean isEndOfHeaders(byte b)
   {
      boolean endOfHeadersDetected = false;

      // Advances on a match and restarts at 0 on any mismatch. On a full match, the terminator
      // bytes are removed from the buffer count.
      endHeadersIndex = endHeaders[endHeadersIndex] == b ? endHeadersIndex + 1 : 0;
      if (endHeadersIndex == endHeaders.length)
      {
         endHeadersIndex = 0;
         dataBufferSize -= endHeaders.length;
         endOfHeadersDetected = true;
      }

      return endOfHeadersDetected;
   }

   private boolean isEndOfLineByte(byte b)
   {
      boolean endOfLineDetected = false;

      // Matches CR LF the same way as isEndOfHeaders. Removing the two bytes leaves only the
      // line's own bytes to decode.
      endLineIndex = endLine[endLineIndex] == b ? endLineIndex + 1 : 0;
      if (endLineIndex == endLine.length)
      {
         endLineIndex = 0;
         dataBufferSize -= endLine.length;
         endOfLineDetected = true;
      }

      return endOfLineDetected;
   }

   private void resetDataBuffer()
   {
      dataBufferSize = 0;
      dataBuffer = DEFAULT_BUFFER;
   }

   @Override
   public void start()
   {
      startReceivingThread();
   }

   @Override
   public void stop()
   {
      stopReceivingThread();
   }

   @Override
   public void onPacketReceived(Packet p)
   {
      // With a null listener, completed packets are read and dropped.
      if (mPacketListener != null)
         mPacketListener.onPacketReceived(p);
   }

   //
   // Receiving thread
   //
   private PThread mThread;

   /**
    * Does nothing while a previous receiving thread is alive; otherwise it clears the stale
    * reference and starts a new thread.
    */
   protected void startReceivingThread()
   {
      PThread tmpThread = mThread;
      if (tmpThread != null)
      {
         synchronized (tmpThread)
         {
            if (tmpThread.isAlive())
            {
               return;
            }
            else
            {
               mThread = null;
            }
         }
      }

      tmpThread = new PThread(TAG)
      {
         @Override
         public void notifyAndJoin()
         {
            Log.d(TAG, "Receiving thread notify + join.");
            // When called from the receiving thread itself, it only sets the stop mark. Otherwise
            // it notifies waiters, shuts down socket input so a blocked read() can return, and
            // joins, restoring the interrupt flag if interrupted.
            if (!isBeingStopped() && isAlive())
            {
               Thread currentThread = Thread.currentThread();
               markToStop();

               if (currentThread == this)
               {
                  return;
               }
               else
               {
                  synchronized (this)
                  {
                     notifyAll();
                  }

                  String threadName = getName();

                  try
                  {
                     Log.d(TAG, "notifyAndJoin thread:" + threadName);
                     mSocketHandler.shutdownInput();
                     join();
                  }
                  catch (InterruptedException e)
                  {
                     Log.e(TAG, "notifyAndJoin - join interrupted for thread:" + threadName, e);
                     currentThread.interrupt();
                  }
               }
            }
         }

         @Override
         public void run()
         {
            Log.d(TAG, "Receiving thread started.");
            InputStream inputStream = mSocketHandler.getInputStream();
            if (inputStream == null)
            {
               Log.e(TAG, "Failed to get input stream.");
            }
            else
            {
               int bytesRead = -1;
               byte b;
               Packet currentPacket = null;
               String line;
               boolean endOfHeadersReached = false;
               int bodyBytesToRead = 0;
               int colonIndex;

               boolean connectionError = false;
               String connectionErrorStr = null;
               try
               {
                  // Reads one byte at a time. Every byte is appended first, then fed to either the
                  // header logic or the body logic.
                  while (!isBeingStopped() && (bytesRead = inputStream.read()) != -1)
                  {
                     b = (byte) bytesRead;
                     appendToBuffer(b);

                     if (!endOfHeadersReached)
                     {
                        if (isEndOfLineByte(b))
                        {
                           // An empty line, such as the second CR LF of the header terminator,
                           // leaves a count of 0 and is skipped.
                           if (dataBufferSize > 0)
                           {
                              line = decodeBytes(dataBuffer, 0, dataBufferSize, "UTF-8");
                              if (currentPacket == null)
                              {
                                 currentPacket = mPacketFactory.getNewPacketInstance(false);
                                 currentPacket.setCommand(line.intern());
                              }
                              else
                              {
                                 colonIndex = line.indexOf(CHAR_COLON);
                                 // Unlike a command line, a header needs a colon after at least
                                 // one character, so a line that starts with a colon is discarded.
                                 if (colonIndex > 0)
                                    currentPacket.setHeader(line.substring(0, colonIndex), line.substring(colonIndex + 1).trim());
                                 else
                                   Log.w(TAG, new StringBuilder("Discarded line - colon index missing. '").append(line).append("'.").toString());
                              }
                              resetDataBuffer();
                           }
                        }

                        // Checked on every header byte, separately from the line matcher. The
                        // reset discards the buffer count that this check subtracts from.
                        if (isEndOfHeaders(b))
                        {
                           resetDataBuffer();
                           endOfHeadersReached = true;
                           // A content length of 0 makes the packet complete at once, with no body
                           // set.
                           bodyBytesToRead = currentPacket.getContentLength();
                        }
                     }
                     else
                     {
                        // Each body byte is already in dataBuffer from appendToBuffer. When the
                        // count reaches zero, the collected bytes are copied out before the buffer
                        // is reset.
                        bodyBytesToRead--;
                        if (bodyBytesToRead == 0)
                        {
                           byte[] body = new byte[dataBufferSize];
                           System.arraycopy(dataBuffer, 0, body, 0, dataBufferSize);
                           currentPacket.setBody(body);
                           resetDataBuffer();
                        }
                     }

                     // Delivers the packet and returns to header parsing; the next non-empty line
                     // starts a new packet.
                     if (endOfHeadersReached && bodyBytesToRead == 0)
                     {
                        if (Debug.printDataPackets)
                        {
                           Log.d(TAG, currentPacket.toString());
                        }
                        onPacketReceived(currentPacket);
                        currentPacket = null;
                        endOfHeadersReached = false;
                     }
                  }

                  // End of stream while the thread is not stopping counts as a lost connection,
                  // and so does any exception or error thrown from the loop.
                  if (!isBeingStopped() && bytesRead == -1)
                  {
                     connectionError = true;
                     connectionErrorStr = "receiving thread - read == -1";
                  }
               }
               catch (IOException e)
               {
                  Log.e(TAG, "receiving thread IO error", e);
                  connectionError = true;
                  connectionErrorStr = e.toString();
               }
               catch (Throwable error)
               {
                  Log.e(TAG, "receiving thread generic error", error);
                  connectionError = true;
                  connectionErrorStr = error.toString();
               }

               if (connectionError)
               {
                  Log.d(TAG, "Receiving thread - connection lost");
                  mConnectionManager.onConnectionLost(connectionErrorStr);
               }

               Log.d(TAG, new StringBuilder("Receiving thread finished. isStopped:").append(isBeingStopped()).append(", bytesRead:").append(bytesRead).toString());
            }
         }
      };
      tmpThread.start();
      mThread = tmpThread;
   }

   /**
    * Clears mThread under the thread's monitor, then stops and joins the thread if it is alive.
    */
   public void stopReceivingThread()
   {
      PThread tmpThread = mThread;
      if (tmpThread != null)
      {
         synchronized (tmpThread)
         {
            mThread = null;
         }

         if (tmpThread.isAlive())
         {
            tmpThread.notifyAndJoin();
         }
      }
   }

}
