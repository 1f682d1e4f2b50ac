/*
 * A view over a TCP header in a shared byte array, read and written in place at m_Offset. The flag
 * constants are the bits of byte 13, and toString lists the flags that are set, followed by the
 * ports.
 */
package org.dalsaren.laboratoryfree.tcpip;

/**
 * TCP首部的视图
 *
 * <pre>
 * 0-1    源端口
 * 2-3    目的端口
 * 4-7    序号
 * 8-11   确认号
 * 12     首部长度(高4位, 单位4字节)
 * 13     标志 FIN SYN RST PSH ACK URG
 * 14-15  窗口
 * 16-17  校验和
 * 18-19  紧急指针
 * </pre>
 */
public class TCPHeader {

    public static final int FIN = 1;
    public static final int SYN = 2;
    public static final int RST = 4;
    public static final int PSH = 8;
    public static final int ACK = 16;
    public static final int URG = 32;

    public byte[] m_Data;
    public int m_Offset;

    public TCPHeader(byte[] data, int offset) {
        this.m_Data = data;
        this.m_Offset = offset;
    }

    public int getHeaderLength() {
        // The data offset is the high nibble of byte 12: 0x50 gives 5 words, which is 20 bytes.
        return ((m_Data[m_Offset + 12] & 0xFF) >> 4) * 4;
    }

    public short getSourcePort() {
        return CommonMethods.readShort(m_Data, m_Offset);
    }

    public void setSourcePort(short value) {
        CommonMethods.writeShort(m_Data, m_Offset, value);
    }

    public short getDestinationPort() {
        return CommonMethods.readShort(m_Data, m_Offset + 2);
    }

    public void setDestinationPort(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + 2, value);
    }

    /**
     * Returned as a signed byte; toString widens it to an int, which keeps the six low flag bits
     * intact for the masks.
     */
    public byte getFlags() {
        return m_Data[m_Offset + 13];
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + 16, value);
    }

    @Override
    public String toString() {
        int flags = getFlags();
        // Ports are masked with 0xFFFF so high ports print unsigned, for example 65535 instead of
        // -1.
        return String.format("%s%s%s%s%s%s %d->%d",
                (flags & SYN) == SYN ? "SYN " : "",
                (flags & ACK) == ACK ? "ACK " : "",
                (flags & PSH) == PSH ? "PSH " : "",
                (flags & RST) == RST ? "RST " : "",
                (flags & FIN) == FIN ? "FIN " : "",
                (flags & URG) == URG ? "URG " : "",
                getSourcePort() & 0xFFFF, getDestinationPort() & 0xFFFF);
    }
}
