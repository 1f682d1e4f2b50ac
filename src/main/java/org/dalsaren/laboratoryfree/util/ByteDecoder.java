/*
 * Static converters that turn hex character arrays and Base64 character arrays into byte arrays.
 */
package org.dalsaren.laboratoryfree.util;

import android.util.Base64;

/**
 * Turns the text forms of the backend's byte data back into bytes: hex for the encrypted response
 * body, Base64 for the captcha picture.
 */
public class ByteDecoder
{
    public static byte[] hexToBytes(char[] hex)
    {
        // An input of odd length drops its last character; each pair gives one byte, so "4f" gives
        // 0x4F.
        byte[] bytes = new byte[hex.length / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) (Character.digit(hex[2 * i], 16) << 4 | Character.digit(hex[2 * i + 1], 16));
        }
        return bytes;
    }

    public static byte[] decode(char[] chars)
    {
        return Base64.decode(new String(chars), Base64.DEFAULT);
    }
}
