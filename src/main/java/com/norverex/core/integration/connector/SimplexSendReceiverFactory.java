/*
 * Supplies the byte-at-a-time SimplexReceiver as the Receiver and a DefaultSender as the Sender.
 * Each call builds a new instance from the arguments it is given.
 */
package com.norverex.core.integration.connector;

import com.norverex.core.integration.jswitch.interfaces.ConnectionManager;
import com.norverex.core.integration.jswitch.interfaces.Receiver;
import com.norverex.core.integration.jswitch.interfaces.SendReceiverFactory;
import com.norverex.core.integration.jswitch.interfaces.Sender;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.PacketFactory;

public class SimplexSendReceiverFactory implements SendReceiverFactory
{
   
   @Override
   public Receiver createReceiver(SocketHandler socketHandler, PacketFactory packetFactory, ConnectionManager connectionManager, PacketListener packetListener)
   {
      // Unlike the duplex receiver, SimplexReceiver accepts a null listener, in which case
      // completed packets are dropped.
      return new SimplexReceiver(socketHandler, packetFactory, connectionManager, packetListener);
   }
   
   @Override
   public Sender createSender(SocketHandler socketHandler, ConnectionManager connectionManager)
   {
      return new DefaultSender(socketHandler, connectionManager);
   }
   
}
