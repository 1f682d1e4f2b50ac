/*
 * Wraps a socket that is already connected to a Shadowsocks server in a pair of streams: one
 * encrypts outgoing bytes and the other decrypts incoming bytes. The constructor derives the key,
 * then sends a random IV and the encrypted target address, so the server learns the destination
 * before any caller data arrives. The input stream reads the server's IV only on the first read.
 * Each direction has its own CfbStream, whose state carries across calls, so each stream must be
 * used in order by a single writer or a single reader.
 */
package org.dalsaren.laboratoryfree.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 经Shadowsocks服务器到目标主机的tcp隧道, 流加密 aes-128-cfb / aes-256-cfb:
 * 密钥由密码按 EVP_BytesToKey(MD5) 导出; 每个方向先发送16字节随机IV, 其后是连续的 AES-CFB128 密文;
 * 客户端发出的明文以目标地址开头: 类型(1 ipv4 / 3 域名) + 地址 + 端口(2字节, 高位在前)。
 */
public class ShadowsocksTunnel {

    private static final int IV_LENGTH = 16;

    private final byte[] key;
    private final OutputStream outputStream;
    private final InputStream inputStream;

    /**
     * socket 已连接到服务器; 构造时发送IV和目标地址
     */
    public ShadowsocksTunnel(ShadowsocksConfig config, Socket socket, String host, int port) throws IOException {
        // keyLength throws for an unsupported method before any bytes are sent.
        this.key = deriveKey(config.Password, keyLength(config.EncryptMethod));

        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        final CfbStream encryptor = new CfbStream(key, iv, true);
        final OutputStream rawOutput = socket.getOutputStream();
        // The IV goes out unencrypted and must come before all ciphertext.
        rawOutput.write(iv);
        this.outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Encrypting a copy leaves the caller's array untouched.
                byte[] copy = new byte[len];
                System.arraycopy(b, off, copy, 0, len);
                encryptor.update(copy, 0, len);
                rawOutput.write(copy);
            }

            @Override
            public void flush() throws IOException {
                rawOutput.flush();
            }
        };
        // This must be the first encrypted write, because the server reads the address at the
        // start of the plaintext.
        outputStream.write(addressHeader(host, port));

        final InputStream rawInput = socket.getInputStream();
        this.inputStream = new InputStream() {
            private CfbStream decryptor;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // If the stream ends before all 16 IV bytes arrive, this returns -1 and leaves
                // decryptor unset.
                if (decryptor == null) { // 服务器的IV
                    byte[] serverIv = new byte[IV_LENGTH];
                    for (int n = 0; n < IV_LENGTH; ) {
                        int count = rawInput.read(serverIv, n, IV_LENGTH - n);
                        if (count < 0) {
                            return -1;
                        }
                        n += count;
                    }
                    decryptor = new CfbStream(key, serverIv, false);
                }
                // Decryption happens in place in the caller's array, and only over the bytes
                // actually read.
                int count = rawInput.read(b, off, len);
                if (count > 0) {
                    decryptor.update(b, off, count);
                }
                return count;
            }
        };
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    static byte[] addressHeader(String host, int port) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            header.write(1);
            for (String part : host.split("\\.")) {
                header.write(Integer.parseInt(part));
            }
        } else {
            byte[] name = host.getBytes(StandardCharsets.US_ASCII);
            header.write(3);
            header.write(name.length);
            header.write(name, 0, name.length);
        }
        // write(int) keeps only the low 8 bits, so port 443 is written as 0x01 and then 0xBB.
        header.write(port >> 8);
        header.write(port);
        return header.toByteArray();
    }

    /**
     * 加密方式对应的密钥长度; 不支持时抛出 IllegalArgumentException
     */
    static int keyLength(String method) {
        if ("aes-128-cfb".equals(method)) {
            return 16;
        } else if ("aes-256-cfb".equals(method)) {
            return 32;
        }
        throw new IllegalArgumentException("不支持的加密方式: " + method);
    }

    /**
     * EVP_BytesToKey(MD5, 无盐, 1轮): D1 = MD5(密码), Dn = MD5(Dn-1 + 密码), 依次拼接取前 length 字节
     */
    static byte[] deriveKey(String password, int length) throws IOException {
        try {
            byte[] pass = password.getBytes(StandardCharsets.UTF_8);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] key = new byte[length];
            byte[] last = new byte[0];
            // For aes-128-cfb one digest fills all 16 bytes. aes-256-cfb needs 32, so a second
            // digest hashes the first digest followed by the password.
            for (int filled = 0; filled < length; ) {
                md5.update(last);
                md5.update(pass);
                last = md5.digest();
                int n = Math.min(last.length, length - filled);
                System.arraycopy(last, 0, key, filled, n);
                filled += n;
            }
            return key;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * AES-CFB128 按字节的流式加解密: 每16字节用AES加密一次移位寄存器得到密钥流, 寄存器由密文填充
     */
    private static class CfbStream {
        private final Cipher aes;
        private final boolean encrypt;
        private final byte[] register;
        private byte[] keyStream = new byte[IV_LENGTH];
        /**
         * Starting at IV_LENGTH forces the first update to encrypt the IV into the first keystream
         * block.
         */
        private int position = IV_LENGTH;

        CfbStream(byte[] key, byte[] iv, boolean encrypt) throws IOException {
            try {
                aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            this.encrypt = encrypt;
            this.register = iv.clone();
        }

        void update(byte[] data, int offset, int length) throws IOException {
            for (int i = offset; i < offset + length; i++) {
                if (position == IV_LENGTH) {
                    try {
                        // The register always holds the previous 16 ciphertext bytes, or the IV at
                        // the start, so encryption and decryption derive the same keystream.
                        keyStream = aes.doFinal(register);
                    } catch (GeneralSecurityException e) {
                        throw new IOException(e);
                    }
                    position = 0;
                }
                byte in = data[i];
                data[i] = (byte) (in ^ keyStream[position]);
                // When encrypting, the output byte is the ciphertext; when decrypting, the input
                // byte is. Either way, ciphertext is fed back into the register.
                register[position++] = encrypt ? data[i] : in;
            }
        }
    }
}
