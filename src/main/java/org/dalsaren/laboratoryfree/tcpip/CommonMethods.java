/*
 * Static big-endian helpers used by the header views: IPv4 string conversion, reading and writing
 * shorts and ints in a byte array, and Internet checksums. checksum adds 16-bit words into a long
 * accumulator, and foldChecksum then folds and complements that sum. The Compute methods zero the
 * checksum field first, because it lies inside the bytes being summed, then sum and store the
 * result.
 */
package org.dalsaren.laboratoryfree.tcpip;

public class CommonMethods {

    /**
     * 将int形式的ip转换为点分十进制字符串, 例如 0x0A080002 -> "10.8.0.2"
     */
    public static String ipIntToString(int ip) {
        return String.format("%d.%d.%d.%d", (ip >> 24) & 0xFF, (ip >> 16) & 0xFF,
                (ip >> 8) & 0xFF, ip & 0xFF);
    }

    /**
     * 将点分十进制字符串转换为int形式的ip, 高位字节在前
     */
    public static int ipStringToInt(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("not an ipv4 address: " + ip);
        }
        int value = 0;
        for (String part : parts) {
            int b = Integer.parseInt(part);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException("not an ipv4 address: " + ip);
            }
            value = (value << 8) | b;
        }
        return value;
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * The result is signed, so callers mask it with 0xFFFF for values above 32767.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * 按16位累加(反码求和), sum为之前的累加值; 奇数长度时最后一个字节补0
     */
    public static long checksum(long sum, byte[] data, int offset, int length) {
        int end = offset + length;
        // The condition i + 1 < end keeps the loop inside the range; an odd trailing byte is added
        // after the loop as the high half of a word.
        for (int i = offset; i + 1 < end; i += 2) {
            sum += ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
        }
        if ((length & 1) != 0) {
            sum += (data[end - 1] & 0xFF) << 8;
        }
        return sum;
    }

    /**
     * 把累加值折叠为16位并取反
     */
    public static short foldChecksum(long sum) {
        // Example: 0x12345 folds to 0x2345 + 0x1 = 0x2346, and its complement is 0xDCB9.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (short) ~sum;
    }

    /**
     * 重新计算ip头的校验和
     */
    public static void ComputeIPChecksum(IPHeader ipHeader) {
        ipHeader.setCrc((short) 0);
        long sum = checksum(0, ipHeader.m_Data, ipHeader.m_Offset, ipHeader.getHeaderLength());
        ipHeader.setCrc(foldChecksum(sum));
    }

    /**
     * 重新计算ip头的校验和, 返回从offset开始的传输层数据(校验和字段已置0)连同伪首部
     * (源ip, 目的ip, 协议号, 传输层长度)的校验和
     */
    private static short transportChecksum(IPHeader ipHeader, byte[] data, int offset) {
        ComputeIPChecksum(ipHeader);
        // Both the pseudo-header length and the number of bytes summed come from the IP total
        // length, so that length must be set before this is called.
        int length = ipHeader.getDataLength();
        // Bytes 12 to 19 of the IP header are the source and destination addresses that go into
        // the pseudo-header.
        long sum = checksum(0, ipHeader.m_Data, ipHeader.m_Offset + 12, 8) + ipHeader.getProtocol() + length;
        return foldChecksum(checksum(sum, data, offset, length));
    }

    /**
     * 重新计算ip头和tcp的校验和(地址或端口改写之后调用)
     */
    public static void ComputeTCPChecksum(IPHeader ipHeader, TCPHeader tcpHeader) {
        tcpHeader.setCrc((short) 0);
        tcpHeader.setCrc(transportChecksum(ipHeader, tcpHeader.m_Data, tcpHeader.m_Offset));
    }

    /**
     * 重新计算ip头和udp的校验和; 结果为0时按规定写为0xFFFF
     */
    public static void ComputeUDPChecksum(IPHeader ipHeader, UDPHeader udpHeader) {
        udpHeader.setCrc((short) 0);
        short crc = transportChecksum(ipHeader, udpHeader.m_Data, udpHeader.m_Offset);
        udpHeader.setCrc(crc == 0 ? (short) 0xFFFF : crc);
    }
}
