/*
 * Holds the behaviour shared by the app's screens. The constructor caches the activity as context
 * and the app singleton. onCreate restores saved login info when the activity is re-created from
 * state, hides the action bar and caches the fragment manager. onStart starts and binds the ad
 * service and registers a listener once the binder arrives; onStop unregisters and unbinds, so
 * each start is paired with a stop. onResume records the foreground activity. showAlert builds
 * either a captcha dialog, fed by loadCaptcha and submitted through submitAuthCode to obtain a
 * token, or an account-frozen dialog whose close exits the app.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.SharedPrefsProvider;
import org.dalsaren.laboratoryfree.verify.VerifyType;
import org.dalsaren.laboratoryfree.listener.ActionListener;
import org.dalsaren.laboratoryfree.request.HttpRequest;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.service2.EventListener;
import org.dalsaren.laboratoryfree.service2.ServiceBinder;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.ByteDecoder;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.dalsaren.laboratoryfree.util.StringUtil;
import org.dalsaren.laboratoryfree.service.LoadAdService;
import org.dalsaren.laboratoryfree.view.LaboratoryDialog;

public class BaseActivity extends AppCompatActivity {
    /**
     * This is the activity itself, assigned in the constructor so that subclasses and anonymous
     * listeners can use it directly.
     */
    protected Context context;
    protected LaboratoryApp laboratoryApp;
    public FragmentManager fragmentManager;
    // 广告服务监听器
    private EventListener serviceListener = new EventListener() {
        @Override
        public void onAdLoaded() {

        }
    };
    /**
     * Stays null until onServiceConnected delivers the binder; nothing here resets it afterwards.
     */
    protected ServiceBinder loadAdBinder;
     //广告服务连接
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the bound service returns a ServiceBinder from its onBind. The
            // listener is attached only once the binder exists.
            loadAdBinder = (ServiceBinder) service;
            loadAdBinder.registerListener(serviceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On an unexpected disconnect the listener is removed through the binder reference
            // that is still held.
            if (loadAdBinder != null) {
                loadAdBinder.unregisterListener(serviceListener);
            }
        }
    };


    /**
     * The constructor only stores references. LaboratoryApp.getInstance() must already be set by
     * the time any screen is constructed.
     */
    public BaseActivity() {
        this.context = this;
        this.laboratoryApp = LaboratoryApp.getInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only when the activity is re-created from saved state. It reads back the user id
        // stored by onSaveInstanceState, loads that user's saved login JSON from the per-user
        // preferences and puts it back on the app. A blank id, or JSON that yields no object,
        // leaves the app's login info untouched.
        if (null != savedInstanceState) {
            String userId = savedInstanceState.getString("UserId", "");
            if (!StringUtil.isBlank(userId)) {
                SharedPreferences preferences = SharedPrefsProvider.getUserPreferences(context, userId);
                String localLoginInfoJsonString = preferences.getString("pref_local_login_info", "");
                LoginInfo localLoginInfo = JsonUtil.parseObject(localLoginInfoJsonString, LoginInfo.class);
                if (null != localLoginInfo) {
                    laboratoryApp.setLoginInfo(localLoginInfo);
                    // 排序服务器
                    AppUtil.sortProxyServers(localLoginInfo.getFreeServerInfos(), localLoginInfo.getVipServerInfos());
                }
            }
        }
        // Screens draw their own title bars, so the support action bar is hidden when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        fragmentManager = getSupportFragmentManager();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // 启动服务
        AppUtil.startAdService(this);
        // 绑定服务
        Intent loadIntent = new Intent(this, LoadAdService.class);
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives asynchronously in
        // serviceConnection, so loadAdBinder can still be null for a while after onStart.
        bindService(loadIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers this screen with the app each time it returns to the foreground.
        laboratoryApp.setCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The binder may not have arrived yet, hence the null check. unbindService matches the
        // bindService call made in onStart.
        if (null != loadAdBinder) {
            // 解除服务监听器
            loadAdBinder.unregisterListener(serviceListener);
        }
        // 解除服务绑定
        unbindService(serviceConnection);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the phone-level user id under "UserId", the key onCreate reads back. A blank id is
        // not written, so no restore happens later.
        String userId = SharedPrefsProvider.getPhoneConfigPreferences(context).getString("pref_local_userid", "");
        if (!StringUtil.isBlank(userId)) {
            outState.putString("UserId", userId);
        }
    }

    /**
     * 显示弹出框
     * verifyType: 验证类型
     */
    public void showAlert(final VerifyType verifyType, final ActionListener listener) {
        // TOKEN_VERIFY builds a non-cancelable dialog with a captcha image, a refresh icon and a
        // code field. Any type other than the two handled here shows nothing.
        if (verifyType == VerifyType.TOKEN_VERIFY) {// 令牌验证
            final LaboratoryDialog.Builder alertBuilder = new LaboratoryDialog.Builder(this);
            alertBuilder.setCancelable(false);
            View customView = LayoutInflater.from(BaseActivity.this).inflate(R.layout.layout_token_alert_dialog, null);
            final ImageView tokenImageView = customView.findViewById(R.id.alert_dialog_token_iv);
            final ImageView refreshImageView = customView.findViewById(R.id.alert_dialog_token_refresh_iv);
            final EditText codeEditText = customView.findViewById(R.id.alert_dialog_token_et);
            alertBuilder.setCustomView(customView);

            alertBuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertBuilder.setPositiveButton("验证", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A blank code shows a toast and returns without sending anything. Otherwise
                    // submitAuthCode sends the code and dismisses the dialog only once the request
                    // succeeds.
                    final String authCodeStr = codeEditText.getText().toString();
                    if (StringUtil.isBlank(authCodeStr)) {
                        Toast.makeText(context, "验证码不能输入", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    submitAuthCode(authCodeStr, dialog, listener);
                }
            });
            alertBuilder.show();
            // 刷新
            refreshImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon's tag acts as a busy flag: false while a captcha request runs and
                    // true otherwise, so taps during a load are ignored.
                    boolean canRefresh = (boolean) refreshImageView.getTag();
                    if (canRefresh) {
                        loadCaptcha(refreshImageView, tokenImageView);
                    }
                }
            });
            // The tag must be a Boolean before any tap arrives, because the click handler casts
            // it. Setting it here on the UI thread, right after showing the dialog, covers that.
            refreshImageView.setTag(true);
            // Loads the first captcha as soon as the dialog is up.
            loadCaptcha(refreshImageView, tokenImageView);
        } else if (verifyType == VerifyType.ACCCOUNT_FREEZE) {
            // 账号冻结
            LaboratoryDialog.Builder alertBuilder = new LaboratoryDialog.Builder(this);
            // The frozen-account dialog cannot be cancelled. "Close" dismisses it and exits the
            // app, while "Contact us" opens a mail chooser with no body.
            alertBuilder.setCancelable(false);
            alertBuilder.setTitle("系统警告");
            alertBuilder.setMessage("您可能存在作弊行为，账号已被系统自动封禁，通常一天后会自动解封，如果一直封禁请联系我们。");
            alertBuilder.setPositiveButton("联系我们", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.my_email));
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.select_email_app)));
                }
            });
            alertBuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppUtil.exitApp(context);
                }
            });
            alertBuilder.show();
        }
    }

    /**
     * 加载验证码图片
     */
    private void loadCaptcha(final ImageView refreshImageView, final ImageView imageView) {
        // 加载期间刷新按钮不可点击
        refreshImageView.setTag(false);

        // Spins the refresh icon about its centre one full turn every 600 ms, linearly and without
        // end, until onFinish cancels it.
        final RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(600);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
        refreshImageView.startAnimation(rotateAnimation);
        HttpRequest.forUrl(ServerConfig.getBaseUrl() + "/auth/v1/code")
                .setLogName("获取验证图片")
                .execute(new RequestCallback<byte[]>() {
                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public byte[] runInBackground(String result) {
                        // Pauses 50 ms on the background thread before decoding.
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            // ISO-8859-1 maps each char 0–255 to exactly one byte, so the response
                            // string is turned back into its raw bytes before the two decoding
                            // steps. If the encoding is unsupported, null is returned.
                            return ByteDecoder.decode(AppUtil.decodeBytes(result.getBytes("ISO-8859-1"), "ISO-8859-1"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess(byte[] jpgBytes) {
                        // Decodes the returned bytes into a bitmap for the captcha view.
                        Bitmap jpgBitmap = BitmapFactory.decodeByteArray(jpgBytes, 0, jpgBytes.length);
                        imageView.setImageBitmap(jpgBitmap);
                    }

                    @Override
                    public void onFinish() {
                        // Once the request finishes, the spinner stops and the busy flag returns
                        // to true, so refresh can be tapped again.
                        super.onFinish();
                        rotateAnimation.cancel();
                        refreshImageView.clearAnimation();
                        // 设置刷新按钮为可点击
                        refreshImageView.setTag(true);
                    }
                });
    }

    /**
     * 提交验证码
     */
    private void submitAuthCode(String authCodeStr, final DialogInterface dialog, final ActionListener listener) {
        // A modal progress dialog covers the check and is dismissed in onFinish.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "校验中，请稍后...");
        HttpRequest.forUrl(ServerConfig.getBaseUrl() + "/auth/v1/token")
                .setLogName("验证图片验证码")
                .addParam("authCode", authCodeStr)
                .execute(new RequestCallback<String>() {
                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public String runInBackground(String result) {
                        return result;
                    }

                    @Override
                    public void onSuccess(String result) {
                        // 保存Token
                        SharedPrefsProvider.getPhoneConfigPreferences(LaboratoryApp.getInstance()).edit()
                                .putString("pref_local_user_token", result).commit();

                        listener.onAction();
                        dialog.dismiss();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        progressDialog.dismiss();
                    }
                });
    }
}
