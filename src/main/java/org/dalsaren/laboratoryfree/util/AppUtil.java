/*
 * Static helpers for unit conversion, device identity, login and membership storage, publishing
 * proxy lists, decryption and network resets. Several methods read or replace state held on the
 * LaboratoryApp singleton: sortProxyServers refills its proxy lists and maps, and the VIP methods
 * write and read its preference store. getServerTimeMillis depends on the clock offset that
 * saveVipInfo records, so membership checks follow server time only after saveVipInfo has run.
 * Login data is split across two preference files, so getLoginInfo depends on saveLoginInfo having
 * stored the user id first.
 */
package org.dalsaren.laboratoryfree.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import eu.chainfire.libsuperuser.Shell;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.SharedPrefsProvider;
import org.dalsaren.laboratoryfree.activity.ExitAppActivity;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.bean.ProxyServerInfo;
import org.dalsaren.laboratoryfree.service.LoadAdService;

public class AppUtil
{
    public static int dp2px(Context context, float dpValue)
    {
        // Adding 0.5 before the int cast rounds the positive pixel value to the nearest whole
        // pixel instead of truncating it, e.g. 10.6 px becomes 11.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Same rounding as dp2px, but COMPLEX_UNIT_SP also applies the user's font scale, so the
     * result changes with the system text size.
     */
    public static int sp2px(Context context, float spValue)
    {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Sorts both lists in place by ascending sort value, then replaces the contents of the
     * app-wide main and backup lists and maps; the caller's lists stay reordered afterwards.
     */
    public static void sortProxyServers(List<ProxyServerInfo> mainlines,List<ProxyServerInfo> backuplines)
    {
        Comparator<ProxyServerInfo> comparator = new Comparator<ProxyServerInfo>()
        {
            @Override
            public int compare(ProxyServerInfo lhs, ProxyServerInfo rhs)
            {
                return compareBySort(lhs, rhs);
            }

            public int compareBySort(ProxyServerInfo lhs, ProxyServerInfo rhs)
            {
                // Comparing with > and < instead of subtracting means a difference too large for
                // an int can't flip the sign of the result.
                if(lhs.getSort() > rhs.getSort())
                {
                    return 1;
                }
                else if(lhs.getSort() < rhs.getSort())
                {
                    return -1;
                }
                return 0;
            }
        };

        // Collections.sort is stable, so servers with equal sort values keep their incoming order.
        Collections.sort(mainlines, comparator);
        Collections.sort(backuplines, comparator);

        List<ProxyServerInfo> proxyServerList = LaboratoryApp.getInstance().getProxyServerList();
        // Clearing before refilling leaves the app-wide collections holding exactly the new lines;
        // anything published by an earlier call is dropped.
        proxyServerList.clear();
        Map<String, ProxyServerInfo> proxyServerMap = LaboratoryApp.getInstance().getProxyServerMap();
        proxyServerMap.clear();
        for (ProxyServerInfo server : mainlines)
        {
            proxyServerList.add(server);
            // The map is keyed by country name, so when two servers share a country the later one
            // in sorted order replaces the earlier, while the list keeps both.
            proxyServerMap.put(server.getCountryName(), server);
        }

        List<ProxyServerInfo> backupServerList = LaboratoryApp.getInstance().getBackupProxyServerList();
        backupServerList.clear();
        Map<String, ProxyServerInfo> backupProxyServerMap = LaboratoryApp.getInstance().getBackupProxyServerMap();
        backupProxyServerMap.clear();
        for (ProxyServerInfo server : backuplines)
        {
            backupServerList.add(server);
            backupProxyServerMap.put(server.getCountryName(), server);
        }
    }

    /**
     * An ANDROID_ID equal to this value is treated the same as a missing one and replaced by a
     * random UUID.
     */
    private static String FALLBACK_ANDROID_ID = "9774d56d682e549c";

    /**
     * Returns the id cached in phone-config preferences, creating it on the first call; after that
     * the cached value wins even if ANDROID_ID changes.
     */
    public static String getDeviceId(Context context)
    {
        SharedPreferences phoneConfigPrefs = SharedPrefsProvider.getPhoneConfigPreferences(context);
        String deviceId = phoneConfigPrefs.getString("pref_local_device_id","");
        if(deviceId.equals(""))
        {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // isBlank also covers a null result from Settings.Secure.
            if(StringUtil.isBlank(androidId) || FALLBACK_ANDROID_ID.equals(androidId))
            {
                deviceId = UUID.randomUUID().toString();
            }
            else
            {
                deviceId = androidId;
            }
            // commit writes synchronously, so a call made right after this one reads the same id
            // instead of generating another UUID.
            phoneConfigPrefs.edit().putString("pref_local_device_id", deviceId).commit();
        }
        return deviceId;
    }

    public static void startAdService(Context context)
    {
        // Starting a service that is already running delivers the intent to the existing instance
        // rather than creating a second one.
        Intent serviceIntent = new Intent(context, LoadAdService.class);
        context.startService(serviceIntent);
    }

    public static int getScreenWidth(Context context)
    {
        // The value is in pixels for the current configuration, so width and height swap when the
        // screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }


    public static int getScreenHeight(Context context)
    {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The user id goes to the shared phone-config file and the login JSON to a file chosen by that
     * user id, so getLoginInfo can find the JSON from the id alone; both editors commit
     * synchronously.
     */
    public static void saveLoginInfo(Context context,String userId,String json)
    {
        SharedPreferences phoneConfigPrefs = SharedPrefsProvider.getPhoneConfigPreferences(context);
        SharedPreferences.Editor phoneConfigEditor = phoneConfigPrefs.edit();
        phoneConfigEditor.putString("pref_local_userid", userId);
        phoneConfigEditor.commit();

        SharedPreferences userPrefs = SharedPrefsProvider.getUserPreferences(context,userId);
        SharedPreferences.Editor userPrefsEditor = userPrefs.edit();
        userPrefsEditor.putString("pref_local_login_info", json);
        userPrefsEditor.commit();
    }

    public static LoginInfo getLoginInfo(Context context)
    {
        SharedPreferences phoneConfigPrefs = SharedPrefsProvider.getPhoneConfigPreferences(context);
        // Before any save, both lookups fall back to empty strings; a parse failure comes back as
        // null through JsonUtil.parseObject.
        String userId = phoneConfigPrefs.getString("pref_local_userid", "");
        SharedPreferences userPrefs = SharedPrefsProvider.getUserPreferences(context, userId);
        String json = userPrefs.getString("pref_local_login_info", "");
        return JsonUtil.parseObject(json, LoginInfo.class);
    }

    /**
     * The server clock offset is stored first because the blank-end branches below call
     * getServerTimeMillis and must see the new offset.
     */
    public static void saveVipInfo(String start, String end, String serverTime,int vipType)
    {
        long serverTimeMillis = DateUtil.parseIsoTime(serverTime);
        // A blank serverTime resets the offset to 0, so getServerTimeMillis falls back to the
        // device clock.
        if (StringUtil.isBlank(serverTime))
        {
            LaboratoryApp.getInstance().getPreferenceStore().putLong("pref_multiprocess_difference_recordtime", 0L);
        }
        else
        {
            // Example: a server time 5000 ms ahead of the device stores 5000, and
            // getServerTimeMillis adds it to every later reading.
            long difference = serverTimeMillis - System.currentTimeMillis();
            LaboratoryApp.getInstance().getPreferenceStore().putLong("pref_multiprocess_difference_recordtime", difference);
        }

        long vipStart = DateUtil.parseIsoTime(start);
        // With a blank end, start is stored 2 ms and end 1 ms before the current server time, so
        // the stored period has already ended when the checks below read it; otherwise the parsed
        // values are stored.
        if (StringUtil.isBlank(end))
        {
            LaboratoryApp.getInstance().getPreferenceStore().putLong("pref_multiprocess_vip_starttime", getServerTimeMillis() - 2);
        }
        else
        {
            LaboratoryApp.getInstance().getPreferenceStore().putLong("pref_multiprocess_vip_starttime", vipStart);
        }

        long vipEnd = DateUtil.parseIsoTime(end);
        if (StringUtil.isBlank(end))
        {
            LaboratoryApp.getInstance().getPreferenceStore().putLong("pref_multiprocess_vip_endtime", getServerTimeMillis() - 1);
        }
        else
        {
            LaboratoryApp.getInstance().getPreferenceStore().putLong("pref_multiprocess_vip_endtime", vipEnd);
        }

        LaboratoryApp.getInstance().getPreferenceStore().putInt("pref_multiprocess_vip_type", vipType);
    }

    /**
     * vipType 0 returns true without looking at dates. Other types return false while the current
     * server time is at or before the stored end time, and true once it has passed; a missing end
     * defaults to one millisecond before the device clock.
     */
    public static boolean isVipAvailable()
    {
        int vipType = LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getVipType();
        if(vipType == 0)
        {
            return true;
        }

        long endtime = LaboratoryApp.getInstance().getPreferenceStore().getLong("pref_multiprocess_vip_endtime", System.currentTimeMillis() - 1);
        if(getServerTimeMillis() <= endtime)
        {
            return false;
        }

        return true;
    }

    /**
     * Only vipType 2 consults the stored end time, returning false while the current server time
     * is at or before it; every other type returns true.
     */
    public static boolean isPremiumValid()
    {
        int vipType = LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getVipType();
        if(vipType == 2)
        {
            long endtime = LaboratoryApp.getInstance().getPreferenceStore().getLong("pref_multiprocess_vip_endtime", System.currentTimeMillis() - 1);
            if (getServerTimeMillis() <= endtime)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false when no login info is loaded, otherwise the login's isAdViewCtr flag.
     */
    public static boolean isAdViewEnabled()
    {
        LoginInfo loginInfo = LaboratoryApp.getInstance().getLoginInfo();
        if(loginInfo != null)
        {
            return loginInfo.isAdViewCtr();
        }

        return false;
    }

    /**
     * Corrects the device clock by the offset saveVipInfo stored; with no stored offset, the
     * default 0 returns device time unchanged.
     */
    public static long getServerTimeMillis()
    {
        long diffrenceRecordTime = LaboratoryApp.getInstance().getPreferenceStore().getLong("pref_multiprocess_difference_recordtime", 0L);
        return System.currentTimeMillis() + diffrenceRecordTime;
    }


    /**
     * Decrypts hex-encoded AES-CBC ciphertext and returns the UTF-8 plaintext, or null on any
     * failure. The bytes of type serve as both key and IV, and CBC needs a 16-byte IV, so type
     * must encode to exactly 16 bytes.
     */
    public static String decryptAes(String type, String content)
    {
        try
        {
            SecretKeySpec key =
                    new SecretKeySpec(type.getBytes(Charset.forName("utf-8")), "AES");
            byte[] ivBytes = type.getBytes();
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            // content must be hex; bad padding or a wrong key makes doFinal throw, which lands in
            // the catch and yields null.
            byte[] buffer = ByteDecoder.hexToBytes(content.toCharArray());
            byte[] result = cipher.doFinal(buffer);
            return new String(result, Charset.forName("utf-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * CLEAR_TASK only works together with NEW_TASK; together they finish every activity in the
     * task and leave ExitAppActivity as its only one. NEW_TASK also lets a non-activity context
     * start it.
     */
    public static void exitApp(Context context)
    {
        Intent intent = new Intent(context, ExitAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Resolves the name, then probes the host with a 2000 ms timeout. Both steps block, so call
     * this off the main thread; unknown hosts, unreachable hosts and any exception all give false.
     */
    public static boolean isHostReachable(String host)
    {
        try
        {
            InetAddress address = InetAddress.getByName(host);
            return address.isReachable(2000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Malformed input is replaced rather than thrown, as Charset.decode does.
     */
    public static char[] decodeBytes(byte[] bytes, String charsetName)
    {
        Charset charset = Charset.forName(charsetName);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
        byteBuffer.put(bytes);
        // flip sets the limit to the bytes written and the position to 0, so decode reads all of
        // them.
        byteBuffer.flip();
        CharBuffer charBuffer = charset.decode(byteBuffer);
        // The decoded buffer's backing array can be longer than its content, so only the first
        // limit chars are copied; e.g. three UTF-8 bytes for one character give a one-char result.
        return Arrays.copyOf(charBuffer.array(), charBuffer.limit());
    }

    /**
     * Returns true only on API 17 or higher with root available, after the resolver flush has run;
     * every other path returns false, including the airplane-mode toggle.
     */
    public static boolean resetNetwork(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {
                // clearDnsCache is a hidden InetAddress method reached by reflection; if the call
                // fails, the exception is printed and the root step still runs.
                Method clearDnsCache = InetAddress.class.getDeclaredMethod("clearDnsCache");
                clearDnsCache.setAccessible(true);
                clearDnsCache.invoke(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (Shell.SU.available())
            {
                String script = "for if in /sys/class/net/*; do if [ \"down\" != $(cat $if/operstate) ]; then ndc resolver flushif ${if##*/}; fi done; echo done";
                Shell.SU.run(script);

                return true;
            }
        }
        else
        {
            // Below API 17, the network is bounced by writing airplane mode on, broadcasting the
            // change, waiting, then switching it off the same way.
            Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
            Intent intent4ON = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent4ON.putExtra("state", true);
            context.sendBroadcast(intent4ON);//开启飞行模式广播

            try
            {
                // This blocks the calling thread for 3 seconds, so this branch must not run on the
                // main thread.
                Thread.sleep(3000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
            Intent intent4OFF = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent4OFF.putExtra("state", false);
            context.sendBroadcast(intent4OFF);
        }
        return false;
    }

    public static void applyPublicDns()
    {
        // Work runs on a new background thread and the method returns at once; exceptions are only
        // printed, so the caller gets no result.
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();

                try
                {
                    // A TTL of 0 for positive and negative entries stops the JVM from caching
                    // lookups, and clearing the cache drops entries already stored, so later
                    // lookups go back to the resolver.
                    Security.setProperty("networkaddress.cache.ttl", String.valueOf(0));
                    Security.setProperty("networkaddress.cache.negative.ttl", String.valueOf(0));

                    Method clearDnsCache = InetAddress.class.getDeclaredMethod("clearDnsCache");
                    clearDnsCache.setAccessible(true);
                    clearDnsCache.invoke(null);

                    // These setprop commands and the flush script run through a non-root shell,
                    // unlike resetNetwork, which uses SU.
                    Shell.SH.run("setprop net.dns1 8.8.8.8");
                    Shell.SH.run("setprop net.dns2 8.8.4.4");
                    Shell.SH.run("setprop net.eth0.dns1 8.8.8.8");
                    Shell.SH.run("setprop net.eth0.dns2 8.8.4.4");

                    String script = "for if in /sys/class/net/*; do if [ \"down\" != $(cat $if/operstate) ]; then ndc resolver flushif ${if##*/}; fi done; echo done";
                    Shell.SH.run(script);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
