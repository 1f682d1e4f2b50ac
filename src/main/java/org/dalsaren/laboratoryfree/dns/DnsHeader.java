/*
 * Reads the fixed 12-byte DNS header field by field in wire order, which moves the buffer forward
 * by SIZE bytes; values use the buffer's byte order, which is big-endian unless it was changed.
 */
package org.dalsaren.laboratoryfree.dns;

import java.nio.ByteBuffer;

/**
 * DNS报文首部, 固定12字节: 标识, 标志, 问题数, 回答数, 授权数, 附加数
 */
public class DnsHeader {

    public static final int SIZE = 12;

    public short ID;
    public short Flags;
    /**
     * The counts are signed shorts, so mask them with 0xFFFF for values above 32767.
     */
    public short QuestionCount;
    public short ResourceCount;
    public short AResourceCount;
    public short EResourceCount;

    public static DnsHeader FromBytes(ByteBuffer buffer) {
        DnsHeader header = new DnsHeader();
        header.ID = buffer.getShort();
        header.Flags = buffer.getShort();
        header.QuestionCount = buffer.getShort();
        header.ResourceCount = buffer.getShort();
        header.AResourceCount = buffer.getShort();
        header.EResourceCount = buffer.getShort();
        return header;
    }
}
