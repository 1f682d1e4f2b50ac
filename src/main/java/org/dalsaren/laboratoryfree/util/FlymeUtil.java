/*
 * Toggles the Flyme dark status bar icon bit by reflection on the window's layout parameters, and
 * does nothing where those fields are absent.
 */
package org.dalsaren.laboratoryfree.util;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Meizu Flyme keeps the dark status bar icon switch in its own window flags
 * (WindowManager.LayoutParams.MEIZU_FLAG_DARK_STATUS_BAR_ICON in meizuFlags).
 */
public class FlymeUtil
{
    /**
     * Sets or clears Flyme's dark status bar icons; does nothing where the flags don't exist.
     */
    public static void setDarkStatusBarIcon(Activity activity, boolean dark)
    {
        try
        {
            // Any reflection failure, such as NoSuchFieldException where the fields are absent, is
            // swallowed by the catch below.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // The flag is a static field, so it is read with a null instance.
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if (dark)
            {
                value |= bit;
            }
            else
            {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            // Changing the attributes object alone does not update the window; setAttributes
            // applies the change.
            activity.getWindow().setAttributes(lp);
        }
        catch (Exception e)
        {
            // not Flyme
        }
    }
}
