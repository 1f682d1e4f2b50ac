/*
 * Shows the logged-in member's own invite code, lets it be copied to the clipboard, and lets a
 * member who has not yet bound a code submit one. On create the views are looked up, the code and
 * either the bind row or the bound label are shown from the login info, click listeners are
 * attached, and an interstitial ad may be loaded. Binding sends the user id and the typed code to
 * the server and shows a progress dialog while the request runs. It then parses the returned
 * member record, stores it back into the login info and switches the screen to its bound state.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.bean.MemberInfo;
import org.dalsaren.laboratoryfree.request.HttpRequest;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;
import org.dalsaren.laboratoryfree.util.StringUtil;

public class InviteActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout backRl;
    private TextView myCodeTv;
    private TextView copyCodeTv;
    private LinearLayout bindLl;
    private EditText codeInputEt;
    private Button bindBtn;
    private TextView boundTv;
    /**
     * Created in the request's onPrepare and dismissed in onFinish, and only if it exists and is
     * still showing at that point.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.colorGreen));
        // Must run before showInviteCode and setListeners, since both use the view fields this
        // call fills.
        bindViews();
        showInviteCode();
        setListeners();
        loadAd();
    }

    private void loadAd() {
        // The interstitial is requested only when both conditions hold (premium is valid and the
        // ad view setting is off); in every other case no ad is loaded.
        if (AppUtil.isPremiumValid() && !AppUtil.isAdViewEnabled()) {
            final InterstitialAd interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(ServerConfig.getVideoAdUnitId());
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Shows the interstitial as soon as it reports loaded, checking isLoaded again
                    // before show.
                    if(interstitialAd.isLoaded()){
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

    private void bindViews() {
        backRl = findViewById(R.id.invite_back_rl);
        myCodeTv = findViewById(R.id.invite_my_code_tv);
        copyCodeTv = findViewById(R.id.invite_my_code_copy_tv);
        bindLl = findViewById(R.id.invite_code_bind_ll);
        codeInputEt = findViewById(R.id.invite_code_bind_et);
        bindBtn = findViewById(R.id.invite_code_bind_btn);
        boundTv = findViewById(R.id.invite_code_have_bind_tv);
    }

    private void showInviteCode() {
        // The displayed code and the choice between the bind row and the bound label both come
        // from the member record held in the login info, so they reflect whatever was last stored
        // there, including a record stored by bindSucceeded.
        myCodeTv.setText(laboratoryApp.getLoginInfo().getMemberInfo().getInviteCode());
        if(laboratoryApp.getLoginInfo().getMemberInfo().isBindInviteCode()){
            bindLl.setVisibility(View.GONE);
            boundTv.setVisibility(View.VISIBLE);
        } else {
            bindLl.setVisibility(View.VISIBLE);
            boundTv.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        backRl.setOnClickListener(this);
        copyCodeTv.setOnClickListener(this);
        bindBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.invite_back_rl:
                finish();
                break;
            case R.id.invite_my_code_copy_tv:
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the same invite code that showInviteCode displays, read again from the
                // login info at click time.
                cm.setText(LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getInviteCode());
                Toast.makeText(InviteActivity.this, "您的邀请码已复制到剪切板", Toast.LENGTH_SHORT).show();
                break;
            case R.id.invite_code_bind_btn:
                bindInviteCode();
                break;
        }
    }

    private void bindInviteCode() {
        String inviteCode = codeInputEt.getText().toString();
        // A blank entry sends no request and only shows a toast; any non-blank text is sent to the
        // server exactly as typed, without trimming.
        if (!StringUtil.isBlank(inviteCode)) {
            HttpRequest.forUrl(ServerConfig.bindInviteCodeUrl)
                    .setLogName("邀请码")
                    .addParam("userId", laboratoryApp.getLoginInfo().getMemberInfo().getUserId())
                    .addParam("inviteCode", inviteCode)
                    .execute(new RequestCallback<MemberInfo>() {
                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onPrepare() {
                            super.onPrepare();
                            // The dialog is stored in the field so onFinish can close it whether
                            // the request succeeds or fails.
                            progressDialog = ProgressDialog.show(context, null, "正在加载中，请稍后...");
                        }

                        @Override
                        public MemberInfo runInBackground(String responseStr) {
                            // Turns the raw response string into the MemberInfo that onSuccess
                            // receives.
                            return parseMemberInfo(responseStr);
                        }

                        @Override
                        public void onSuccess(MemberInfo result) {
                            bindSucceeded(result);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // The null and isShowing checks keep onFinish from failing if
                            // onPrepare never created the dialog or it was already closed.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
        } else {
            Toast.makeText(this, "您输入的邀请码为空", Toast.LENGTH_SHORT).show();
        }
    }

    private MemberInfo parseMemberInfo(String responseStr) {
        // Expects a top-level JSON object whose memberInfo field holds the member record, e.g.
        // {"memberInfo":{...}}; that field is read as a string and mapped onto MemberInfo.
        JSONObject jsonObject = JSON.parseObject(responseStr);
        return JsonUtil.parseObject(jsonObject.getString("memberInfo"), MemberInfo.class);
    }

    private void bindSucceeded(MemberInfo memberInfo) {
        // Replaces the member record in the shared login info, so screens that read it later, such
        // as this one on its next start, see the bound state; the view swap below matches the
        // bound branch of showInviteCode.
        laboratoryApp.getLoginInfo().setMemberInfo(memberInfo);
        Toast.makeText(context, "邀请码绑定成功", Toast.LENGTH_SHORT).show();
        bindLl.setVisibility(View.GONE);
        boundTv.setVisibility(View.VISIBLE);
    }
}
