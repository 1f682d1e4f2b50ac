/*
 * A view over the 8-byte UDP header in a shared byte array; the setters write big-endian values in
 * place at m_Offset.
 */
package org.dalsaren.laboratoryfree.tcpip;

/**
 * UDP首部的视图: 源端口(0-1), 目的端口(2-3), 长度(4-5, 含首部8字节), 校验和(6-7)
 */
public class UDPHeader {

    public byte[] m_Data;
    public int m_Offset;

    public UDPHeader(byte[] data, int offset) {
        this.m_Data = data;
        this.m_Offset = offset;
    }

    /**
     * Signed; mask with 0xFFFF for ports above 32767.
     */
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
     * value counts the 8 header bytes too, so a 100-byte payload needs 108.
     */
    public void setTotalLength(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + 4, (short) value);
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + 6, value);
    }
}
