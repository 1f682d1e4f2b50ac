/*
 * Binds an email to the account of this device. The "isFromSplash" extra decides whether the
 * screen shows a back button or a skip link; from the splash, skip, the back key and a successful
 * bind all open MainActivity and forward the "ipSuccess" extra. sendEmailCode validates the
 * address, asks the server for a code and stores the send time; updateCodeButton turns that time
 * into a two-minute cooldown that ticks once a second through handler. bindEmail posts the email
 * and code, then on success refreshes server order, member and login info and VIP info before
 * leaving. showAdIfAllowed may also show an interstitial ad on entry.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.bean.MemberInfo;
import org.dalsaren.laboratoryfree.bean.ProxyServerInfo;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.request.HttpRequest;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;
import org.dalsaren.laboratoryfree.util.StringUtil;

public class BindEmailActivity extends BaseActivity implements View.OnClickListener {
    
    private RelativeLayout backRl;
    private EditText emailEditText;
    private EditText codeEditText;
    private Button codeButton;
    private Button bindButton;
    private TextView jumpTextView;
    /**
     * Read from the "isFromSplash" extra, false by default.
     */
    private boolean fromSplash;
    /**
     * Read from the "ipSuccess" extra, true by default; it is only passed on to MainActivity.
     */
    private boolean ipSuccess;
    private ProgressDialog progressDialog;
    /**
     * Created on the main thread with the activity and drives the once-a-second countdown;
     * onDestroy clears it.
     */
    private Handler handler = new Handler();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email);
        fromSplash = getIntent().getBooleanExtra("isFromSplash", false);
        ipSuccess = getIntent().getBooleanExtra("ipSuccess", true);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.colorYellow));
        initViews();
        if (fromSplash) {
            backRl.setVisibility(View.GONE);
            jumpTextView.setVisibility(View.VISIBLE);
        } else {
            backRl.setVisibility(View.VISIBLE);
            jumpTextView.setVisibility(View.GONE);
        }
        // Called before the listeners are bound, so a cooldown still running from an earlier visit
        // shows at once.
        updateCodeButton();
        bindClickListeners();
        showAdIfAllowed();
    }

    private void showAdIfAllowed() {
        // An interstitial is loaded only when the premium check is true and the ad-view check is
        // false.
        if (AppUtil.isPremiumValid() && !AppUtil.isAdViewEnabled()) {
            final InterstitialAd interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(ServerConfig.getSplashAdUnitId());
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
            // The ad is shown as soon as it finishes loading; the isLoaded check guards the call
            // to show.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
        }
    }

    private void bindClickListeners() {
        backRl.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        jumpTextView.setOnClickListener(this);
    }

    private void updateCodeButton() {
        // The default of now minus two minutes makes the interval at least two minutes when no
        // code was ever sent, so the button starts enabled.
        long lastClickTime = laboratoryApp.getPreferences().getLong("pref_local_bind_email_click_time", System.currentTimeMillis() - (2 * 60 * 1000));
        long interval = System.currentTimeMillis() - lastClickTime;
        if (interval < 2 * 60 * 1000) {
            // Integer division truncates the remaining seconds. For example, a code sent 45 s ago
            // gives interval 45000, and (120000 − 45000) / 1000 = 75 shows "剩余75秒"; 119.5 s left
            // would show 119.
            int leftSecond = (int) ((2 * 60 * 1000 - interval) / 1000);
            codeButton.setText("剩余" + leftSecond + "秒");
            codeButton.setClickable(false);
            codeButton.setBackgroundResource(R.drawable.btn_endable);
            // Re-runs itself once a second; the loop ends after the two-minute cooldown has passed
            // or when the screen closes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCodeButton();
                }
            }, 1000);
        } else {
            codeButton.setText("获取验证码");
            codeButton.setClickable(true);
            codeButton.setBackgroundResource(R.drawable.btn_buy1);
        }
    }

    private void initViews() {
        backRl = findViewById(R.id.bindEmail_back_rl);
        emailEditText = findViewById(R.id.bindEmail_email_et);
        codeEditText = findViewById(R.id.bindEmail_code_et);
        codeButton = findViewById(R.id.bindEmail_code_btn);
        bindButton = findViewById(R.id.bindEmail_bind_btn);
        jumpTextView = findViewById(R.id.bindEmail_jump_tv);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all four views and dispatches on the view id.
        switch (v.getId()) {
            case R.id.bindEmail_back_rl:
                finish();
                break;
            case R.id.bindEmail_jump_tv:
                // Skipping opens MainActivity with ipSuccess and finishes, so back does not return
                // here.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("ipSuccess", ipSuccess);
                startActivity(intent);
                finish();
                break;
            case R.id.bindEmail_code_btn:
                sendEmailCode();
                break;
            case R.id.bindEmail_bind_btn:
                bindEmail();
                break;
        }
    }

    private void sendEmailCode() {
        final String email = emailEditText.getText().toString();
        // A blank or malformed address shows a toast and sends no request.
        if (StringUtil.isBlank(email)) {
            Toast.makeText(context, "您输入的邮箱为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!StringUtil.isEmail(email)) {
            Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
            return;
        }

        HttpRequest.forUrl(ServerConfig.emailTokenUrl)
                .setLogName("发送邮箱验证码")
                .addParam("deviceId", AppUtil.getDeviceId(this))
                .addParam("email", email)
                .execute(new RequestCallback<String>() {
                    @Override
                    public void onPrepare() {
                        super.onPrepare();
                        // progressDialog is a shared field that each request overwrites; onFinish
                        // dismisses whichever dialog is current if it is showing.
                        progressDialog = ProgressDialog.show(context, null, "正在加载中，请稍后...");
                    }

                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public String runInBackground(String result) {
                        return result;
                    }

                    @Override
                    public void onSuccess(String result) {
                        Toast.makeText(context, "验证码发送成功", Toast.LENGTH_SHORT).show();
                        // The send time is stored only on success, so a failed send starts no
                        // cooldown. commit() writes it synchronously, so the updateCodeButton call
                        // that follows reads it back and starts the countdown at 120 s.
                        laboratoryApp.getPreferences().edit()
                                .putLong("pref_local_bind_email_click_time", System.currentTimeMillis())
                                .commit();
                        updateCodeButton();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    private void bindEmail() {
        // Both inputs are trimmed. The checks run in order (blank email, bad format, blank code),
        // and the first one that fails shows a toast and stops.
        final String email = emailEditText.getText().toString().trim();
        final String code = codeEditText.getText().toString().trim();
        if (StringUtil.isBlank(email)) {
            Toast.makeText(context, "您输入的邮箱为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!StringUtil.isEmail(email)) {
            Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtil.isBlank(code)) {
            Toast.makeText(context, "您输入的验证码为空", Toast.LENGTH_SHORT).show();
            return;
        }
        HttpRequest.forUrl(ServerConfig.bindEmailUrl)
                .setLogName("邮箱绑定")
                .addParam("deviceId", AppUtil.getDeviceId(this))
                .addParam("email", email)
                .addParam("checkToken", code)
                .execute(new RequestCallback<String>() {
                    @Override
                    public void onPrepare() {
                        super.onPrepare();
                        progressDialog = ProgressDialog.show(context, null, "正在加载中，请稍后...");
                    }

                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public String runInBackground(String result) {
                        return result;
                    }

                    @Override
                    public void onSuccess(String result) {
                        // The reply is parsed as a JSON object with freeServerInfos,
                        // vipServerInfos and memberInfo keys. The two server lists are sorted
                        // before the member info is applied.
                        JSONObject resultJson = JSON.parseObject(result);
                        // 排序服务器
                        AppUtil.sortProxyServers(JsonUtil.parseList(resultJson.getString("freeServerInfos"), ProxyServerInfo.class),
                                JsonUtil.parseList(resultJson.getString("vipServerInfos"), ProxyServerInfo.class));
                        MemberInfo memberInfo = JsonUtil.parseObject(resultJson.getString("memberInfo"), MemberInfo.class);
                        // 登录信息, 1. 会员信息对象, 2. 服务器信息
                        laboratoryApp.getLoginInfo().setMemberInfo(memberInfo);
                        String loginInfoJsonString = JSON.toJSONString(laboratoryApp.getLoginInfo());
                        // 保存登录信息json对象
                        AppUtil.saveLoginInfo(context, memberInfo.getUserId(), loginInfoJsonString);
                        // VIP dates are saved together with the server time taken from the current
                        // login info.
                        AppUtil.saveVipInfo(memberInfo.getVipStartTime(), memberInfo.getVipEndTime(), laboratoryApp.getLoginInfo().getServerTime(), memberInfo.getVipType());
                        Toast.makeText(context, "邮箱绑定成功", Toast.LENGTH_SHORT).show();
                        // From the splash the flow continues to MainActivity; otherwise the screen
                        // simply returns to its caller.
                        if (fromSplash) {
                            Intent intent = new Intent(BindEmailActivity.this, MainActivity.class);
                            intent.putExtra("ipSuccess", ipSuccess);
                            startActivity(intent);
                            finish();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cooldown countdown re-posts itself every second; a closed screen stops it.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back from the splash flow opens MainActivity with ipSuccess, as the skip link does. The
        // key event is still passed on to the default handling afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && fromSplash) {
            Intent intent = new Intent(BindEmailActivity.this, MainActivity.class);
            intent.putExtra("ipSuccess", ipSuccess);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
