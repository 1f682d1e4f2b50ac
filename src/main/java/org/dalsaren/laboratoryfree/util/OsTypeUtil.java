/*
 * Detects the system by reading system properties through reflection. MIUI is checked first, then
 * Flyme through the display id or its own property, and anything else is "other".
 */
package org.dalsaren.laboratoryfree.util;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * Tells the phone's system from its system properties: "miui" (Xiaomi), "flyme" (Meizu) or
 * "other". The result is kept in pref_local_os_type and picks the status bar handling.
 */
public class OsTypeUtil
{
    public static String getOsType()
    {
        // A MIUI device is never reported as Flyme, because this check returns first.
        if (!StringUtil.isBlank(getSystemProperty("ro.miui.ui.version.name"))
                || !StringUtil.isBlank(getSystemProperty("ro.miui.ui.version.code")))
        {
            return "miui";
        }

        // Falls back to Build.DISPLAY when the property is blank.
        String display = getSystemProperty("ro.build.display.id");
        if (StringUtil.isBlank(display))
        {
            display = Build.DISPLAY;
        }
        if ((display != null && display.toLowerCase().contains("flyme"))
                || !StringUtil.isBlank(getSystemProperty("ro.flyme.published")))
        {
            return "flyme";
        }

        return "other";
    }

    /**
     * Returns "" both when the property is unset and when reflection fails, so callers cannot tell
     * the two cases apart.
     */
    private static String getSystemProperty(String key)
    {
        try
        {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
