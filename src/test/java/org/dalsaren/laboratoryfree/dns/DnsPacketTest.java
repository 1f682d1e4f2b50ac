/*
 * Builds DNS messages by hand and checks DnsPacket.FromBytes against them. Question names,
 * including a compressed one, are read relative to the message start, even when the message sits
 * inside a larger buffer. Messages too short for their header or names give null.
 */
package org.dalsaren.laboratoryfree.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;

public class DnsPacketTest {

    /** A query at byte 28 of a larger buffer, as the service slices it out of an IP packet. */
    private static ByteBuffer sliced(byte[] dns) {
        // 28 leading bytes stand for the IP and UDP headers; slice() makes the message's first
        // byte index 0, so a pointer to offset 12 means offset 12 of the message.
        byte[] packet = new byte[28 + dns.length];
        System.arraycopy(dns, 0, packet, 28, dns.length);
        return ByteBuffer.wrap(packet, 28, dns.length).slice();
    }

    @Test
    public void questionsAreReadWithCompressionPointersRelativeToTheMessage() {
        // Header: ID 7, flags 0x0100, two questions, no answers, and four zero bytes for the two
        // remaining counts.
        ByteBuffer b = ByteBuffer.allocate(64).putShort((short) 7).putShort((short) 0x0100).putShort((short) 2).putShort((short) 0).putInt(0);
        Question first = new Question();
        first.Domain = "example.com";
        first.Type = 1;
        first.Class = 1;
        first.ToBytes(b);
        // "www" followed by a pointer to offset 12, where the first name starts.
        b.put((byte) 3).put("www".getBytes()).putShort((short) 0xC00C).putShort((short) 28).putShort((short) 1);
        byte[] dns = new byte[b.position()];
        System.arraycopy(b.array(), 0, dns, 0, dns.length);

        DnsPacket packet = DnsPacket.FromBytes(sliced(dns));
        assertEquals(7, packet.Header.ID);
        assertEquals(dns.length, packet.Size);
        assertEquals("example.com", packet.Questions[0].Domain);
        assertEquals(17, packet.Questions[0].Length()); // 13 for the name, 4 for type and class
        assertEquals("www.example.com", packet.Questions[1].Domain);
        assertEquals(28, packet.Questions[1].Type);
        assertEquals(1, packet.Questions[1].Class);
    }

    @Test
    public void shortOrTruncatedMessagesAreRejected() {
        // Eleven bytes cannot hold the 12-byte header.
        assertNull(DnsPacket.FromBytes(ByteBuffer.wrap(new byte[11])));
        byte[] dns = new byte[20];
        dns[5] = 1; // one question
        dns[12] = 30; // a label longer than the message
        assertNull(DnsPacket.FromBytes(sliced(dns)));
        dns[12] = (byte) 0xC0; // a pointer to itself
        dns[13] = 12;
        assertNull(DnsPacket.FromBytes(sliced(dns)));
    }
}
