/*
 * Turns packets into bytes with Packet.writeTo and runs those bytes through a receiver made by
 * DuplexSendReceiverFactory, using dynamic proxies in place of the socket and the connection
 * manager. read blocks until the receiver calls onConnectionLost, which it expects at the end of
 * the byte stream. It then returns every packet the listener collected, in arrival order. stub
 * builds those proxies, and other tests also use it to fake interfaces.
 */
package com.norverex.core.integration.connector;

import com.norverex.core.integration.jswitch.interfaces.ConnectionManager;
import com.norverex.core.integration.jswitch.interfaces.Receiver;
import com.norverex.core.integration.jswitch.interfaces.SendReceiverFactory;
import com.norverex.core.integration.jswitch.interfaces.SocketHandler;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketDataFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: packets written with Packet.writeTo and read back by the real DuplexReceiver from a
 * socket that delivers the bytes a few hundred at a time.
 */
public final class PacketWire {

    private PacketWire() {
    }

    /**
     * Packets are written back to back into one buffer, in argument order, as they would follow
     * each other on a socket.
     */
    public static byte[] write(Packet... packets) throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (Packet p : packets) {
            p.writeTo(wire);
        }
        return wire.toByteArray();
    }

    public static List<Packet> read(byte[] wire, final int bytesPerRead) throws InterruptedException {
        // Capping each read at bytesPerRead makes the receiver handle partial headers and bodies.
        // For example, at 333 bytes a 70000-byte body needs about 211 reads.
        final InputStream in = new ByteArrayInputStream(wire) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, bytesPerRead));
            }
        };
        final CountDownLatch endOfStream = new CountDownLatch(1);
        SocketHandler socket = stub(SocketHandler.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                // The socket proxy answers only getInputStream; every other call returns null.
                return m.getName().equals("getInputStream") ? in : null;
            }
        });
        ConnectionManager manager = stub(ConnectionManager.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                // onConnectionLost is taken as the end-of-stream signal and releases the wait in
                // read.
                if (m.getName().equals("onConnectionLost")) {
                    endOfStream.countDown();
                }
                // Methods returning a primitive boolean get false, because a proxy returning null
                // for a primitive return type throws. All other calls return null.
                return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
        // A synchronized Vector is used because the receiver adds packets after start while read
        // is waiting.
        final List<Packet> received = new Vector<Packet>();
        Receiver receiver = new DuplexSendReceiverFactory().createReceiver(socket, new PacketDataFactory(), manager,
                new SendReceiverFactory.PacketListener() {
                    public void onPacketReceived(Packet packet) {
                        received.add(packet);
                    }
                });
        receiver.start();
        // If ten seconds pass without onConnectionLost, read fails with an AssertionError instead
        // of returning a partial list.
        if (!endOfStream.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("receiver did not reach the end of the stream");
        }
        return received;
    }

    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, InvocationHandler handler) {
        // The proxy implements only the given interface, so the unchecked cast back to T holds.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
