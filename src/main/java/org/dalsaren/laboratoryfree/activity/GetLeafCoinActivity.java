/*
 * Shows the user's leaf-coin balance and offers three ways to earn more: a daily check-in request,
 * an ad task built on an interstitial ad, and an invite screen. Both server calls return a
 * LoginInfo whose member and daily info replace the cached copies in laboratoryApp;
 * updateSignInButton and updateAdButton then redraw the buttons from that cache. The ad-task
 * button keeps a 60-second cooldown stored in the preference pref_local_ad_click_time.
 * completeAdTask writes that time, and updateAdButton reads it and re-posts itself on the shared
 * Handler every second until the cooldown ends. One ProgressDialog field is shared by every
 * request and by the task ad.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ufreedom.uikit.FloatingText;
import com.ufreedom.uikit.effect.ScaleFloatingAnimator;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.request.HttpRequest;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.service2.TaskCallback;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.dalsaren.laboratoryfree.util.LogUtil;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;
import org.dalsaren.laboratoryfree.util.ToastUtil;

/**
 * 获取绿叶币 页面
 * 
 */
public class GetLeafCoinActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout backLayout;
	private TextView coinText;

	/**
	 * Disabled for the day once the cached daily info says the user has checked in.
	 */
	private Button signInButton;
	private Button adButton;
	private Button inviteButton;

	/**
	 * Shows the daily ad-task count out of 10; adLine and adLayout are the row that findViews
	 * hides when the login info's isDailyMissionCtr is false.
	 */
	private TextView adText;
	private View adLine;
	private RelativeLayout adLayout;

	/**
	 * Handler that runs the once-a-second countdown refresh in updateAdButton.
	 */
	private Handler handler = new Handler();
	/**
	 * Shared by signIn, completeAdTask and loadRewardAd; each new dialog overwrites the reference
	 * held here.
	 */
	private ProgressDialog progressDialog;

	// 广告
	private AdView bannerAd;
	/**
	 * Interstitial requested at startup and shown after a successful check-in if it has loaded by
	 * then.
	 */
	private InterstitialAd interstitialAd;

	/**
	 * Order matters here: initAdView creates interstitialAd and bannerAd, which loadAds then loads, and
	 * refreshViews needs the views that findViews looked up.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_leaf_coin);

		StatusBarUtil.setStatusBarColorCompat(this, Color.WHITE);
		findViews();
		initAdView();
		loadAds();
		bindListeners();
		refreshViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The banner is shown when premium is not valid; when it is valid, the banner is invisible
		// but still takes its layout space.
		if (!AppUtil.isPremiumValid()) {
			bannerAd.setVisibility(View.VISIBLE);
		} else {
			bannerAd.setVisibility(View.INVISIBLE);
		}
	}

	private void loadAds() {
		// 载入插屏广告
		AdRequest adRequest = new AdRequest.Builder().build();
		// The check-in interstitial is requested on every launch, before the premium check below
		// can return.
		interstitialAd.loadAd(adRequest);

		// Everything below, including the banner request, runs only when isPremiumValid() returns
		// true.
		if (!AppUtil.isPremiumValid())
			return;

		// 载入横幅广告
		bannerAd.loadAd(new AdRequest.Builder().build());

		// When ad views are disabled, an extra interstitial is built here and shows itself as soon
		// as it loads, if premium is still valid at that moment.
		if (!AppUtil.isAdViewEnabled()) {
			final InterstitialAd interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(ServerConfig.getCheckInAdUnitId());
			interstitial.loadAd(new AdRequest.Builder().build());
			interstitial.setAdListener(new AdListener() {

				// 加载完成后展示
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					if (interstitial.isLoaded() && AppUtil.isPremiumValid()) {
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

	/**
	 * interstitialAd must exist before loadAds and signIn use it; the banner is pinned bottom-center of
	 * get_leafCoin_rl.
	 */
	private void initAdView() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(ServerConfig.getLottoAdUnitId());

		bannerAd = new AdView(this);
		bannerAd.setAdSize(AdSize.BANNER);
		bannerAd.setAdUnitId(ServerConfig.getFooterAdUnitId());

		RelativeLayout rl = findViewById(R.id.get_leafCoin_rl);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		rl.addView(bannerAd, params);
	}

	private void findViews() {
		backLayout = findViewById(R.id.get_leafCoin_back_rl);
		coinText = findViewById(R.id.get_leafCoin_coin_tv);

		signInButton = findViewById(R.id.get_leafCoin_item_signIn_btn);
		adButton = findViewById(R.id.get_leafCoin_item_ad_btn);
		inviteButton = findViewById(R.id.get_leafCoin_item_invate_btn);

		adText = findViewById(R.id.get_leafCoin_item_ad_tv);
		adLine = findViewById(R.id.get_leafCoin_item_ad_line_view);
		adLayout = findViewById(R.id.get_leafCoin_item_ad_rl);

		// The ad row is hidden from the start when the server flag is off; nothing later in this
		// class makes it visible again.
		if (!laboratoryApp.getLoginInfo().isDailyMissionCtr()) {
			adLine.setVisibility(View.GONE);
			adLayout.setVisibility(View.GONE);
		}
	}

	private void refreshViews() {
		updateSignInButton();
		updateAdButton();
		// The balance comes from the cached login info until a request returns a newer MemberInfo.
		coinText.setText(laboratoryApp.getLoginInfo().getMemberInfo().getLeafCoin() + "");
	}

	private void bindListeners() {
		backLayout.setOnClickListener(this);
		signInButton.setOnClickListener(this);
		adButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_leafCoin_back_rl:
			this.finish();
			break;

		case R.id.get_leafCoin_item_ad_btn: // 领取广告任务
			loadRewardAd();
			break;

		case R.id.get_leafCoin_item_signIn_btn:
			signIn();
			break;

		case R.id.get_leafCoin_item_invate_btn:
			// With ads enabled and the binder present, the invite screen opens only from the ad's
			// completion callback; otherwise it opens at once.
			if (AppUtil.isAdViewEnabled() && loadAdBinder != null) {
				loadAdBinder.showAd(new TaskCallback() {
					@Override public void onComplete() {
						startActivity(new Intent(context, InviteActivity.class));
					}
				});
			} else {
				startActivity(new Intent(context, InviteActivity.class));
			}
			break;
		}
	}

	private void updateSignInButton() {
		// This only disables the button; nothing in this class switches it back to clickable.
		if (laboratoryApp.getLoginInfo().getEveryDayInfo().isPunch()) {
			signInButton.setText("已签到");
			signInButton.setClickable(false);

			signInButton.setBackgroundResource(R.drawable.btn_endable);
		}
	}

	private void updateAdButton() {
		// A count of zero or less ends the task for the day, whatever the cooldown says.
		if (laboratoryApp.getLoginInfo().getEveryDayInfo().getClickAdCount() <= 0) {

			adButton.setText("次数用尽");
			adButton.setClickable(false);

			adButton.setBackgroundResource(R.drawable.btn_endable);

		} else {
			// A missing preference defaults to exactly 60 s ago, so the cooldown reads as already
			// over and the button is enabled.
			long startTime = laboratoryApp.getPreferences().getLong("pref_local_ad_click_time",
					System.currentTimeMillis() - 60 * 1000);
			long times = System.currentTimeMillis() - startTime;

			// Example: a click stored 20000 ms ago gives times 20000 and leftTime (60000 - 20000)
			// / 1000 = 40, so the button reads 剩余40秒 and is checked again 1 s later.
			if (times < 60 * 1000) {
				int leftTime = (int) ((60 * 1000 - times) / 1000);
				adButton.setText("剩余" + leftTime + "秒");
				adButton.setClickable(false);

				adButton.setBackgroundResource(R.drawable.btn_endable);

				// Each pass during the cooldown schedules one more pass, so the text counts down
				// and switches to 获取任务 once 60 s have gone by.
				handler.postDelayed(new Runnable() {
					@Override public void run() {
						updateAdButton();
					}
				}, 1000);

			} else {
				adButton.setText("获取任务");
				adButton.setClickable(true);

				adButton.setBackgroundResource(R.drawable.btn_normal);
			}
		}

		// The left number is the server's remaining count; 10 is a fixed total written into the
		// label.
		adText.setText("每日任务（" + laboratoryApp.getLoginInfo().getEveryDayInfo().getClickAdCount() + "/10）");
	}

	/**
	 * 签到
	 */
	public void signIn() {
		// Sends the user id to the check-in URL; the reply is parsed into a full LoginInfo in the
		// background step.
		HttpRequest.forUrl(ServerConfig.checkInUrl).setLogName("签到").addParam("userId",
				laboratoryApp.getLoginInfo().getMemberInfo().getUserId()).execute(new RequestCallback() {

					@Override public Object runInBackground(String result) {
						try {
							// The background step waits 3 s before parsing, which adds 3 s before
							// onSuccess runs.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return JsonUtil.parseObject(result, LoginInfo.class);
					}

					@Override public void onPrepare() {
						super.onPrepare();
						progressDialog = ProgressDialog.show(context, null, "正在获取绿叶币中，请稍后...");
					}

					@Override public void onSuccess(Object params) {
						LoginInfo loginInfo = (LoginInfo) params;

						Toast.makeText(context, "签到成功", Toast.LENGTH_SHORT).show();
						coinText.setText(loginInfo.getMemberInfo().getLeafCoin() + "");

						// The login info is updated before the button refreshes because both methods
						// read their state from it.
						laboratoryApp.getLoginInfo().setMemberInfo(loginInfo.getMemberInfo());
						laboratoryApp.getLoginInfo().setEveryDayInfo(loginInfo.getEveryDayInfo());
						updateSignInButton();
						updateAdButton();

						// The interstitial from initAdView is shown only if it has finished
						// loading by the time the reply arrives.
						if (interstitialAd.isLoaded()) {
							interstitialAd.show();
						}
					}

					@Override public void onFinish() {
						super.onFinish();
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}

					@Override public void onFailure() {

					}
				});

	}

	/**
	 * 完成广告任务
	 */
	public void completeAdTask() {
		// Reports a finished ad task for the user; like signIn, it replaces the cached member and
		// daily info with the reply.
		HttpRequest.forUrl(ServerConfig.adClickUrl).setLogName("任务完成").addParam("userId",
				laboratoryApp.getLoginInfo().getMemberInfo().getUserId()).execute(new RequestCallback() {

					@Override public Object runInBackground(String result) {
						return JsonUtil.parseObject(result, LoginInfo.class);
					}

					@Override public void onPrepare() {
						super.onPrepare();
						progressDialog = ProgressDialog.show(context, null, "努力加载中，请稍后...");
					}

					@Override public void onSuccess(Object params) {
						LoginInfo loginInfo = (LoginInfo) params;

						coinText.setText(loginInfo.getMemberInfo().getLeafCoin() + "");
						laboratoryApp.getLoginInfo().setMemberInfo(loginInfo.getMemberInfo());
						laboratoryApp.getLoginInfo().setEveryDayInfo(loginInfo.getEveryDayInfo());
						// The click time is stored before updateAdButton runs, so the button goes
						// straight into its 60 s countdown.
						laboratoryApp.getPreferences().edit().putLong("pref_local_ad_click_time", System.currentTimeMillis())
								.commit();

						updateSignInButton();
						updateAdButton();

						// Zero remaining means this was the day's last task: the reply's multiple
						// floats over the button and its reward is toasted; any other count shows
						// the fixed 20-coin text.
						if (laboratoryApp.getLoginInfo().getEveryDayInfo().getClickAdCount() == 0) {
							showFloatingText(adButton, "奖励增加" + loginInfo.getMultiple() + "倍");
							ToastUtil.showToast("获得" + loginInfo.getReward() + "个绿叶币");
						} else {
							ToastUtil.showToast("获得20个绿叶币");
						}
					}

					@Override public void onFinish() {
						super.onFinish();
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}

					@Override public void onFailure() {

					}
				});
	}

	/**
	 * 加载并展示任务插屏广告
	 * 
	 */
	private void loadRewardAd() {
		// Stays up until the ad loads or fails to load; onAdLoaded and onAdFailedToLoad each
		// dismiss it.
		progressDialog = ProgressDialog.show(this.context, null, "任务加载中，请稍后...");

		// One-element arrays let the anonymous listener change state that a plain final local
		// could not.
		final boolean[] isClicked = { false };
		final long[] limitTime = { 0 };

		final InterstitialAd taskAd = new InterstitialAd(this);
		// Each tap requests a new interstitial, using the unit id returned by
		// ServerConfig.getRandomAdUnitId().
		taskAd.setAdUnitId(ServerConfig.getRandomAdUnitId());

		AdRequest adRequest = new AdRequest.Builder().build();
		taskAd.loadAd(adRequest);
		taskAd.setAdListener(new AdListener() {

			@Override public void onAdLoaded() {
				super.onAdLoaded();
				LogUtil.logDebug("GetLeafCoinActivity", "onAdLoaded");

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// The ad is shown as soon as it loads, so the task starts without another tap.
				taskAd.show();
			}

			@Override public void onAdOpened() {
				super.onAdOpened();
				LogUtil.logDebug("GetLeafCoinActivity", "onAdOpened");
			}

			@Override public void onAdClosed() {
				super.onAdClosed();
				LogUtil.logDebug("GetLeafCoinActivity", "onAdClosed");
				// The task counts only if onAdLeftApplication() ran first and at least 3000 ms passed
				// between it and onAdClosed(); for example, 2500 ms gives the toast and no request.
				if (isClicked[0]) {
					if ((System.currentTimeMillis() - limitTime[0]) >= 1000 * 3) {
						completeAdTask();
					} else {
						Toast.makeText(context, "任务驻留时间不要少于3秒", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				LogUtil.logDebug("GetLeafCoinActivity", "onAdFailedToLoad");

				Toast.makeText(context, "任务获取失败，请稍后...", Toast.LENGTH_SHORT).show();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override public void onAdLeftApplication() {
				super.onAdLeftApplication();
				LogUtil.logDebug("GetLeafCoinActivity", "onAdLeftApplication");
				// Leaving the app from the ad is what counts as doing the task; the time is kept
				// for the stay check in onAdClosed.
				isClicked[0] = true;
				limitTime[0] = System.currentTimeMillis();
			}
		});
	}

	private void showFloatingText(View anchorView, String text) {
		// Red 18sp text that starts 30dp above the anchor and scales over 2500 ms.
		FloatingText floatingText = new FloatingText.FloatingTextBuilder(this).textColor(Color.RED)
				.textSize(AppUtil.sp2px(context, 18)).textContent(text)
				.offsetY(-AppUtil.dp2px(context, 30))
				.floatingAnimatorEffect(new ScaleFloatingAnimator(2500)).build();
		// The text is attached to the window before it starts floating from the anchor's position.
		floatingText.attach2Window();
		floatingText.startFloating(anchorView);
	}
}
