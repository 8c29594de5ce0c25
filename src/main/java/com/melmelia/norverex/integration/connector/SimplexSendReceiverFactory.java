package com.melmelia.norverex.integration.connector;

import com.melmelia.norverex.integration.jswitch.interfaces.ConnectionManager;
import com.melmelia.norverex.integration.jswitch.interfaces.Receiver;
import com.melmelia.norverex.integration.jswitch.interfaces.SendReceiverFactory;
import com.melmelia.norverex.integration.jswitch.interfaces.Sender;
import com.melmelia.norverex.integration.jswitch.interfaces.SocketHandler;
import com.melmelia.norverex.integration.jswitch.packet.PacketFactory;

public class SimplexSendReceiverFactory implements SendReceiverFactory
{
   
   @Override
   public Receiver createReceiver(SocketHandler socketHandler, PacketFactory packetFactory, ConnectionManager connectionManager, PacketListener packetListener)
   {
      return new SimplexReceiver(socketHandler, packetFactory, connectionManager, packetListener);
   }
   
   @Override
   public Sender createSender(SocketHandler socketHandler, ConnectionManager connectionManager)
   {
      return new DefaultSender(socketHandler, connectionManager);
   }
   
}
