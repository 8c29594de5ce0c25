/*
 * Sends one outbound message through a JSwitchConnection whose connector is a proxy that records
 * every packet passed to send. It then writes the recorded packets to bytes and parses them with
 * PacketWire.read, so each check sees the packets as a receiver would. assertChunks runs this once
 * per message length and compares each chunk's headers and length with its position. Finally it
 * joins the bodies in order and compares them with the content that was sent.
 */
package com.norverex.core.integration.jswitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.integration.connector.PacketWire;
import com.norverex.core.integration.jswitch.interfaces.NorverexConnector;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketDataFactory;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.message.MessageData;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * JSwitchConnection.sendMessage splits a message into 512-byte MESG chunks: the first carries
 * TOTAL-LENGTH, the others CORRELATION-ID = the first chunk's MESG-ID, the last LAST.
 */
public class MessageChunkingTest {

    @Test
    public void messageIsSplitInto512ByteChunks() throws Exception {
        // 1300 bytes gives chunks of 512, 512 and 276. 1024 divides evenly into two chunks, the
        // case where the last chunk still holds a full 512 bytes.
        assertChunks(1300, 3);
        assertChunks(1024, 2);
    }

    private static void assertChunks(int length, int expectedChunks) throws Exception {
        final List<Packet> sent = new Vector<Packet>();
        // A new connection per call keeps the packets and message ids of one case from mixing into
        // the other.
        JSwitchConnection jswitch = new JSwitchConnection("1.0");
        jswitch.setPacketFactory(new PacketDataFactory());
        jswitch.setAppType("android");
        jswitch.setConnector(PacketWire.stub(NorverexConnector.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("send")) {
                    sent.add((Packet) args[0]);
                }
                // Int-returning connector methods get 0, because a null there would fail in the
                // proxy; every other call returns null.
                return m.getReturnType() == int.class ? Integer.valueOf(0) : null;
            }
        }));
        // Signing in leaves the disconnected state, which is all sendMessage needs.
        jswitch.sendSignInRequest("me@example.org", "pw", OnlineConstants.STATUS_ONLINE, null, false, false, null);
        // Drops the sign-in packets so that only message chunks are checked.
        sent.clear();

        byte[] content = new byte[length];
        for (int i = 0; i < length; i++) {
            // i % 251 does not line up with 512-byte boundaries, so chunks swapped or shifted
            // would not join back into the same bytes.
            content[i] = (byte) (i % 251);
        }
        ContactData to = new ContactData(4242);
        jswitch.sendMessage(MessageData.createOutboundMsg(to, content, true, "image/jpeg", new ContactData(1)));

        // Writing the packets and reading them back makes the checks apply to the parsed wire form
        // rather than to the objects that were sent.
        List<Packet> chunks = PacketWire.read(PacketWire.write(sent.toArray(new Packet[0])), 4096);
        assertEquals(expectedChunks, chunks.size());
        long firstId = chunks.get(0).getHeaderLong("MESG-ID");
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < chunks.size(); i++) {
            Packet chunk = chunks.get(i);
            boolean last = (i == chunks.size() - 1);
            assertEquals("MESG", chunk.getCommand());
            assertEquals(4242, chunk.getHeaderLong("TARGET-ID"));
            assertEquals("0", chunk.getHeader("MESG-TARGET"));
            assertEquals("image/jpeg", chunk.getHeader("CONTENT-TYPE"));
            // Each chunk but the last holds 512 bytes, and the last holds the rest; for example,
            // with 1300 bytes at i = 2, that is 1300 - 1024 = 276.
            assertEquals(last ? length - 512 * i : 512, chunk.getContentLength());
            assertEquals(last, chunk.hasHeader("LAST"));
            if (i == 0) {
                assertEquals(length, chunk.getHeaderLong("TOTAL-LENGTH"));
                assertFalse(chunk.hasHeader("CORRELATION-ID"));
            } else {
                assertEquals(firstId, chunk.getHeaderLong("CORRELATION-ID"));
                assertNull(chunk.getHeader("TOTAL-LENGTH"));
                // Later chunks get their own larger MESG-ID while pointing back to the first chunk
                // through CORRELATION-ID.
                assertTrue(chunk.getHeaderLong("MESG-ID") > firstId);
            }
            joined.write(chunk.getBody().toByteArray());
        }
        // Joining the bodies in received order must reproduce the content exactly.
        assertArrayEquals(content, joined.toByteArray());
    }
}
