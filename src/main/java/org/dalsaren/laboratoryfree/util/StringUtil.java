/*
 * String and text helpers: blank checks, uppercase hex decoding, measuring a TextView's text, an
 * email pattern test, one-decimal number formatting and reading a raw resource into a string.
 * Failures are handled per method: formatDouble falls back to "0" and readRawResource to null.
 */
package org.dalsaren.laboratoryfree.util;

import android.content.Context;
import android.text.TextPaint;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class StringUtil
{
    private static String HEX_DIGITS = "0123456789ABCDEF";

    public static boolean isBlank(String s)
    {
        // trim removes surrounding whitespace, so null, "" and "  " are all blank.
        if (s == null || "".equals(s.trim()))
        {
            return true;
        }
        return false;
    }

    /**
     * Input must use uppercase hex digits and have even length: indexOf returns -1 for any other
     * character, and an odd length makes charAt(i + 1) throw. Example: "4142" gives bytes 0x41 and
     * 0x42, decoded with the platform charset.
     */
    public static String hexToString(String str)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(str.length() / 2);
        for (int i = 0; i < str.length(); i += 2)
        {
            baos.write((HEX_DIGITS.indexOf(str.charAt(i)) << 4 | HEX_DIGITS.indexOf(str.charAt(i + 1))));
        }
        return new String(baos.toByteArray());
    }


    /**
     * Sums the advance width of each character measured alone, so kerning between neighbors is
     * left out and the sum can differ from measuring the whole string; the fraction is truncated.
     */
    public static int getTextWidth(TextView tv)
    {
        TextPaint paint = tv.getPaint();
        String text = tv.getText().toString();
        float stringWidth = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            float[] widths = new float[1];
            paint.getTextWidths(String.valueOf(c), widths);
            stringWidth += widths[0];
        }
        return (int) stringWidth;
    }

    public static boolean isEmail(String email)
    {
        String regex = "^[a-zA-Z0-9_.-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z0-9]{2,6}$";
        return Pattern.matches(regex, email);
    }

    /**
     * Scales by 10, rounds to one decimal with DecimalFormat's half-even mode and drops a trailing
     * ".0": 0.3 gives "3", 0.25 gives "2.5", and any negative gives "0".
     */
    public static String formatDouble(double d)
    {
        try
        {
            if (d < 0)
            {
                return "0";
            }

            DecimalFormat df=new DecimalFormat("0.0");
            String ds = df.format(d * 10.f);
            if(ds.endsWith(".0"))
            {
                return ds.substring(0,ds.length() - 2);
            }
            else
            {
                return ds;
            }
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();
        }
        return "0";
    }

    public static String readRawResource(Context context, int resourceId)
    {
        // try-with-resources closes the stream even on error; every line, including the last, gets
        // a trailing newline, and the bytes are decoded with the platform default charset.
        try (InputStream inputStream = context.getResources().openRawResource(resourceId))
        {
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);
            String readLine;
            String text = "";
            while ((readLine = br.readLine()) != null)
            {
                text = text + readLine + "\n";
            }

            return text;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

}
