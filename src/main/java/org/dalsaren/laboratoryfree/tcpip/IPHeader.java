/*
 * A mutable view over an IPv4 header inside a shared byte array. The constructor keeps the array
 * and offset, and every getter and setter reads or writes those bytes in place, so several views
 * over the same array see each other's changes. Default fills only the constant fields; callers
 * still set the total length, protocol, addresses and checksum.
 */
package org.dalsaren.laboratoryfree.tcpip;

/**
 * IPv4首部的视图, 直接读写 m_Data 中从 m_Offset 开始的字节
 *
 * <pre>
 * 0      版本(4位) 首部长度(4位, 单位4字节)
 * 1      服务类型
 * 2-3    总长度
 * 4-5    标识
 * 6-7    标志和片偏移
 * 8      生存时间
 * 9      协议 (6 TCP, 17 UDP)
 * 10-11  首部校验和
 * 12-15  源地址
 * 16-19  目的地址
 * </pre>
 */
public class IPHeader {

    public static final byte UDP = 17;

    public byte[] m_Data;
    public int m_Offset;

    public IPHeader(byte[] data, int offset) {
        this.m_Data = data;
        this.m_Offset = offset;
    }

    /**
     * 写入一个不带选项的IPv4首部的固定字段
     */
    public void Default() {
        // This also writes version 4, so the first byte becomes 0x45 for a 20-byte header.
        setHeaderLength(20);
        m_Data[m_Offset + 1] = 0;
        CommonMethods.writeShort(m_Data, m_Offset + 4, (short) 0);
        // 0x4000 sets only the don't-fragment bit, with a fragment offset of 0.
        CommonMethods.writeShort(m_Data, m_Offset + 6, (short) 0x4000); // 不分片
        setTTL((byte) 64);
    }

    public int getHeaderLength() {
        return (m_Data[m_Offset] & 0x0F) * 4;
    }

    public void setHeaderLength(int value) {
        // Overwrites the whole first byte. value is in bytes and is divided by 4, so 20 gives 5
        // and 22 also gives 5.
        m_Data[m_Offset] = (byte) ((4 << 4) | (value / 4));
    }

    public int getTotalLength() {
        return CommonMethods.readShort(m_Data, m_Offset + 2) & 0xFFFF;
    }

    public void setTotalLength(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + 2, (short) value);
    }

    /**
     * 负载长度 = 总长度 - 首部长度
     */
    public int getDataLength() {
        // Example: a total length of 60 with a 20-byte header gives 40.
        return getTotalLength() - getHeaderLength();
    }

    public void setTTL(byte value) {
        m_Data[m_Offset + 8] = value;
    }

    public byte getProtocol() {
        return m_Data[m_Offset + 9];
    }

    public void setProtocol(byte value) {
        m_Data[m_Offset + 9] = value;
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + 10, value);
    }

    public int getSourceIP() {
        return CommonMethods.readInt(m_Data, m_Offset + 12);
    }

    public void setSourceIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + 12, value);
    }

    public int getDestinationIP() {
        return CommonMethods.readInt(m_Data, m_Offset + 16);
    }

    public void setDestinationIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + 16, value);
    }

    @Override
    public String toString() {
        return String.format("%s->%s Pro=%s, HLen=%d", CommonMethods.ipIntToString(getSourceIP()),
                CommonMethods.ipIntToString(getDestinationIP()), getProtocol(), getHeaderLength());
    }
}
