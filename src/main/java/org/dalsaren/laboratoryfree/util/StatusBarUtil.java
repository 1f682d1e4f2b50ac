/*
 * Colors the status bar and switches to dark status-bar icons, picking a vendor path from the
 * pref_local_os_type phone-config preference. MIUI gets the dark-icon flag through reflection,
 * Flyme through FlymeUtil, and other systems through the API 23 light-status-bar flag. Every color
 * change needs the same pair of window flag changes before setStatusBarColor takes effect.
 */
package org.dalsaren.laboratoryfree.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.dalsaren.laboratoryfree.SharedPrefsProvider;

public class StatusBarUtil
{
    /**
     * Does nothing below API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be added and
     * FLAG_TRANSLUCENT_STATUS cleared, or the window ignores the color passed to
     * setStatusBarColor.
     */
    public static void setStatusBarColor(Activity activity,@ColorInt int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Each branch that applies a color also switches the status-bar icons to dark.
     */
    public static void setStatusBarColorCompat(Activity activity,@ColorInt int color)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return;
        }

        // An unset preference reads as empty and takes the generic branch.
        String osType = SharedPrefsProvider.getPhoneConfigPreferences(activity).getString("pref_local_os_type", "");

        Window window = activity.getWindow();
        if ("miui".equals(osType))
        {
            Class windowCls = window.getClass();

            try
            {
                Class layoutCls = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutCls.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // getInt ignores its argument for a static field; the resulting flag is then
                // passed as both arguments of setExtraFlags.
                int flagDarkMode = field.getInt(layoutCls);
                Method setExtraFlags = windowCls.getMethod("setExtraFlags",int.class, int.class );
                setExtraFlags.invoke(window, flagDarkMode,flagDarkMode);

                // On API 23 and up, the standard light-status-bar flag is set too; it sits inside
                // the try, so a reflection failure skips it as well.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // These calls sit outside the try, so the color is applied even when the MIUI
            // reflection fails.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
        else if ("flyme".equals(osType))
        {
            FlymeUtil.setDarkStatusBarIcon(activity, true);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
        else
        {
            // On API 21 and 22 this branch changes nothing, because
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // setSystemUiVisibility replaces any flags already set on the decor view, such as
                // fullscreen flags, with just these two.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(color);
            }
        }
    }

    /**
     * Reads the framework's status_bar_height dimension and returns -1 below API 21. If no such
     * resource exists, the id is 0 and getDimensionPixelSize throws Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            return context.getResources().getDimensionPixelSize(resourceId);
        }

        return -1;
    }
}
