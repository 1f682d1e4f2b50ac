/*
 * Restores a member's service on this device from an email address. The user first requests a
 * verification code sent to that email, then submits the email together with the code to get back
 * member, VIP and proxy server data. Each successful code send stores its time in preferences, and
 * refreshCodeButton reads that time to lock the code button for 120 seconds, counting down once a
 * second through the handler. A successful bind parses the JSON reply, updates the app-wide login
 * info, persists it and closes the screen. Both requests share one progress dialog field, which is
 * shown on prepare and dismissed on finish, and an interstitial ad may appear once it loads.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.bean.EveryDayInfo;
import org.dalsaren.laboratoryfree.bean.MemberInfo;
import org.dalsaren.laboratoryfree.bean.ProxyServerInfo;
import org.dalsaren.laboratoryfree.request.HttpRequest;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;
import org.dalsaren.laboratoryfree.util.StringUtil;

import java.util.List;

public class BindServiceActivity extends BaseActivity implements View.OnClickListener {

    /* ui */
    private Button codeButton;
    private Button bindButton;
    private RelativeLayout backLayout;
    private EditText emailInput, codeInput;
    /**
     * Created with the activity on the main thread, so the countdown ticks posted to it run on the
     * UI thread and can change codeButton directly.
     */
    private Handler handler = new Handler();
    /**
     * Holds the loading dialog of whichever request is running; it stays null until a request
     * first prepares, which is why onFinish checks it before dismissing.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_service);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.colorYellow));

        findViews();
        refreshCodeButton();
        setListeners();
        initAds();
    }

    /**
     * Skips ads when they are switched off or a premium period is valid; otherwise it loads an
     * interstitial and shows it as soon as it finishes loading, so the ad can appear over this
     * screen at any point after opening.
     */
    private void initAds() {
        if (!AppUtil.isAdViewEnabled()) {
            return;
        }
        if (AppUtil.isPremiumValid()) {
            return;
        }
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(ServerConfig.getOfferAdUnitId());
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // isLoaded is checked again so that show is only called on an ad that has finished
                // loading.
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


    private void setListeners() {
        backLayout.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
    }

    /**
     * Reads the last successful send time and works out how much of the 120000 ms cooldown is
     * left. With no stored time, the default is now minus the timeout; because the clock has moved
     * on by the time interval is computed, interval is at least the timeout and the button starts
     * out enabled.
     */
    private void refreshCodeButton() {
        final long timeout = 120000;
        long pre = laboratoryApp.getPreferences().getLong("pref_local_bind_service_click_time",
                System.currentTimeMillis() - timeout);
        long interval = System.currentTimeMillis() - pre;
        if (interval < timeout) {
            // Integer division truncates: a send made 45500 ms ago gives (120000 - 45500) / 1000 =
            // 74 seconds on the label, not 74.5.
            int timeRemaining = (int) ((timeout - interval) / 1000);
            codeButton.setText("剩余" + timeRemaining + "秒");
            codeButton.setClickable(false);
            codeButton.setBackgroundResource(R.drawable.btn_endable);
            // Reschedules itself every second until the interval reaches the timeout, or the
            // screen closes. It then falls through to the enabled state.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshCodeButton();
                }
            }, 1000);
        } else {
            codeButton.setText("获取验证码");
            codeButton.setClickable(true);
            codeButton.setBackgroundResource(R.drawable.btn_buy1);
        }
    }

    private void findViews() {
        //back button
        backLayout = findViewById(R.id.bindService_back_rl);
        //email input edittext
        emailInput = findViewById(R.id.bindService_email_et);
        //code input edittext
        codeInput = findViewById(R.id.bindService_code_et);
        //get code button
        codeButton = findViewById(R.id.bindService_code_btn);
        //bind button
        bindButton = findViewById(R.id.bindService_bind_btn);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the three views wired up in setListeners; any other id falls to
        // default and is ignored.
        switch (v.getId()) {
            case R.id.bindService_back_rl:
                finish();
                break;
            case R.id.bindService_code_btn:
                requestVerifyCode();
                break;
            case R.id.bindService_bind_btn:
                bindAccount();
                break;

            default:
                break;
        }

    }

    // request verify code
    private void requestVerifyCode() {
        // A blank email is rejected first and a malformed one second, each with its own toast, so
        // no network call is made for either.
        String email = emailInput.getText().toString();
        if (StringUtil.isBlank(email)) {
            Toast.makeText(context, "您输入的邮箱为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!StringUtil.isEmail(email)) {
            Toast.makeText(context, "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
            return;
        }
        // Posts the device id and the email to the email token endpoint; the callback shows a
        // loading dialog and records the send time on success.
        HttpRequest.forUrl(ServerConfig.emailTokenUrl).setLogName("发送邮箱验证码")
                .addParam("deviceId", AppUtil.getDeviceId(this))
                .addParam("email", email).execute(new RequestCallback() {

            @Override
            public void onSuccess(Object data) {
                // toResult passes the response through unchanged, so this cast matches the String
                // that runInBackground returns.
                onCodeSent((String) data);
            }

            @Override
            public Object runInBackground(String response) {
                return toResult(response);
            }

            @Override
            public void onPrepare() {
                super.onPrepare();
                progressDialog = ProgressDialog.show(context, null, "正在加载中，请稍后...");
            }

            public void onCodeSent(String response) {
                Toast.makeText(context, "验证码发送成功", Toast.LENGTH_SHORT).show();
                // Stores the send time under the key that refreshCodeButton reads, so the refresh
                // right after it starts a full 120-second countdown; because the time is kept in
                // preferences, the countdown also resumes if the screen is left and reopened.
                laboratoryApp.getPreferences().edit().
                        putLong("pref_local_bind_service_click_time",
                                System.currentTimeMillis()).commit();
                refreshCodeButton();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            public String toResult(String response) {
                return response;
            }

            @Override
            public void onFailure() {
            }
        });
    }

    // bind account
    private void bindAccount() {
        // Both inputs are trimmed, so spaces around them neither fail the checks nor reach the
        // server.
        String email = emailInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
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

        // Sends the device id, the email and the typed code, named checkToken, to the member
        // exchange endpoint.
        HttpRequest.forUrl(ServerConfig.exchangeMemberUrl).setLogName("会员服务找回")
                .addParam("deviceId", AppUtil.getDeviceId(this))
                .addParam("email", email)
                .addParam("checkToken", code).execute(new RequestCallback() {

            @Override
            public void onSuccess(Object data) {
                onBindSuccess((String) data);
            }

            @Override
            public Object runInBackground(String response) {
                return toResult(response);
            }

            @Override
            public void onPrepare() {
                super.onPrepare();
                progressDialog = ProgressDialog.show(context, null, "正在加载中，请稍后...");
            }

            public void onBindSuccess(String response) {

                // The reply is a JSON object whose string fields freeServerInfos, vipServerInfos,
                // memberInfo and everyDayInfo are each parsed again into beans.
                JSONObject json = JSON.parseObject(response);

                List<ProxyServerInfo> freeServers = JsonUtil.parseList(
                        json.getString("freeServerInfos"), ProxyServerInfo.class);
                List<ProxyServerInfo> payServers = JsonUtil.parseList(
                        json.getString("vipServerInfos"), ProxyServerInfo.class);

                AppUtil.sortProxyServers(freeServers, payServers);

                //会员信息
                MemberInfo memberInfo = JsonUtil.parseObject(
                        json.getString("memberInfo"), MemberInfo.class);

                //每日推荐
                EveryDayInfo everyDayInfo = JsonUtil.parseObject(
                        json.getString("everyDayInfo"), EveryDayInfo.class);

                // Member info and daily info go into the shared login info first, so the JSON
                // saved in the next step already contains them.
                laboratoryApp.getLoginInfo().setMemberInfo(memberInfo);
                laboratoryApp.getLoginInfo().setEveryDayInfo(everyDayInfo);

                // Persists the whole login info as JSON, keyed by the member's user id.
                AppUtil.saveLoginInfo(context, memberInfo.getUserId(),
                        JSON.toJSONString(laboratoryApp.getLoginInfo()));

                // VIP state is saved from the member's start time, end time and type, together
                // with the server time held in the login info rather than the device clock.
                AppUtil.saveVipInfo(memberInfo.getVipStartTime(),
                        memberInfo.getVipEndTime(), laboratoryApp.getLoginInfo().getServerTime(),
                        memberInfo.getVipType());

                Toast.makeText(context, "服务找回成功", Toast.LENGTH_SHORT).show();
                // Closes the screen only after all the data above has been stored.
                finish();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            public String toResult(String response) {
                return response;
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cooldown countdown re-posts itself every second; a closed screen stops it.
        handler.removeCallbacksAndMessages(null);
    }

}
