/*
 * Takes the bytes of the first data packet of a connection and returns the Host header's name
 * without a port. It does this only when the packet starts with a known HTTP method; otherwise it
 * returns null.
 */
package org.dalsaren.laboratoryfree.core;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 从一个http请求的首个数据包中取出 Host 请求头的主机名(不含端口)
 */
public class HttpHostHeaderParser {

    private static final String[] METHODS = {"GET ", "POST ", "HEAD ", "PUT ", "DELETE ",
            "OPTIONS ", "PATCH ", "TRACE ", "CONNECT "};

    /**
     * 不是http请求或没有 Host 请求头时返回null
     */
    public static String parseHost(byte[] buffer, int offset, int count) {
        // ISO-8859-1 maps each byte to exactly one char, so any bytes decode without error.
        String text = new String(buffer, offset, count, StandardCharsets.ISO_8859_1);
        boolean isHttp = false;
        for (String method : METHODS) {
            // Each method name includes its trailing space, so "GETX" is not taken as a request.
            if (text.startsWith(method)) {
                isHttp = true;
                break;
            }
        }
        if (!isHttp) {
            return null;
        }

        // 请求行之后的各行, 到空行为止
        String[] lines = text.split("\r\n");
        for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
            String line = lines[i];
            int colon = line.indexOf(':');
            // The header name is matched case-insensitively, ignoring surrounding spaces; the
            // first match wins.
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("host")) {
                return stripPort(line.substring(colon + 1).trim());
            }
        }
        return null;
    }

    // "example.com:8080" -> "example.com", "[::1]:80" -> "::1"
    private static String stripPort(String host) {
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            // A '[' with no ']' gives null.
            return end > 0 ? host.substring(1, end) : null;
        }
        int colon = host.indexOf(':');
        String name = colon >= 0 ? host.substring(0, colon) : host;
        // "host:" leaves an empty name, which is returned as null.
        return name.isEmpty() ? null : name;
    }
}
