/*
 * The Application object builds process-wide state in onCreate and exposes it through the static
 * getInstance. onCreate runs initPreferences, initHttpClient, initVerifyKey, initAds and the toast
 * setup in that order. That order means goodIp and the stored OS type exist before anything else
 * reads them, and the verify key is computed from a timestamp and channel set just before it.
 * Server lists, login info and the current activity are held here for screens to share, and
 * account-freeze and token-verify prompts go to whichever activity last registered itself.
 */
package org.dalsaren.laboratoryfree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalsaren.dpreferencefree.PreferenceStore;
import org.dalsaren.laboratoryfree.activity.BaseActivity;
import org.dalsaren.laboratoryfree.activity.SplashActivity;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.bean.ProxyServerInfo;
import org.dalsaren.laboratoryfree.listener.ActionListener;
import org.dalsaren.laboratoryfree.verify.VerifyType;
import org.dalsaren.laboratoryfree.request.HttpClientManager;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.DateUtil;
import org.dalsaren.laboratoryfree.util.OsTypeUtil;
import org.dalsaren.laboratoryfree.util.StringUtil;

public class LaboratoryApp extends MultiDexApplication {

    /**
     * Set in onCreate; getInstance returns null until that runs.
     */
    private static LaboratoryApp instance;

    private PreferenceStore preferenceStore;

    private SharedPreferences preferences;

    /**
     * The maps and lists are created in the constructor and handed out directly by the getters, so
     * callers fill and read the same instances.
     */
    private Map<String, ProxyServerInfo> proxyServerMap;

    private Map<String, ProxyServerInfo> backupProxyServerMap;

    private List<ProxyServerInfo> proxyServerList;

    private List<ProxyServerInfo> backupProxyServerList;

    private LoginInfo loginInfo;

    /**
     * Captured once in initVerifyKey and passed into the verify key computation; nothing here
     * refreshes it afterwards.
     */
    private String timestamp;

    private String verifyKey;

    private String channel;

    /**
     * The host that ServerConfig.getBaseUrl builds on. It is loaded from preferences with a
     * built-in default and can be replaced at runtime through setGoodIp, which only changes the
     * field and does not save it.
     */
    private String goodIp;

    private boolean goodIpCommended;

    /**
     * The activity that last called setCurrentActivity. While it is null, freeze and token prompts
     * show nothing.
     */
    private Activity currentActivity;

    public LaboratoryApp() {
        proxyServerMap = new HashMap<>();
        backupProxyServerMap = new HashMap<>();
        proxyServerList = new ArrayList<>();
        backupProxyServerList = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the init steps run, because initVerifyKey itself calls getInstance.
        instance = this;
        initPreferences();
        initHttpClient();
        initVerifyKey();
        initAds();
        ToastManager.builder.initToast(this);
    }

    private void initVerifyKey() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Reads the APP_CHANNEL meta-data entry. If the lookup throws, including when metaData
            // is null, the channel falls back to "google".
            channel = appInfo.metaData.getString("APP_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
            channel = "google";
        }
        timestamp = DateUtil.formatDate(System.currentTimeMillis());
        // The third argument is true only when the channel equals "google"; the timestamp passed
        // is the one stored just above.
        verifyKey = LaboratoryJNI.getVerifyKey(this, true, "google".equals(channel), LaboratoryApp.getInstance().getTimestamp(), AppUtil.getDeviceId(this));
        if (verifyKey.length() >= 12) {
            verifyKey = verifyKey.substring(8, 24);
        }
    }

    private void initAds() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
    }

    private void initHttpClient() {
        HttpClientManager.getInstance().withSslConfig();
    }

    public static LaboratoryApp getInstance() {
        return instance;
    }

    private void initPreferences() {
        preferenceStore = new PreferenceStore(this, getPackageName());
        // Values here come from the phone-wide preference file, not a per-user one.
        preferences = SharedPrefsProvider.getPhoneConfigPreferences(this);
        // Detects and stores the OS type only when no non-blank value is saved, so detection runs
        // once unless the value is cleared. commit writes synchronously before onCreate continues.
        if (StringUtil.isBlank(preferences.getString("pref_local_os_type",""))) {
            String osType = OsTypeUtil.getOsType();
            preferences.edit().putString("pref_local_os_type", osType).commit();
        }
        goodIp= preferences.getString("pref_local_good_ip", "203.0.113.10");
        goodIpCommended = preferences.getBoolean("pref_local_good_ip_commend", false);
        // the built-in default address always counts as commended
        if (goodIp.equals("203.0.113.10")) {
            goodIpCommended = true;
        }
    }

    public PreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public Map<String,ProxyServerInfo> getProxyServerMap() {
        return proxyServerMap;
    }

    public Map<String, ProxyServerInfo> getBackupProxyServerMap() {
        return backupProxyServerMap;
    }

    public List<ProxyServerInfo> getProxyServerList() {
        return proxyServerList;
    }

    public List<ProxyServerInfo> getBackupProxyServerList() {
        return backupProxyServerList;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getVerifyKey() {
        return verifyKey;
    }

    public String getGoodIp() {
        return goodIp;
    }

    public void setGoodIp(String goodIp) {
        this.goodIp = goodIp;
    }

    public boolean isGoodIpCommended() {
        return goodIpCommended;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Shows the account-freeze prompt through the dialog method each supported activity type
     * offers. Any other activity type, or no registered activity, shows nothing.
     */
    public void notifyAccountFrozen() {
        if (currentActivity != null) {
            if (currentActivity instanceof BaseActivity) {
                ((BaseActivity) currentActivity).showAlert(VerifyType.ACCCOUNT_FREEZE, null);
            } else if (currentActivity instanceof SplashActivity) {
                ((SplashActivity) currentActivity).showErrorDialog(VerifyType.ACCCOUNT_FREEZE, null);
            }
        }
    }

    /**
     * Uses the same routing as notifyAccountFrozen for the token-verify prompt and passes
     * actionListener through to the dialog.
     */
    public void dispatchTokenVerify(ActionListener actionListener) {
        if (currentActivity != null) {
            if (currentActivity instanceof BaseActivity) {
                ((BaseActivity) currentActivity).showAlert(VerifyType.TOKEN_VERIFY, actionListener);
            } else if (currentActivity instanceof SplashActivity) {
                ((SplashActivity) currentActivity).showErrorDialog(VerifyType.TOKEN_VERIFY, actionListener);
            }
        }
    }

    /**
     * A single-constant enum holding one reusable Toast with a custom layout. initToast must run
     * before showToast, as onCreate ensures; otherwise the fields are still null.
     */
    public enum ToastManager {

        builder;

        private Toast toast;

        private LayoutInflater layoutInflater;

        private TextView toastText;

        private int toastYOffset;

        private void initToast(Context context) {
            toast = new Toast(context);
            layoutInflater = LayoutInflater.from(context);
            View toastView = layoutInflater.inflate(R.layout.layout_toast, null);
            toastText = toastView.findViewById(R.id.toast_text_tv);
            toast.setView(toastView);
            // Converts the 30 dp bottom offset to pixels once, for the display density in effect
            // at startup.
            toastYOffset = AppUtil.dp2px(context, 30.0F);
        }

        public void showToast(String msg, int duration) {
            // Blank messages are ignored. Otherwise the shared toast's text, duration and position
            // are reset before each show, so a new message replaces the text of a toast already on
            // screen.
            if (!StringUtil.isBlank(msg)) {
                toastText.setText(msg);
                toast.setDuration(duration);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, toastYOffset);
                toast.show();
            }
        }

    }

}
