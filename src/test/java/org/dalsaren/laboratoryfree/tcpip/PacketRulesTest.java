/*
 * Checks the IPv4 and transport header helpers that the service's packet rewriting uses. It
 * converts addresses between text and int, changes an address or a port in built TCP and UDP
 * packets, recomputes the checksum and compares the fields, and reads the lengths back from the
 * header fields.
 */
package org.dalsaren.laboratoryfree.tcpip;

import static org.dalsaren.laboratoryfree.service.LaboratoryServiceTest.assertPacket;
import static org.dalsaren.laboratoryfree.service.LaboratoryServiceTest.tcp;
import static org.dalsaren.laboratoryfree.service.LaboratoryServiceTest.udp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Header fields and checksums that the service's address and port rewriting rests on. */
public class PacketRulesTest {

    @Test
    public void addressesConvertBothWaysWithHighOctets() {
        assertEquals(0xC0A800C7, CommonMethods.ipStringToInt("192.168.0.199"));
        assertEquals("192.168.0.199", CommonMethods.ipIntToString(0xC0A800C7));
        assertEquals("255.0.128.1", CommonMethods.ipIntToString(CommonMethods.ipStringToInt("255.0.128.1")));
        // Three octets and an octet above 255 are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CommonMethods.ipStringToInt("10.0.1"));
        assertThrows(IllegalArgumentException.class, () -> CommonMethods.ipStringToInt("10.0.1.256"));
    }

    @Test
    public void rewrittenPacketsGetValidChecksumsAndFieldsFollowTheHeaderLengths() {
        // An odd payload length pads the last byte; ports above 32767 survive the short fields.
        byte[] p = tcp(0x0A080002, 50001, 0x7F000001, 8080, 24, "abc".getBytes());
        IPHeader ip = new IPHeader(p, 0);
        TCPHeader tcp = new TCPHeader(p, 20);
        ip.setSourceIP(0x01020304);
        // (short) 65000 is stored as -536, so the port only survives if it is read back unsigned.
        tcp.setDestinationPort((short) 65000);
        CommonMethods.ComputeTCPChecksum(ip, tcp);
        assertPacket(p, 0x01020304, 50001, 0x7F000001, 65000);
        assertEquals(20, tcp.getHeaderLength());
        // 23 is the 20-byte TCP header plus the 3 payload bytes.
        assertEquals(23, ip.getDataLength());

        byte[] u = udp(0x0A080002, 40000, 0xC6336401, 53, new byte[] {1, 2, 3, 4, 5});
        IPHeader uip = new IPHeader(u, 0);
        uip.setDestinationIP(0x0A080001);
        CommonMethods.ComputeUDPChecksum(uip, new UDPHeader(u, 20));
        assertPacket(u, 0x0A080002, 40000, 0x0A080001, 53);

        p[0] = 0x46; // one option word: the transport header moves 4 bytes on
        assertEquals(24, ip.getHeaderLength());
        // The total length stays 43 (20 + 20 + 3); with a 24-byte IP header, 43 - 24 = 19.
        assertEquals(19, ip.getDataLength());
    }
}
