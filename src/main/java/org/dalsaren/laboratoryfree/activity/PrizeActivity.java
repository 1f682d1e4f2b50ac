/*
 * Shows the member's check-in progress and two ways to draw a prize, and calls the server to claim
 * the check-in reward or run a draw. onCreate binds the views, builds and loads the ads and wires
 * the click handlers. onResume sets the banner's visibility and redraws every counter from the
 * member info held by laboratoryApp. Both server calls copy the member info from their response
 * into that shared login info and then call refreshView, so the screen shows the latest server
 * answer. When AppUtil.isAdViewEnabled() is true and loadAdBinder exists, several handlers first
 * play an ad and only continue in its completion callback.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.bean.PrizeInfo;
import org.dalsaren.laboratoryfree.request.HttpRequest;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.service2.TaskCallback;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;
import org.dalsaren.laboratoryfree.util.ToastUtil;
import org.dalsaren.laboratoryfree.view.MultiScrollNumber;
import org.dalsaren.laboratoryfree.view.SinginView;

public class PrizeActivity extends BaseActivity {
    /**
     * Parent layout that initAds adds the banner to, so findViews must have bound it before
     * initAds runs.
     */
    private RelativeLayout adContainer;
    private RelativeLayout backLayout;
    private SinginView signInView;
    private Button signInButton;
    private TextView signInLotteryCountText;
    private RelativeLayout goSignInLayout;

    private RelativeLayout lotterySignInLayout;
    private RelativeLayout lotteryCoinLayout;
    private RelativeLayout historyLayout;
    private TextView lotterySignInIconText;
    private TextView lotteryCoinIconText;
    /**
     * Scrolling number that shows the check-in count; refreshView sets both its value and its
     * scroll speed.
     */
    private MultiScrollNumber signInDayNumber;

    /**
     * Interstitial built in initAds and requested once in loadAds. It is shown after a successful
     * reward claim, but only if it has finished loading by then.
     */
    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Holds the dialog from the most recent request's onPrepare; that request's onFinish dismisses
     * whatever this field refers to.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize);
        StatusBarUtil.setStatusBarColor(this, Color.parseColor("#262626"));
        // Order matters: findViews binds adContainer before initAds adds the banner to it, and
        // initAds creates the ads before loadAds requests them.
        findViews();
        initAds();
        loadAds();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is visible only while AppUtil.isPremiumValid() is true. INVISIBLE keeps its
        // space in the layout rather than collapsing it.
        if (AppUtil.isPremiumValid()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.INVISIBLE);
        }
        // The views are redrawn from the shared member info each time the screen returns to the
        // front, not only when it is created.
        refreshView();
    }

    private void loadAds() {
        // The tab interstitial is requested in every case; everything below runs only when
        // AppUtil.isPremiumValid() is true.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        if (!AppUtil.isPremiumValid()) {
            return;
        }
        adView.loadAd(new AdRequest.Builder().build());
        // With the ad view flag off, a second interstitial for the extra ad unit is loaded. Only
        // this local variable and its listener hold it.
        if (!AppUtil.isAdViewEnabled()) {
            final InterstitialAd interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(ServerConfig.getExtraAdUnitId());
            interstitial.loadAd(new AdRequest.Builder().build());
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Shows the ad as soon as it loads, so it appears on opening the screen
                    // without any tap.
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });

        }
    }

    private void initAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(ServerConfig.getTabAdUnitIdPlain());
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(ServerConfig.getFloatAdUnitId());
        // The banner is sized to its content and pinned to the bottom centre of adContainer.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adContainer.addView(adView, params);
    }

    private void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A claim needs at least 7 check-ins and the member's isCheckInReward flag set,
                // the same test refreshView uses to enable the button. It is repeated here so a
                // tap claims nothing when the test fails, whatever the button's clickable state.
                if (laboratoryApp.getLoginInfo().getMemberInfo().getCheckInTimes() >= 7
                        && laboratoryApp.getLoginInfo().getMemberInfo().isCheckInReward()) {
                    claimCheckInReward();
                }
            }
        });
        goSignInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the ad view flag on and a binder present, GetLeafCoinActivity opens only in
                // the ad's onComplete; otherwise it opens at once. The draw and history handlers
                // below follow the same pattern.
                if (AppUtil.isAdViewEnabled() && loadAdBinder != null) {
                    loadAdBinder.showAd(new TaskCallback() {
                        @Override
                        public void onComplete() {
                            Intent intent = new Intent(context, GetLeafCoinActivity.class);
                            startActivity(intent);
                        }
                    });
                }else {
                    Intent intent = new Intent(context, GetLeafCoinActivity.class);
                    startActivity(intent);
                }
            }
        });
        lotterySignInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Draw type "1" goes ahead only with at least one lottery chance; with zero, only
                // a toast is shown.
                if (laboratoryApp.getLoginInfo().getMemberInfo().getLottoChance() >= 1) {
                    if (AppUtil.isAdViewEnabled() && loadAdBinder != null) {
                        loadAdBinder.showAd(new TaskCallback() {
                            @Override
                            public void onComplete() {
                                drawLottery("1");
                            }
                        });
                    }else {
                        drawLottery("1");
                    }
                } else {
                    ToastUtil.showToast("您的抽奖次数不足");
                }
            }
        });
        lotteryCoinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Draw type "2" needs the leaf coin count to be at least lottoChanceCost. For
                // example, with a cost of 30, a count of 30 passes and 29 only shows a toast.
                if (laboratoryApp.getLoginInfo().getMemberInfo().getLeafCoin() >= laboratoryApp.getLoginInfo().getMemberInfo().getLottoChanceCost()) {
                    if (AppUtil.isAdViewEnabled() && loadAdBinder != null) {
                        loadAdBinder.showAd(new TaskCallback() {
                            @Override
                            public void onComplete() {
                                drawLottery("2");
                            }
                        });
                    } else {
                        drawLottery("2");
                    }
                } else {
                    ToastUtil.showToast("您的绿叶币数量不足");
                }
            }
        });
        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.isAdViewEnabled() && loadAdBinder != null) {
                    loadAdBinder.showAd(new TaskCallback() {
                        @Override
                        public void onComplete() {
                            Intent intent = new Intent(context, PrizeHistoryActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    Intent intent = new Intent(context, PrizeHistoryActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void refreshView() {
        // Every value set here is derived from the member info in laboratoryApp, so this must run
        // again whenever that info is replaced.
        int checkInDays = laboratoryApp.getLoginInfo().getMemberInfo().getCheckInTimes();
        signInView.setSelectedCount(checkInDays);
        signInDayNumber.setNumber(checkInDays);
        signInDayNumber.setScrollVelocity(20);
        // Below 7 check-ins, the text shows how many remain in the green, enlarged span. For
        // example, with 5 days it shows 7 - 5 = 2.
        if (checkInDays < 7) {
            signInLotteryCountText.setText(Html.fromHtml("再签到<font color='#479A5E'><big> " + (7 - checkInDays) + " </big></font>次可获取抽奖机会"));
        } else {
            signInLotteryCountText.setText("累计签到任务完成，快领取奖励吧！");
        }
        // These two texts show the current chance count and the coin price of one draw.
        lotterySignInIconText.setText(Html.fromHtml("您有<font color='#479A5E'><big> " + laboratoryApp.getLoginInfo().getMemberInfo().getLottoChance() + " </big></font>次抽奖机会"));
        lotteryCoinIconText.setText(Html.fromHtml("<font color='#479A5E'><big> " + laboratoryApp.getLoginInfo().getMemberInfo().getLottoChanceCost() + " </big></font>绿叶币抽奖"));
        // Same test as the click handler. When it fails, the button is made unclickable and given
        // the disabled background.
        if (checkInDays >= 7 && laboratoryApp.getLoginInfo().getMemberInfo().isCheckInReward()) {
            signInButton.setClickable(true);
            signInButton.setBackgroundResource(R.drawable.btn_normal);
        } else {
            signInButton.setClickable(false);
            signInButton.setBackgroundResource(R.drawable.btn_endable);
        }
    }

    /**
     * All twelve view fields are bound here. setListeners and refreshView use them without null
     * checks, so this must run first.
     */
    private void findViews() {
        adContainer = findViewById(R.id.prize_rl);
        backLayout = findViewById(R.id.prize_back_rl);
        signInDayNumber = findViewById(R.id.prize_sigin_day_msn);
        signInView = findViewById(R.id.prize_sigin_sv);
        signInButton = findViewById(R.id.prize_sigin_btn);
        signInLotteryCountText = findViewById(R.id.prize_sigin_lottery_count_tv);
        goSignInLayout = findViewById(R.id.prize_go_singin_rl);
        lotterySignInLayout = findViewById(R.id.prize_lottery_singin_rl);
        lotteryCoinLayout = findViewById(R.id.prize_lottery_coin_rl);
        historyLayout = findViewById(R.id.prize_history_rl);
        lotterySignInIconText = findViewById(R.id.prize_lottery_singin_icon_tv);
        lotteryCoinIconText = findViewById(R.id.prize_lottery_coin_icon_tv);
    }

    /**
     * Requests the check-in reward. The object runInBackground returns is cast to LoginInfo in
     * onSuccess, so the two must agree on type.
     */
    private void claimCheckInReward() {
        HttpRequest.forUrl(ServerConfig.checkInRewardUrl)
                .setLogName("连续签到奖励领取")
                .execute(new RequestCallback() {

                    @Override
                    public void onSuccess(Object object) {
                        LoginInfo loginInfo = (LoginInfo) object;
                        handleInfo(loginInfo);
                    }

                    @Override
                    public Object runInBackground(String content) {
                        return parseInfo(content);
                    }

                    @Override
                    public void onPrepare() {
                        super.onPrepare();
                        // ProgressDialog.show both creates and displays the dialog; the field
                        // keeps it so onFinish can dismiss it.
                        progressDialog = ProgressDialog.show(context, null, "正在领取奖励，请稍后...");
                    }

                    public LoginInfo parseInfo(String content) {
                        try {
                            // Waits three seconds before parsing, which keeps the progress dialog
                            // up that much longer. An interrupt only prints the stack trace, and
                            // parsing still happens.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return JsonUtil.parseObject(content, LoginInfo.class);
                    }

                    public void handleInfo(LoginInfo loginInfo) {
                        ToastUtil.showToast("奖励领取成功");
                        // Only the member info from the response is copied into the shared login
                        // info, and then the counters and the button are redrawn from it.
                        laboratoryApp.getLoginInfo().setMemberInfo(loginInfo.getMemberInfo());
                        refreshView();
                        // The interstitial is shown only if its load has already completed;
                        // otherwise the claim finishes without an ad.
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });
    }

    /**
     * type is sent as the request parameter: "1" from the chance-based button and "2" from the
     * coin-based one. The parsed response updates the member info and carries the prize on to
     * LotteryActivity.
     */
    private void drawLottery(String type) {
        HttpRequest.forUrl(ServerConfig.lottoRunUrl)
                .setLogName("抽奖")
                .addParam("type", type)
                .execute(new RequestCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        LoginInfo loginInfo = (LoginInfo) object;
                        handleInfo(loginInfo);
                    }

                    @Override
                    public Object runInBackground(String content) {
                        return parseInfo(content);
                    }

                    @Override
                    public void onPrepare() {
                        super.onPrepare();
                        // The dialog covers the time from sending the request to onFinish.
                        progressDialog = ProgressDialog.show(context, null, "正在准备数据，请稍后...");
                    }

                    public LoginInfo parseInfo(String content) {
                        return JsonUtil.parseObject(content, LoginInfo.class);
                    }

                    public void handleInfo(LoginInfo loginInfo) {
                        laboratoryApp.getLoginInfo().setMemberInfo(loginInfo.getMemberInfo());
                        // refreshView runs before LotteryActivity starts, so the chance and coin
                        // counts are already updated when the user comes back.
                        refreshView();
                        // The PrizeInfo goes into the extras under the key PRIZEINFO, which
                        // LotteryActivity must read with the same key. putParcelable requires
                        // PrizeInfo to be Parcelable.
                        PrizeInfo prizeInfo = loginInfo.getLottoInfo();
                        Intent intent = new Intent(context, LotteryActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("PRIZEINFO", prizeInfo);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });
    }
}
