/*
 * Builds packets with PacketDataFactory, turns them into bytes with PacketWire.write, and parses
 * them back with PacketWire.read. Reads are capped at 333 bytes, so headers and bodies arrive
 * split across reads. The tests check that a DataMap value over 65535 bytes comes back whole,
 * whether added as two adjacent entries or as one. They also check that a header line without a
 * colon is skipped without losing its packet, and that a body cut short of its CONTENT-LENGTH
 * yields no packet.
 */
package com.norverex.core.integration.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norverex.core.integration.DataMap;
import com.norverex.core.integration.jswitch.packet.Packet;
import com.norverex.core.integration.jswitch.packet.PacketDataFactory;
import com.norverex.core.util.ByteBufferArray;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * A packet carrying a DataMap with a value over 64 KiB goes through PacketData.writeTo and the
 * DuplexReceiver, followed by a packet without body, and comes back whole.
 */
public class PacketFramingTest {

    @Test
    public void dataMapValueOver64KiBSurvivesTheWire() throws Exception {
        byte[] avatar = avatar();
        DataMap profile = new DataMap();
        // Non-ASCII text checks that string values round-trip as multi-byte characters.
        profile.add("nickname", "Zo\u00eb: \u4f60\u597d");
        // A value longer than 65535 bytes travels as adjacent entries with the same key.
        profile.add("avatar", new ByteBufferArray(avatar, 0, 65535));
        // The second part holds bytes 65535 to 69999, which is 4465 bytes, so the two entries
        // together make the 70000-byte avatar.
        profile.add("avatar", new ByteBufferArray(avatar, 65535, avatar.length));
        DataMap ext = new DataMap();
        ext.add("lang", "3");
        // A nested DataMap as a value, read back later with getValueDataMap.
        profile.add("user_data.ext", ext);

        PacketDataFactory factory = new PacketDataFactory();
        Packet subProfile = factory.getNewPacketInstance(true);
        subProfile.setCommand("SUB PROFILE");
        // The test expects getHeaderTimestamp to read this back as 12000345. The reads below use
        // other letter cases for header names, so names must match without regard to case.
        subProfile.setHeader("LAST-ONLINE", "12.000345");
        subProfile.setHeader("STATUS", "away: back at 12:30");
        subProfile.setBody(profile.toByteData());
        Packet ping = factory.getNewPacketInstance(false);
        ping.setCommand("P");
        ping.setHeader("PS", 7L);

        // At 333 bytes per read, the 70000-byte avatar alone takes about 211 reads.
        List<Packet> received = PacketWire.read(PacketWire.write(subProfile, ping), 333);

        assertEquals(2, received.size());
        Packet first = received.get(0);
        assertEquals("SUB PROFILE", first.getCommand());
        assertEquals(12000345L, first.getHeaderTimestamp("last-online"));
        assertEquals("away: back at 12:30", first.getHeader("Status"));
        DataMap map = new DataMap(first.getBody());
        // There are three entries, not four: the two "avatar" parts come back as one value at
        // index 1, holding all 70000 bytes.
        assertEquals(3, map.size());
        // The key is looked up as "NICKNAME", so the test expects DataMap keys to match without
        // regard to case as well.
        assertEquals("Zo\u00eb: \u4f60\u597d", map.getValueString("NICKNAME"));
        assertArrayEquals(avatar, map.getValueAt(1).toByteArray());
        assertEquals(3, map.getValueDataMap("user_data.ext").getValueInt("lang", -1));

        Packet second = received.get(1);
        assertEquals("P", second.getCommand());
        assertEquals(7, second.getHeaderInt("PS"));
        // The ping was given no body, and it comes back with getBody returning null.
        assertNull(second.getBody());
    }

    @Test
    public void aValueOver64KiBAddedOnceIsSplitOnTheWire() throws Exception {
        byte[] avatar = avatar();
        DataMap profile = new DataMap();
        profile.add("avatar", new ByteBufferArray(avatar));
        profile.add("lang", "3");
        // toByteData has to split the single 70000-byte value itself. Reading it back gives two
        // entries, which shows that the parts are joined again.
        byte[] data = profile.toByteData();

        DataMap map = new DataMap(new ByteBufferArray(data));
        assertEquals(2, map.size());
        assertArrayEquals(avatar, map.getValueAt(0).toByteArray());
        assertEquals(3, map.getValueInt("lang", -1));
    }

    @Test
    public void aHeaderWithoutColonIsSkippedAndACutBodyIsDropped() throws Exception {
        Packet ping = new PacketDataFactory().getNewPacketInstance(false);
        ping.setCommand("P");
        ping.setHeader("PS", 8L);
        byte[] good = PacketWire.write(ping);
        // "STATUS away" has no colon: the receiver must skip that line yet keep the command and
        // the PS header after it.
        byte[] bad = "SUB PROFILE\r\nSTATUS away\r\nPS: 7\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] wire = new byte[bad.length + good.length];
        System.arraycopy(bad, 0, wire, 0, bad.length);
        System.arraycopy(good, 0, wire, bad.length, good.length);

        List<Packet> received = PacketWire.read(wire, 333);
        assertEquals(2, received.size());
        assertEquals("SUB PROFILE", received.get(0).getCommand());
        assertEquals(7, received.get(0).getHeaderInt("PS"));
        assertEquals(8, received.get(1).getHeaderInt("PS"));

        byte[] cut = ("ICON\r\nCONTENT-LENGTH: 100\r\n\r\n" + "x".repeat(40)).getBytes(StandardCharsets.US_ASCII);
        // The header claims 100 bytes of body, but only 40 follow before the stream ends, so no
        // packet is delivered.
        assertTrue(PacketWire.read(cut, 333).isEmpty());
    }

    private static byte[] avatar() {
        byte[] avatar = new byte[70000];
        for (int i = 0; i < avatar.length; i++) {
            // Adding i >> 8 shifts the pattern in each 256-byte block, so it does not repeat every
            // 256 bytes and a misplaced part would change the compared bytes.
            avatar[i] = (byte) (i * 31 + (i >> 8));
        }
        return avatar;
    }
}
