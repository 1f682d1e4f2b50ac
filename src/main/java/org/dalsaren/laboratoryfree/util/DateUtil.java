/*
 * Converts between UTC ISO-8601 timestamps with milliseconds, epoch milliseconds and plain date
 * strings, using shared static formatters. Parse failures become -1, which formatDateString turns
 * into an empty string.
 */
package org.dalsaren.laboratoryfree.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil
{
    public static SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static
    {
        // Fixing GMT means the literal 'Z' in the pattern is read as UTC; DATE_TIME_FORMAT and
        // DATE_FORMAT keep the device time zone.
        ISO_FORMAT .setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static String formatDateString(String strDate)
    {
        long date = parseIsoTime(strDate);
        if(date == -1)
        {
            return "";
        }

        // The date is rendered in the device zone, so a late-evening UTC time can show as the next
        // day east of UTC.
        return DATE_FORMAT.format(new Date(date));
    }

    public static long parseIsoTime(String isoTime)
    {
        try
        {
            Date date = ISO_FORMAT.parse(isoTime);
            return date.getTime();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    public static String formatDate(long time)
    {
        return DATE_FORMAT.format(new Date(time));
    }

    public static String formatIsoTime(long time)
    {
        return ISO_FORMAT.format(new Date(time));
    }
}
