/*
 * Logging entry points at verbose, debug, info and warning level, each with a plain and a
 * format-arguments overload. Every body is empty, so each call discards its message and arguments.
 */
package org.dalsaren.laboratoryfree.util;

public class LogUtil
{
    public static void logVerbose(String tag, String msg)
    {
    }

    public static void logVerbose(String tag, String msg, Object... args)
    {
    }

    public static void logDebug(String tag, String msg)
    {
    }

    public static void logDebug(String tag, String msg, Object... args)
    {
    }

    public static void logInfo(String tag, String msg)
    {
    }

    public static void logInfo(String tag, String msg, Object... args)
    {
    }

    public static void logWarning(String tag, String msg)
    {
    }

    public static void logWarning(String tag, String msg, Object... args)
    {
    }

}
