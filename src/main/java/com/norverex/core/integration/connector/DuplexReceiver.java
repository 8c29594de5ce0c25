/*
 * Runs a background thread that reads socket input in 1024-byte blocks, cuts it into
 * CR/LF-terminated lines and builds packets from them. A packet's first non-empty line becomes its
 * command, later lines become colon-separated headers, and an empty line closes the headers. A
 * positive content length makes that many following bytes the body, taken from the current block
 * and from further reads. Each finished packet goes to the listener and a new one comes from the
 * factory. The block, its fill count and the scan offset are fields shared by the line scanner and
 * the body reader, so scanning resumes where a body ended.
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
import com.norverex.core.util.DirectAccessByteArrayOutputStream;
import com.norverex.core.util.PThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DuplexReceiver implements Receiver
{
   private static final String TAG = "DuplexReceiver";
   
   /**
    * Command given to a packet when neither the UTF-8 decode nor the default-charset decode of its
    * first line succeeds.
    */
   protected static final String UTF8_ERROR = "UTF8ERROR";

   protected static final char CHAR_CARRIAGE_RETURN = '\r';
   protected static final char CHAR_NEWLINE = '\n';
   protected static final char CHAR_COLON = ':';

   private final SocketHandler mSocketHandler;
   private final PacketFactory mPacketFactory;
   private final ConnectionManager mConnectionManager;
   private final SendReceiverFactory.PacketListener mPacketListener;

   DuplexReceiver(SocketHandler socketHandler, PacketFactory packetFactory, ConnectionManager connectionManager,
         SendReceiverFactory.PacketListener packetListener)
   {
      mSocketHandler = socketHandler;
      mPacketFactory = packetFactory;
      mConnectionManager = connectionManager;
      mPacketListener = packetListener;
   }

   // Decode the stream contents using the default encoding
   private static String parseStream(DirectAccessByteArrayOutputStream byteStream)
   {
      return new String(byteStream.toByteArray(), 0, byteStream.getCount());
   }

   /**
    * Any exception, such as an unsupported charset name, falls back to the platform default
    * charset.
    */
   private static String parseStream(DirectAccessByteArrayOutputStream byteStream, String encoding)
   {
      try
      {
         return new String(byteStream.toByteArray(), 0, byteStream.getCount(), encoding);
      }
      catch (Exception e)
      {
         return new String(byteStream.toByteArray(), 0, byteStream.getCount());
      }
   }

   private static void setPacketCommand(DirectAccessByteArrayOutputStream byteStream, Packet currentPacket)
   {
      String command = UTF8_ERROR;
      try
      {
         command = parseStream(byteStream, "UTF-8");
      }
      catch (Exception e)
      {
         Log.e(TAG, "setPacketCommand", e);
         try
         {
            // Requests a garbage collection, then retries the decode with the default charset.
            System.gc();
            command = parseStream(byteStream);
         }
         catch (Exception e1)
         {
            // keep UTF8_ERROR as the command
         }
      }
      finally
      {
         // Runs on every path, so the packet always gets a command, or UTF8_ERROR if both decodes
         // failed. parseNext relies on this non-null command to send the later lines to
         // setPacketHeader.
         currentPacket.setCommand(command.intern());
      }
   }

   // Take the current byte stream as a header and add it to the current packet
   private static void setPacketHeader(DirectAccessByteArrayOutputStream byteStream, Packet currentPacket)
   {
      // Splits at the first colon, so 'Type: text' gives key 'Type' and the trimmed value 'text'.
      // The key is not trimmed, a leading colon gives an empty key, and a line without a colon is
      // dropped.
      String header = parseStream(byteStream, "UTF-8");
      int colonIndex = header.indexOf(CHAR_COLON);
      if (colonIndex < 0)
      {
         Log.w(TAG, "setPacketHeader - ignoring header without colon");
         return;
      }
      String key = header.substring(0, colonIndex);
      String val = header.substring(colonIndex + 1).trim();
      currentPacket.setHeader(key, val);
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
      mPacketListener.onPacketReceived(p);
   }

   //
   // Receiving thread
   //
   private PThread mThread;

   /**
    * Shared with setPacketBody, which may overwrite innerBuffer and this count with newer reads
    * while it collects a body.
    */
   private int bytesRead = 0;
   private final byte[] innerBuffer = new byte[1024];
   /**
    * Next unscanned index in innerBuffer; after a body is read it points just past the body.
    */
   private int offset = 0;

   protected void startReceivingThread()
   {
      // If a receiving thread is still alive, starting again does nothing.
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
            // Repeated stop calls, or a call made after the thread has finished, do nothing.
            if (!isBeingStopped() && isAlive())
            {
               Thread currentThread = Thread.currentThread();
               markToStop();

               // When called from the receiving thread itself, only the stop mark is set, since a
               // thread cannot join itself.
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
                     // Shuts down socket input before joining, so that a read() blocked on the
                     // socket can return and the loop can observe the stop flag.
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

         /**
          * Take the output buffer, parse according to current packet's length
          * and state, then return true if a whole packet has been read, or
          * false if not. Also resets the output buffer
          */
         private boolean parseNext(DirectAccessByteArrayOutputStream byteStream, Packet currentPacket) throws IOException
         {
            boolean packetRead = false;

            if (byteStream.getCount() == 0)
            {
               // End of packet
               int contentLength = currentPacket.getContentLength();
               if (contentLength > 0)
               {
                  // Get request body using content length
                  setPacketBody(contentLength, currentPacket);
               }
               byteStream.reset();
               // Returns true when no body is expected or a body is now present. When a stop
               // interrupts the body read, setPacketBody stores nothing.
               packetRead = contentLength <= 0 || currentPacket.getBody() != null;
            }
            else
            {
               // Not the end of packet; either a command or key-value pair
               if (currentPacket.getCommand() == null)
               {
                  setPacketCommand(byteStream, currentPacket);
               }
               else
               {
                  setPacketHeader(byteStream, currentPacket);
               }
               byteStream.reset();
            }

            return packetRead;
         }

         // Return the position of the next CR/NL, or -1 if it's not found
         private int searchForCRNL(byte[] aInnerBuffer, int aOffset, int aBytesRead)
         {
            int offsetPosition = -1;

            // Stops one short of aBytesRead so that position + 1 stays in range. A CR in the final
            // byte is left to the caller's wasLastCharCR handling.
            for (int position = aOffset; position < aBytesRead - 1; position++)
            {
               if ((aInnerBuffer[position] == CHAR_CARRIAGE_RETURN) && (aInnerBuffer[position + 1] == CHAR_NEWLINE))
               {
                  offsetPosition = position;
                  break;
               }
            }

            return offsetPosition;
         }

         // Get exactly the body's contents, which may be on multiple read
         // buffers
         private void setPacketBody(int contentLength, Packet currentPacket) throws IOException
         {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(contentLength, innerBuffer.length));
            int bytesLeftInBuffer = bytesRead - offset;

            // There are three cases, set by how many unscanned bytes remain in innerBuffer
            // compared with the body: more, fewer, or exactly the same number.
            if (bytesLeftInBuffer > contentLength)
            {
               // Extra content in innerBuffer -- next packet's begun, take the
               // old one
               out.write(innerBuffer, offset, contentLength);
               offset += contentLength;
            }
            else if (bytesLeftInBuffer != contentLength)
            {
               // Still need more data to fill packet
               int readTotal = bytesLeftInBuffer;
               out.write(innerBuffer, offset, bytesLeftInBuffer);
               InputStream inputStream = mSocketHandler.getInputStream();
               // Each pass reads a fresh block into the shared fields, and -1 ends the loop. For
               // example, contentLength 3000 with 24 bytes left gives readTotal 24. Two full reads
               // of 1024 bring it to 2072. The next read of 1024 reaches 3096, so 928 bytes are
               // copied, and offset 928 leaves the remaining 96 for the scanner.
               while ((bytesRead = inputStream.read(innerBuffer)) > 0 && readTotal < contentLength)
               {
                  offset = 0;

                  if ((bytesRead + readTotal) >= contentLength)
                  {
                     // This buffer has enough to fill out this packet
                     out.write(innerBuffer, 0, contentLength - readTotal);
                     offset = contentLength - readTotal;
                     break;
                  }
                  else
                  {
                     // This buffer doesn't fill out the packet, keep going
                     out.write(innerBuffer, 0, bytesRead);
                     readTotal += bytesRead;
                     offset = bytesRead;
                  }

                  if (isBeingStopped())
                  {
                     // Asked to stop while reading stream
                     break;
                  }
               }
               // Arriving here short of contentLength means end of stream or a stop. A stop
               // returns quietly with no body set, while end of stream raises an IOException that
               // run reports as a lost connection.
               if (out.size() < contentLength)
               {
                  if (isBeingStopped())
                  {
                     // Asked to stop before the whole body was read
                     return;
                  }
                  Log.d(TAG, "SetPacketBody - connection lost");
                  throw new IOException("SetPacketBody - connection lost");
               }
            }
            else
            {
               // The innerBuffer has exactly as many bytes as the content, take
               // it
               out.write(innerBuffer, offset, bytesLeftInBuffer);
               offset += bytesLeftInBuffer;
            }

            // Add the body to the request
            currentPacket.setBody(out.toByteArray());
         }

         @Override
         public void run()
         {
            InputStream inputStream = mSocketHandler.getInputStream();
            if (inputStream == null)
            {
               Log.e(TAG, "Failed to get input stream.");
            }
            else
            {
               // Collects the bytes of the current line, possibly across several reads, until
               // parseNext consumes and resets it.
               DirectAccessByteArrayOutputStream buffer = new DirectAccessByteArrayOutputStream();
               Packet newPacket = mPacketFactory.getNewPacketInstance(false);

               boolean connectionError = false;
               String connectionErrorStr = null;
               try
               {
                  int endOfLineIndex; // This is the index of \r
                  int offsetIncrement; // 2 under normal circumstances, 1 if
                                       // joining over buffers
                  boolean wasLastCharCR = false;

                  while (isBeingStopped() == false && (bytesRead = inputStream.read(innerBuffer)) != -1)
                  {
                     offset = 0;
                     while (isBeingStopped() == false)
                     {
                        // The previous read ended in a CR that was held back, so the terminator
                        // may straddle two reads.
                        if (wasLastCharCR == true)
                        {
                           endOfLineIndex = searchForCRNL(innerBuffer, offset, bytesRead);
                           // Offset is 0 here, so a leading NL completes the held CR as a line
                           // end. Nothing more is copied, and the scan resumes after that single
                           // byte.
                           if (innerBuffer[0] == CHAR_NEWLINE)
                           {
                              // If the character at position zero is a newLine
                              // but lastCharacter is a CR, we have finished a
                              // line
                              endOfLineIndex = 0;
                              offsetIncrement = 1;
                           }
                           else
                           {
                              // The char at zero is not a newLine, we must
                              // write the CR,
                              // and look for the next terminator CR/NL
                              buffer.write(CHAR_CARRIAGE_RETURN);
                              // The held CR was line data, so it has just been written back, and
                              // the normal two-byte CR/LF step applies.
                              offsetIncrement = 2;
                           }
                           wasLastCharCR = false;
                        }
                        else
                        {
                           endOfLineIndex = searchForCRNL(innerBuffer, offset, bytesRead);
                           offsetIncrement = 2;
                        }

                        // A CR/LF was found: copy the line's bytes before it, step past the
                        // terminator, and let parseNext handle the finished line.
                        if (endOfLineIndex >= 0)
                        {
                           buffer.write(innerBuffer, offset, endOfLineIndex - offset);
                           offset = endOfLineIndex + offsetIncrement;
                           // parseNext may read a body through setPacketBody, which can change
                           // offset and bytesRead before the inner loop checks them again.
                           if (parseNext(buffer, newPacket))
                           {
                              if (Debug.printDataPackets)
                              {
                                 Log.d(TAG, newPacket.toString());
                              }
                              onPacketReceived(newPacket);
                              newPacket = mPacketFactory.getNewPacketInstance(false);
                           }
                        }
                        else
                        {
                           // No terminator remains in the buffer, so the partial line is kept. A
                           // trailing CR is held back in case the matching NL starts the next
                           // read.
                           if (innerBuffer[bytesRead - 1] == CHAR_CARRIAGE_RETURN)
                           {
                              buffer.write(innerBuffer, offset, bytesRead - offset - 1);
                              wasLastCharCR = true;
                           }
                           else
                           {
                              buffer.write(innerBuffer, offset, bytesRead - offset);
                           }
                        }

                        if (endOfLineIndex < 0 || offset >= bytesRead)
                        {
                           break;
                        }
                     }
                  }

                  // End of stream while the thread is not stopping counts as a lost connection. A
                  // stop that makes read return -1 is not reported.
                  if (isBeingStopped() == false && bytesRead == -1)
                  {
                     connectionError = true;
                     connectionErrorStr = "bytesRead == -1";
                  }
               }
               catch (IOException e)
               {
                  // IO errors, including the one setPacketBody throws when the stream ends in the
                  // middle of a body, count as a lost connection.
                  Log.e(TAG, "receiving thread IO error", e);
                  connectionError = true;
                  connectionErrorStr = "receiving thread IOE:" + e;
               }
               catch (RuntimeException e)
               {
                  Log.e(TAG, "receiving thread error", e);
                  connectionError = true;
                  connectionErrorStr = "receiving thread error:" + e;
               }

               if (connectionError)
               {
                  Log.d(TAG, "Receiving thread - connection lost");
                  mConnectionManager.onConnectionLost(connectionErrorStr);
               }

               Log.w(TAG, "Thread finished - name:" + getName());
            }
         }
      };
      tmpThread.start();
      mThread = tmpThread;
   }

   /**
    * Clears mThread under the thread's monitor, the same lock that startReceivingThread takes. If
    * the thread is alive, it is then stopped and joined, unless this is called from the receiving
    * thread itself.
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
