/*
 * Runs the launch screen. It picks a reachable server address, logs in with the device id, and
 * then opens either the email-binding screen or the main screen. A worker thread started by
 * configureServers probes the addresses, stores the outcome in ipConfigured and then calls login.
 * The login callback stores the returned login data and reaches openNextScreen. View updates from
 * the worker go through the shared handler. When the app's verify key equals either of two marker
 * strings, the server work is skipped and only a non-cancelable warning dialog appears after two
 * seconds.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.SharedPrefsProvider;
import org.dalsaren.laboratoryfree.bean.IPInfo;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.listener.ActionListener;
import org.dalsaren.laboratoryfree.request.HttpRequest;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.ByteDecoder;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.dalsaren.laboratoryfree.util.StringUtil;
import org.dalsaren.laboratoryfree.verify.VerifyType;
import org.dalsaren.laboratoryfree.view.LaboratoryDialog;

/**
 * Launch activity. Every path that leaves it calls finish() after starting the next activity or
 * after a dialog button, so it is removed once it has handed over.
 */
public class SplashActivity extends Activity {
    private TextView statusText;
    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper; every Runnable posted to it may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Volatile because the worker thread in configureServers writes it and a main-thread Runnable
     * in openNextScreen reads it. False means no candidate address answered.
     */
    private volatile boolean ipConfigured;


    @Override
    protected void onCreate(@Nullable android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; the platform rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        statusText = findViewById(R.id.splash_app_content_tv);

        // getVerifyKey is read twice, once per marker string. Either match skips configureServers
        // entirely, so no probing or login happens on that path.
        if ("error_1".equals(LaboratoryApp.getInstance().getVerifyKey())
                || "error_2".equals(LaboratoryApp.getInstance().getVerifyKey())) {
            // Delays the warning by 2000 ms so the splash layout is visible first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSecurityWarning();
                }
            }, 2000);
        } else {
            configureServers();
        }

        // Runs on both branches, right after the branch is chosen and without waiting for the
        // delayed warning or the worker thread.
        AppUtil.applyPublicDns();
        AppUtil.startAdService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this instance as the app's current activity on every resume, not only on the
        // first create.
        LaboratoryApp.getInstance().setCurrentActivity(this);
    }


    /**
     * Does the address search on a new thread because each reachability probe blocks. The thread
     * ends by calling login, so login always runs after ipConfigured is set.
     */
    private void configureServers() {
        this.statusText.setText("服务配置中...");
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                boolean ipSuccess = false;
                // Fast path: when the cached address came from a recommended entry and still
                // answers, all list probing is skipped and the stored preferences stay as they
                // are.
                final String goodIp = LaboratoryApp.getInstance().getGoodIp();
                final boolean isGoodIpCommend = LaboratoryApp.getInstance().isGoodIpCommended();
                if (isGoodIpCommend && AppUtil.isHostReachable(goodIp)) {
                    ipSuccess = true;
                } else {
                    // Views may only be touched on the main thread, so the status text is changed
                    // through the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText("服务配置可能耗时，请耐心等待...");
                        }
                    });

                    // Candidates in order: the saved server-sent list first, then the bundled
                    // entries not already present. The first reachable recommended entry wins, so
                    // saved entries take precedence over bundled ones.
                    List<IPInfo> ipInfos = new ArrayList<>();
                    SharedPreferences phoneConfigPreferences = SharedPrefsProvider.getPhoneConfigPreferences(SplashActivity.this);
                    // An empty default means nothing has been saved yet. parseLoginInfo writes
                    // this key after a successful login.
                    String ipInfosJson = phoneConfigPreferences.getString("pref_local_ipinfos", "");

                    if (!StringUtil.isBlank(ipInfosJson)) {
                        // If the saved JSON is malformed, parseList throws before addAll, so
                        // ipInfos stays empty and only the bundled entries are tried.
                        try {
                            ipInfos.addAll(JsonUtil.parseList(ipInfosJson, IPInfo.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The bundled raw resource is a JSON object, and its ipinfos field holds the
                    // list. A parse failure here leaves only the saved entries.
                    String bundledIpInfosJson = StringUtil.readRawResource(SplashActivity.this, R.raw.iplist);
                    if (!StringUtil.isBlank(bundledIpInfosJson)) {
                        try {
                            String data = JSONObject.parseObject(bundledIpInfosJson).getString("ipinfos");
                            for (IPInfo ip : JsonUtil.parseList(data, IPInfo.class)) {
                                // Duplicate check relies on IPInfo.equals. For example, saved [A,
                                // B] plus bundled [B, C] gives [A, B, C] when both B entries
                                // compare equal.
                                if (!ipInfos.contains(ip)) {
                                    ipInfos.add(ip);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Recommended servers are tried first, the others only if none of them answers
                    List<IPInfo> notCommendIps = new ArrayList<>();
                    // A single pass probes recommended entries in list order and collects the
                    // rest. It stops at the first recommended entry that answers; entries after
                    // that one are never collected, but they are no longer needed.
                    for (IPInfo ipInfo : ipInfos) {
                        if (ipInfo.isCommend()) {
                            if (AppUtil.isHostReachable(ipInfo.getIp())) {
                                ipSuccess = true;
                                // setGoodIp updates the in-memory value. The two preference writes
                                // persist the address and the fact that it came from a recommended
                                // entry. commit blocks, which is acceptable on this worker thread.
                                LaboratoryApp.getInstance().setGoodIp(ipInfo.getIp());
                                LaboratoryApp.getInstance().getPreferences().edit().putString("pref_local_good_ip", ipInfo.getIp()).commit();
                                LaboratoryApp.getInstance().getPreferences().edit().putBoolean("pref_local_good_ip_commend", true).commit();
                                break;
                            }
                        } else {
                            notCommendIps.add(ipInfo);
                        }
                    }
                    // Fallback: non-recommended entries are probed in order only when no
                    // recommended one answered. The stored flag is false here.
                    if (!ipSuccess) {
                        for (IPInfo notCommendInfo: notCommendIps) {
                            if (AppUtil.isHostReachable(notCommendInfo.getIp())) {
                                ipSuccess = true;
                                LaboratoryApp.getInstance().setGoodIp(notCommendInfo.getIp());
                                LaboratoryApp.getInstance().getPreferences().edit().putString("pref_local_good_ip", notCommendInfo.getIp()).commit();
                                LaboratoryApp.getInstance().getPreferences().edit().putBoolean("pref_local_good_ip_commend", false).commit();
                                break;
                            }
                        }
                    }
                }

                // Written once, after all probing. It stays false when the list is empty or every
                // probe failed, and the next screen receives it as the ipSuccess extra.
                ipConfigured = ipSuccess;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText("服务配置完毕，个人信息加载中...");
                    }
                });
                // Login runs even when no address answered. A failed login then falls back to the
                // cached login data.
                SplashActivity.this.login();
            }
        };

        thread.start();
    }

    private void login() {
        // Sends only the device id. The response body goes to runInBackground, and onSuccess casts
        // its argument back to LoginInfo.
        HttpRequest.forUrl(ServerConfig.loginUrl)
                .setLogName("登陆")
                .addParam("deviceId", AppUtil.getDeviceId(SplashActivity.this))
                .execute(new RequestCallback() {
                    @Override
                    public void onFailure() {
                        // HttpRequest calls this only when the login has failed. With a cached
                        // login, the next screen still opens from it; without one, the error
                        // dialog is shown.
                        LoginInfo loginInfo = AppUtil.getLoginInfo(SplashActivity.this);
                        // handleLoginInfo runs here as well, so a cached login leads to the next
                        // screen just like a fresh one.
                        if (loginInfo != null) {
                            handleLoginInfo(loginInfo);
                        } else {
                            showNetworkError();
                        }

                    }

                    @Override
                    public Object runInBackground(String content) {
                        // Parsing and the preference writes happen in runInBackground rather than
                        // in onSuccess.
                        return parseLoginInfo(content);
                    }

                    public LoginInfo parseLoginInfo(String content) {
                        LoginInfo loginInfo = JsonUtil.parseObject(content, LoginInfo.class);
                        // Saves the raw response keyed by user id and copies the VIP period,
                        // server time and VIP type before returning.
                        AppUtil.saveLoginInfo(SplashActivity.this, loginInfo.getMemberInfo().getUserId(), content);
                        AppUtil.saveVipInfo(loginInfo.getMemberInfo().getVipStartTime(),
                                loginInfo.getMemberInfo().getVipEndTime(),
                                loginInfo.getServerTime(),
                                loginInfo.getMemberInfo().getVipType());
                        List<IPInfo> ips2 = loginInfo.getIps2();
                        // Only a non-empty ips2 list replaces the saved address list. A null or
                        // empty list keeps the previous one for the next launch's
                        // configureServers.
                        if (ips2 != null && ips2.size() > 0) {
                            String ipinfosJson = JSON.toJSONString(ips2);
                            LaboratoryApp.getInstance().getPreferences()
                                    .edit().putString("pref_local_ipinfos", ipinfosJson).commit();
                        }
                        return loginInfo;
                    }

                    @Override
                    public void onSuccess(Object data) {
                        LoginInfo loginInfo = (LoginInfo) data;
                        handleLoginInfo(loginInfo);
                    }

                    // Shared by the success path and the cached-login path. The app's login info
                    // must be set before openNextScreen, because its Runnable reads the email from
                    // LaboratoryApp.
                    public void handleLoginInfo(LoginInfo loginInfo) {
                        LaboratoryApp.getInstance().setLoginInfo(loginInfo);
                        // Passes both the free and the VIP server lists from the login data to
                        // AppUtil.sortProxyServers.
                        AppUtil.sortProxyServers(loginInfo.getFreeServerInfos(),
                                loginInfo.getVipServerInfos());
                        openNextScreen();
                    }
                });
    }

    private void openNextScreen() {
        // Posted to the main-thread handler with a 100 ms delay, so starting activities happens on
        // the UI thread whichever thread called this.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 判断email是否绑定
                String email = LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getEmail();
                // With no bound email, the binding screen is shown at most once per seven days;
                // otherwise the main screen opens.
                if (StringUtil.isBlank(email)) {
                    SharedPreferences preferences = SharedPrefsProvider.getPhoneConfigPreferences(SplashActivity.this);
                    long time = preferences.getLong("pref_local_bindemail_activity_time", 0);
                    // 7*24*60*60*1000 = 604,800,000 ms, which fits in int, so there is no
                    // overflow. Example: last shown eight days ago gives a difference of
                    // 691,200,000, which is greater, so the screen shows again. A time of 0 means
                    // it was never shown.
                    if (time == 0 || System.currentTimeMillis() - time > 7 * 24 * 60 * 60 * 1000 /*7天*/) {
                        // The timestamp is stored before the activity starts, so the prompt counts
                        // as shown even if the user leaves it at once.
                        preferences.edit().putLong("pref_local_bindemail_activity_time", System.currentTimeMillis()).commit();
                        Intent intent = new Intent(SplashActivity.this, BindEmailActivity.class);
                        Bundle bundle = new Bundle();
                        // isFromSplash travels in the bundle and ipSuccess as a direct extra.
                        // putExtras merges the two.
                        bundle.putBoolean("isFromSplash", true);
                        intent.putExtra("ipSuccess", ipConfigured);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        Bundle bundle = new Bundle();
                        intent.putExtra("ipSuccess", ipConfigured);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    Bundle bundle = new Bundle();
                    intent.putExtra("ipSuccess", ipConfigured);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }
        }, 100);
    }

    /**
     * Cancelable error dialog with a single button. That button opens an email chooser and then
     * finishes the splash screen.
     */
    private void showNetworkError() {
        LaboratoryDialog.Builder builder = new LaboratoryDialog.Builder(SplashActivity.this);
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.dialog_splash_error_title));
        builder.setMessage(getResources().getString(R.string.dialog_splash_error_message));
        builder.setPositiveButton("联系我们", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
                // addresses.
                Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.my_email));
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(it, getResources().getString(R.string.select_email_app)));
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Non-cancelable, so the contact button is the only way out, and it finishes the activity.
     */
    private void showSecurityWarning() {
        LaboratoryDialog.Builder builder = new LaboratoryDialog.Builder(SplashActivity.this);
        builder.setCancelable(false);
        builder.setTitle("风险警告");
        builder.setMessage("您安装绿叶Ad版是盗版应用，它可能危害您的手机，请到Google Play下载我们的应用。");
        builder.setPositiveButton("联系我们", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.my_email));
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(it, getResources().getString(R.string.select_email_app)));
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Public entry point for verification failures. TOKEN_VERIFY shows a captcha dialog and
     * ACCCOUNT_FREEZE a freeze notice; any other type shows nothing.
     */
    public void showErrorDialog(VerifyType errorType, final ActionListener listener) {
        if (errorType == VerifyType.TOKEN_VERIFY) {
            final LaboratoryDialog.Builder builder = new LaboratoryDialog.Builder(SplashActivity.this);
            builder.setCancelable(false);
            View view = LayoutInflater.from(SplashActivity.this).inflate(R.layout.layout_token_alert_dialog, null);
            final ImageView captchaIv = view.findViewById(R.id.alert_dialog_token_iv);
            final ImageView refreshIv = view.findViewById(R.id.alert_dialog_token_refresh_iv);
            final EditText codeEdit = view.findViewById(R.id.alert_dialog_token_et);
            builder.setCustomView(view);
            builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    SplashActivity.this.finish();
                }
            });
            // Blank input only shows a toast. The dialog is dismissed in saveToken, and only after
            // the token request succeeds.
            builder.setPositiveButton("验证", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String input = codeEdit.getText().toString();
                    if (StringUtil.isBlank(input)) {
                        Toast.makeText(SplashActivity.this, "验证码不能输入", Toast.LENGTH_SHORT).show();
                    } else {
                        verifyAuthCode(input, dialogInterface, listener);
                    }
                }
            });
            builder.show();

            // The refresh icon's tag works as a busy flag: true means idle, and clicks while a
            // load is running are ignored.
            refreshIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean tag = (boolean) refreshIv.getTag();
                    if (tag) {
                        loadCaptcha(refreshIv, captchaIv);
                    }
                }
            });
            // The tag must be a Boolean before the first click, or the cast in onClick fails.
            // loadCaptcha immediately sets it back to false.
            refreshIv.setTag(true);
            loadCaptcha(refreshIv, captchaIv);
        } else if (errorType == VerifyType.ACCCOUNT_FREEZE) {
            LaboratoryDialog.Builder builder = new LaboratoryDialog.Builder(SplashActivity.this);
            builder.setCancelable(false);
            builder.setTitle("系统警告");
            builder.setMessage("您可能存在作弊行为，账号已被系统自动封禁，通常一天后会自动解封，如果一直封禁请联系我们。");
            // Unlike the other contact buttons, this one neither dismisses nor finishes, so the
            // freeze dialog stays up. Only the close button leaves, by exiting the app.
            builder.setPositiveButton("联系我们", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.my_email));
                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(Intent.createChooser(it, getResources().getString(R.string.select_email_app)));
                }
            });
            builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    AppUtil.exitApp(SplashActivity.this);
                }
            });
            builder.show();
        }
    }

    /**
     * Marks the refresh icon busy and spins it while the captcha image downloads. onFinish undoes
     * both steps.
     */
    private void loadCaptcha(final ImageView refreshIv, final ImageView captchaIv) {
        refreshIv.setTag(false);

        // A full turn about the icon's center every 600 ms, repeating at constant speed until it
        // is cancelled.
        final RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(600);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatMode(Animation.RESTART);

        refreshIv.startAnimation(animation);
        HttpRequest.forUrl(ServerConfig.getBaseUrl() + "/auth/v1/code").setLogName("获取验证图片")
                .execute(new RequestCallback<byte[]>() {
                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public byte[] runInBackground(String str) {
                        return decodeCaptcha(str);
                    }

                    public byte[] decodeCaptcha(String str) {
                        try {
                            // The 50 ms pause runs in runInBackground.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        byte[] bytes = null;
                        try {
                            // ISO-8859-1 maps each char 0–255 to exactly one byte, so the response
                            // text turns back into its raw bytes before the two decoding steps. If
                            // the charset were unsupported, null would be returned.
                            char[] chars = AppUtil.decodeBytes(str.getBytes("ISO-8859-1"), "ISO-8859-1");
                            bytes = ByteDecoder.decode(chars);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return bytes;
                    }

                    @Override
                    public void onSuccess(byte[] data) {
                        // BitmapFactory.decodeByteArray returns null when the bytes are not a
                        // decodable image, and the image view then shows nothing.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        captchaIv.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFinish() {
                        // Stops the spinner and sets the tag back to true, so the refresh icon
                        // accepts clicks again.
                        super.onFinish();
                        animation.cancel();
                        refreshIv.clearAnimation();
                        refreshIv.setTag(true);
                    }
                });
    }

    /**
     * Shows a progress dialog for the length of the token request; onFinish dismisses it.
     */
    private void verifyAuthCode(String code, final DialogInterface dialogInterface, final ActionListener listener) {
        final ProgressDialog progressDialog = ProgressDialog.show(SplashActivity.this, null, "校验中，请稍后...");
        HttpRequest.forUrl(ServerConfig.getBaseUrl() + "/auth/v1/token")
                .setLogName("验证图片验证码")
                .addParam("authCode", code)
                .execute(new RequestCallback() {
                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public Object runInBackground(String response) {
                        return readToken(response);
                    }

                    // The token is the response body itself, unchanged.
                    public String readToken(String response) {
                        return response;
                    }

                    @Override
                    public void onSuccess(Object data) {
                        saveToken((String) data);
                    }

                    // Stores the token in the phone-config preferences and runs the caller's
                    // listener before closing the captcha dialog.
                    public void saveToken(String token) {
                        SharedPrefsProvider.getPhoneConfigPreferences(LaboratoryApp.getInstance()).edit().putString("pref_local_user_token", token).commit();
                        listener.onAction();
                        dialogInterface.dismiss();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        progressDialog.dismiss();
                    }
                });
    }
}
