/*
 * Parses a DNS message from a ByteBuffer. It reads the header first, then as many questions as the
 * header's question count, each through Question.FromBytes, and leaves the buffer just after the
 * last question. ReadDomain and WriteDomain handle the label encoding of names. ReadDomain needs
 * an array-backed buffer, because it indexes buffer.array() directly and only moves the buffer's
 * position once the whole name has been read.
 */
package org.dalsaren.laboratoryfree.dns;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DnsPacket {

    public DnsHeader Header;
    public Question[] Questions;
    /**
     * 报文总长度(缓冲区中 position 到 limit 的字节数)
     */
    public int Size;

    /**
     * 从缓冲区当前位置解析报文首部和全部问题; 长度不足或格式错误时返回null
     */
    public static DnsPacket FromBytes(ByteBuffer buffer) {
        if (buffer.remaining() < DnsHeader.SIZE) {
            return null;
        }
        DnsPacket packet = new DnsPacket();
        packet.Size = buffer.remaining();
        try {
            packet.Header = DnsHeader.FromBytes(buffer);
            // Masking makes the count unsigned, so 0xFFFF means 65535 questions rather than -1.
            int count = packet.Header.QuestionCount & 0xFFFF;
            packet.Questions = new Question[count];
            for (int i = 0; i < count; i++) {
                packet.Questions[i] = Question.FromBytes(buffer);
            }
        } catch (RuntimeException e) { // 越界或指针错误
            return null;
        }
        return packet;
    }

    /**
     * 读取域名: 逐个读取"长度+字符"的标签, 长度为0结束; 高两位为11时是指向报文内偏移的压缩指针
     * (偏移相对于报文首部, 即数组下标 dnsHeaderOffset)。缓冲区位置停在域名(或指针)之后。
     */
    public static String ReadDomain(ByteBuffer buffer, int dnsHeaderOffset) {
        byte[] data = buffer.array();
        StringBuilder sb = new StringBuilder();
        // pos and limit are absolute array indexes, so arrayOffset is added here and subtracted
        // again when the position is stored back.
        int pos = buffer.arrayOffset() + buffer.position();
        int limit = buffer.arrayOffset() + buffer.limit();
        int end = -1; // 第一次跳转前的位置
        int jumps = 0;
        while (true) {
            if (pos >= limit) {
                throw new IllegalArgumentException("dns name out of packet");
            }
            int len = data[pos] & 0xFF;
            if (len == 0) {
                pos++;
                break;
            }
            if ((len & 0xC0) == 0xC0) {
                // Example: the bytes C0 0C give pointer 12, which lands 12 bytes past the header
                // start, where the first question's name begins.
                int pointer = ((len & 0x3F) << 8) | (data[pos + 1] & 0xFF);
                // Only the first pointer sets end, so the buffer resumes after the two pointer
                // bytes in the original name, not inside the copy it jumped to.
                if (end < 0) {
                    end = pos + 2;
                }
                // Following at most 32 pointers makes a pointer cycle end in an exception instead
                // of looping forever.
                if (++jumps > 32) {
                    throw new IllegalArgumentException("dns name pointer loop");
                }
                pos = dnsHeaderOffset + pointer;
                continue;
            }
            if (pos + 1 + len > limit) {
                throw new IllegalArgumentException("dns name out of packet");
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(new String(data, pos + 1, len, StandardCharsets.ISO_8859_1));
            pos += len + 1;
        }
        buffer.position((end < 0 ? pos : end) - buffer.arrayOffset());
        return sb.toString();
    }

    /**
     * 写入域名: 每段写入长度和字符, 最后写入0
     */
    public static void WriteDomain(String domain, ByteBuffer buffer) {
        if (domain != null && !domain.isEmpty()) {
            // String.split drops trailing empty strings, so "example.com." encodes the same as
            // "example.com"; a null or empty domain writes only the terminating 0.
            for (String label : domain.split("\\.")) {
                byte[] bytes = label.getBytes(StandardCharsets.ISO_8859_1);
                buffer.put((byte) bytes.length);
                buffer.put(bytes);
            }
        }
        buffer.put((byte) 0);
    }
}
