/*
 * Reads and writes one DNS question entry, a domain name followed by 16-bit type and class fields,
 * at a ByteBuffer's current position. Both directions record where the entry started and how many
 * bytes it used.
 */
package org.dalsaren.laboratoryfree.dns;

import java.nio.ByteBuffer;

public class Question {

    /**
     * 请求的域名，以域内标识长度和字符表示，长度为0标识结束
     */
    public String Domain;
    /**
     * 查询的类型，A IPv4, CNAME, AAAA IPv6
     */
    public short Type;
    /**
     * 查询的协议类 IN Internet(大部份)
     */
    public short Class;

    private int offset;
    private int length;

    /**
     * 所在请求报文的偏移
     */
    public int Offset(){
        return offset;
    }

    /**
     * 整个请求段的长度
     */
    public int Length(){
        return length;
    }

    /**
     * 从报文字节数组初始化请求记录
     */
    public static Question FromBytes(ByteBuffer buffer){
        Question q=new Question();
        // The start is taken before anything is read, so the length computed after the two
        // getShort calls is the total byte span of the domain plus 4 bytes for type and class.
        q.offset=buffer.arrayOffset()+buffer.position();
        q.Domain= DnsPacket.ReadDomain(buffer,buffer.arrayOffset());
        q.Type=buffer.getShort();
        q.Class=buffer.getShort();
        q.length=buffer.arrayOffset()+buffer.position()-q.offset;
        return q;
    }

    public void ToBytes(ByteBuffer buffer){
        offset=buffer.position();
        DnsPacket.WriteDomain(Domain,buffer);
        buffer.putShort(Type);
        buffer.putShort(Class);
        length=buffer.position()-offset;
    }
}
