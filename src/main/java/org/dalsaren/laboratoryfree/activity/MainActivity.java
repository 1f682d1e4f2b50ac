/*
 * Runs the main screen of a proxy VPN client. In onStart it binds to LaboratoryService and in
 * onStop it unbinds; while bound it reads integer connection statuses through ILaboratoryService
 * and gets changes through remoteCallback, and those statuses drive ConectView and the ads. Server
 * choice, the global-mode switch and the connect button write to the shared preference store or
 * call the service. The membership held in laboratoryApp's LoginInfo decides the VIP label, the
 * server restored at start and whether ads load. State 2 can trigger a login that refreshes
 * LoginInfo and probes IPs. Remote bulletins and the results of request codes 1001 to 1004 are
 * handled here too.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.dalsaren.laboratoryfree.ILaboratoryService;
import org.dalsaren.laboratoryfree.ILaboratoryServiceCallback;
import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.LaboratoryJNI;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.SharedPrefsProvider;
import org.dalsaren.laboratoryfree.bean.BulletinInfo;
import org.dalsaren.laboratoryfree.bean.IPInfo;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.bean.MemberInfo;
import org.dalsaren.laboratoryfree.bean.ProxyServerInfo;
import org.dalsaren.laboratoryfree.service2.TaskCallback;
import org.dalsaren.laboratoryfree.request.HttpRequest;
import org.dalsaren.laboratoryfree.request.MainThreadExecutor;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.service.LaboratoryService;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.DateUtil;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.dalsaren.laboratoryfree.util.LogUtil;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;
import org.dalsaren.laboratoryfree.util.StringUtil;
import org.dalsaren.laboratoryfree.util.ToastUtil;
import org.dalsaren.laboratoryfree.view.ConectView;
import org.dalsaren.laboratoryfree.view.LaboratoryDialog;

public class MainActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * The round connect button. bindViews makes it square, and bindListeners wires its tap and
     * status callbacks to remoteService.
     */
    private ConectView connectView;

    private RelativeLayout bindServiceLayout;
    private RelativeLayout serviceLayout;
    private RelativeLayout leafCoinLayout;
    private RelativeLayout vipLayout;

    private SwitchCompat proxyModeSwitch;
    private ImageView lotteryIcon;
    private ImageView serviceCountryIcon;
    private TextView serviceNameText;
    private ImageView moreIcon;
    private ImageView vipIcon;
    private TextView vipText;

    private AdView adView;
    private InterstitialAd mInterstitialAd1;
    private InterstitialAd mInterstitialAd2;
    private InterstitialAd rewardedVideoAd;
    /**
     * Written on the request's parse path by parseLoginInfo and read on the main thread by
     * loginAndFetchIps. It is volatile so each side sees the other's latest write. It starts from
     * the launching intent's extra, defaulting to true, so the login in loginAndFetchIps runs only
     * when that extra was false or an earlier probe found no reachable IP.
     */
    private volatile boolean ipSuccess;

    /**
     * Each of these three flags is true only between the matching ad listener's onAdOpened() and
     * onAdClosed(). They are checked before another interstitial is shown, so two ads are not
     * opened over each other.
     */
    private boolean rewardedInt1open;
    private boolean rewardedInt2open;
    private boolean rewardedvideoopen;
    /**
     * Created by the 1004 result branch and dismissed by vpnCacheHandler when the network reset
     * result arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it uses
     * the main looper, and handleMessage can touch dialogs. It is also reused to delay the ad
     * shown after state 2.
     */
    private Handler vpnCacheHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // The dialog may already be gone, for example if the user left the screen, so it is
            // dismissed only when it is still showing.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            // msg.obj must hold a Boolean. The worker thread in the 1004 branch stores the result
            // of AppUtil.resetNetwork there, and the cast unboxes it.
            boolean flag = (boolean) msg.obj;
            if (flag)
            {
                ToastUtil.showToast("VPN缓存清理成功");
            } else
            {
                // On failure a non-cancelable dialog explains the manual steps. Only its button
                // closes it.
                LaboratoryDialog.Builder builder = new LaboratoryDialog.Builder(context);
                builder.setCancelable(false);
                builder.setTitle("VPN缓存清理失败");
                builder.setMessage("请手动清理，打开手机的飞行模式，等待3秒后再关闭飞行模式，VPN缓存将自动清理");
                builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }

    };

    /**
     * Stays null until onServiceConnected runs. Every caller checks for null before using it,
     * except the update button in showBulletin.
     */
    private ILaboratoryService remoteService;

    /**
     * Used by applyProxyServer when a server entry has a blank password. Both fallback fields are
     * filled in onCreate before restoreLastServer first needs them.
     */
    private String fallbackPassword;

    /**
     * Used by applyProxyServer in place of a blank encryption method from a server entry.
     */
    private String fallbackEncrypt;

    /**
     * Handles binding to LaboratoryService. After each successful bind it syncs the button with
     * the current status, then registers remoteCallback so later changes arrive by push.
     */
    private ServiceConnection remoteServiceConnection = new ServiceConnection()
    {

        /**
         * 绑定服务成功并成功绑定，获取当前连接状态
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // 绑定远程服务
            remoteService = ILaboratoryService.LaboratoryServiceStub.asInterface(service);
            try
            {
                // Reads the status once so the button shows the right state at once.
                // applyConnectState draws it without the transitions that remoteCallback uses for
                // live changes.
                int status = remoteService.getStatus();
                LogUtil.logDebug("MainActivity", "绑定远程服务成功,并获取当前连接状态为" + status);
                applyConnectState(status);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
            // 为远程服务注册回调对象
            LogUtil.logDebug("MainActivity", "为远程服务注册回调对象");
            try
            {
                // Registration comes after the first status read. A failure here is only printed,
                // and the button then updates only on taps that query the status.
                remoteService.registerCallback(remoteCallback);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Android calls this when the service's process goes away. The unregister call through
            // the dead binder can fail with a RemoteException, which is caught and printed.
            LogUtil.logDebug("MainActivity", "远程服务注销回调对象");
            try
            {
                remoteService.unregisterCallback(remoteCallback);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The native string is hex-decoded and split on commas. The first part becomes the
        // fallback password and the second the fallback encryption method. A result with fewer
        // than two parts throws here and stops onCreate.
        String[] split = StringUtil.hexToString(LaboratoryJNI.getConnectInfo()).split(",");
        fallbackPassword = split[0];
        fallbackEncrypt = split[1];
        // With no extra the value is true, which makes loginAndFetchIps do nothing until a probe
        // fails.
        ipSuccess = getIntent().getBooleanExtra("ipSuccess", true);
        setContentView(R.layout.activity_main);
        StatusBarUtil.setStatusBarColorCompat(this, Color.WHITE);
        // Order matters. bindViews must run before anything touches a view; initAds must come
        // before loadAds because loadAds uses the ad objects it creates; restoreLastServer needs
        // serviceNameText, serviceCountryIcon and the fallback fields set above.
        bindViews();
        initAds();
        loadAds();
        restoreProxyModeSwitch();
        refreshVipLabel();
        restoreLastServer();
        bindListeners();
        loadBulletin();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // 绑定远程服务
        bindService(new Intent(this, LaboratoryService.class), remoteServiceConnection, Context.BIND_AUTO_CREATE);
        LogUtil.logDebug("MainActivity", "onStart");
        // Membership may have changed while the screen was hidden, for example after
        // GetVipForGoogleActivity, so the label is redrawn on every start.
        refreshVipLabel();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LogUtil.logDebug("MainActivity", "onResume");
        if (AppUtil.isPremiumValid())
        {
            // The banner is visible only while AppUtil.isPremiumValid() is true. INVISIBLE keeps
            // its space in the layout, unlike GONE.
            adView.setVisibility(View.VISIBLE);
        } else
        {
            adView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LogUtil.logDebug("MainActivity", "onPause");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LogUtil.logDebug("MainActivity", "onStop");
        /*
           程序关闭时会进入onStop方法 解绑服务
        */
        try
        {
            // remoteService is null if the bind never completed, and then there is no callback to
            // remove.
            if (remoteService != null)
            {
                remoteService.unregisterCallback(remoteCallback);
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        // Unbinding runs even when unregistering failed, so each onStart bind is paired with
        // exactly one unbind.
        unbindService(remoteServiceConnection);
        LogUtil.logDebug("MainActivity", "远程服务解绑成功");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogUtil.logDebug("MainActivity", "onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is dropped, including a refused VPN permission prompt or
        // a ServiceActivity closed without a choice.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // Comes back from the VPN permission prompt that startVpn opened. Once the user
                // grants it, the service start that was held back is retried.
                case 1001:
                    // 允许VPN使用，再次启动服务
                    startService(new Intent(this, LaboratoryService.class));
                    break;
                // Comes back from ServiceActivity, started by onClick, with the chosen server's
                // index and list type as extras.
                case 1002:
                    try
                    {
                        if (remoteService != null)
                        {
                            int status = remoteService.getStatus();
                            // Statuses 1, 4 and 6 are the ones the connect button ignores in
                            // bindListeners. A server change is refused in those states with a
                            // wait message.
                            if (status == 1 || status == 4 || status == 6)
                            {
                                Toast.makeText(context, getResources().getString(R.string.connect_wait), Toast.LENGTH_SHORT).show();
                            } else
                            {
                                // With missing extras the index defaults to 0 and the type to 1,
                                // which picks the first server of the normal list.
                                int proxyServerIndex = data.getIntExtra("ProxyServerIndex", 0);
                                int proxyServerType = data.getIntExtra("ProxyServerType", 1);
                                // Type 0 reads the backup list and records its country name under
                                // the vip key. Both branches store the type under the same key,
                                // which restoreLastServer reads to choose a list.
                                if (proxyServerType == 0)
                                {
                                    // get throws IndexOutOfBoundsException if the returned index
                                    // is outside the list. Only RemoteException is caught in this
                                    // block.
                                    ProxyServerInfo proxyServerInfo = laboratoryApp.getBackupProxyServerList().get(proxyServerIndex);
                                    laboratoryApp.getPreferences().edit().putInt("pref_local_free_record_server_type", proxyServerType).commit();
                                    laboratoryApp.getPreferences().edit().putString("pref_local_vip_record_server_country_name", proxyServerInfo.getCountryName()).commit();
                                    applyProxyServer(proxyServerInfo);
                                } else
                                {
                                    ProxyServerInfo proxyServerInfo = laboratoryApp.getProxyServerList().get(proxyServerIndex);
                                    laboratoryApp.getPreferences().edit().putInt("pref_local_free_record_server_type", proxyServerType).commit();
                                    laboratoryApp.getPreferences().edit().putString("pref_local_free_record_server_country_name", proxyServerInfo.getCountryName()).commit();
                                    applyProxyServer(proxyServerInfo);
                                }
                                // applyProxyServer only rewrites the stored proxy URL. This call
                                // brings a running connection onto the new server by reconnecting,
                                // or starts the VPN if it was not in state 2.
                                restartVpnIfNeeded();
                            }
                        } else
                        {
                            // Not bound yet, so there is no status to check and the choice is
                            // discarded.
                            Toast.makeText(context, getResources().getString(R.string.app_error), Toast.LENGTH_SHORT).show();
                        }
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(context, getResources().getString(R.string.app_error), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Comes back after the VPN permission prompt opened from the update dialog in
                // showBulletin. The service starts first, then the store listing opens.
                case 1003:
                    // 允许VPN使用，再次启动服务
                    startService(new Intent(this, LaboratoryService.class));
                    try
                    {
                        // Opening the store app can throw when no activity matches the market
                        // intent. The catch then opens the web page with no package set.
                        Uri marketUri = Uri.parse("market://details?id=org.dalsaren.laboratoryfree");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        marketIntent.setPackage("com.android.vending");
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(marketIntent);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        Uri marketUri = Uri.parse("http://play.google.com/store/apps/details?id=org.dalsaren.laboratoryfree");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(marketIntent);
                    }
                    break;
                // Comes back from MainMoreActivity, opened by the more icon with code 1004.
                case 1004:
                    progressDialog = ProgressDialog.show(context, null, "正在清理VPN缓存，请稍后...");
                    // AppUtil.resetNetwork runs off the main thread. Its Boolean result goes
                    // through vpnCacheHandler, where the dialog is closed and success or failure
                    // is shown.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            super.run();
                            boolean flag = AppUtil.resetNetwork(context);
                            Message msg = new Message();
                            msg.obj = flag;
                            // The 2000 ms delay keeps the progress dialog up for at least two
                            // seconds after the reset returns before the outcome appears.
                            vpnCacheHandler.sendMessageDelayed(msg, 2000);
                        }
                    }.start();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a status read on connect, without transitions. Statuses 5, 3 and 0 show the pause
     * state, 2 the play state, and 1, 6 and 4 start or restart the matching animation. Any other
     * value leaves the view as it is.
     */
    private void applyConnectState(int status)
    {
        switch (status)
        {
            case 5:
                connectView.showPause();
                break;
            case 2:
                connectView.showPlay();
                break;
            case 1:
                connectView.startPauseAnimation();
                break;
            case 6:
                connectView.restartPauseAnimation();
                break;
            case 3:
                connectView.showPause();
                break;
            case 4:
                connectView.startPlayAnimation();
                break;
            case 0:
                connectView.showPause();
                break;
            default:
                break;
        }
    }

    /**
     * Handles live changes pushed through remoteCallback. It differs from applyConnectState in
     * that 5 and 2 call requestPlay and requestPause instead of showing a state directly, and
     * status 0 has no case here, so it changes nothing.
     */
    private void applyRemoteState(int status)
    {
        switch (status)
        {
            case 5:
                connectView.requestPlay();
                break;
            case 2:
                connectView.requestPause();
                break;
            case 1:
                connectView.startPauseAnimation();
                break;
            case 6:
                connectView.restartPauseAnimation();
                break;
            case 3:
                connectView.showPause();
                break;
            case 4:
                connectView.startPlayAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * Binder stub the service calls back through once registerCallback succeeds. Its methods run
     * on a binder thread, which is why each one moves its UI work to the main thread.
     */
    private ILaboratoryServiceCallback.CallbackStub remoteCallback = new ILaboratoryServiceCallback.CallbackStub()
    {

        @Override
        public void onStateChanged(final int state)
        {
            // applyRemoteState touches ConectView, so the whole handling is posted to the UI
            // thread.
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    LogUtil.logVerbose("MainActivity", "远程服务连接状态改变为" + state);
                    applyRemoteState(state);
                    // Entering state 2 schedules an ad 1000 ms later and then starts the login
                    // check. State 5 shows an ad at once, and only in AdView mode.
                    if (state == 2)
                    {
                        vpnCacheHandler.postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // In AdView mode the ad goes through loadAdBinder, and nothing is
                                // shown while it is null. Otherwise the first interstitial is used
                                // if it has loaded.
                                if (AppUtil.isAdViewEnabled())
                                {
                                    if (loadAdBinder != null)
                                    {
                                        loadAdBinder.showAd();
                                    }
                                } else
                                {
                                    // rewardedvideoopen is true between the rewardedVideoAd
                                    // listener's onAdOpened() and onAdClosed(); while it is set,
                                    // mInterstitialAd1.show() is not called.
                                    if (mInterstitialAd1.isLoaded() && AppUtil.isPremiumValid() && !rewardedvideoopen)
                                    {
                                        mInterstitialAd1.show();
                                    }
                                }
                            }
                        }, 1000);
                        // Runs only when ipSuccess is false. Each later entry into state 2 retries
                        // it until a probe succeeds.
                        loginAndFetchIps();
                    } else if (state == 5)
                    {
                        if (AppUtil.isAdViewEnabled())
                        {
                            if (loadAdBinder != null)
                            {
                                loadAdBinder.showAd();
                            }
                        }
                    }

                }
            });
        }

        @Override
        public void onErrorCode(final int code)
        {
            // Codes other than 1, 2 and 3 are ignored. Each case posts to the main thread because
            // this runs on a binder thread.
            switch (code)
            {
                case 1:
                    MainThreadExecutor.getInstance().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, "会员已过期", Toast.LENGTH_SHORT).show();
                            // Membership is downgraded locally and the whole LoginInfo is saved
                            // again as JSON. The following calls then run in order: loadAds,
                            // refreshVipLabel, and restoreLastServer, which now sees type 0 and
                            // picks from the normal server list.
                            laboratoryApp.getLoginInfo().getMemberInfo().setVipType(0);
                            AppUtil.saveLoginInfo(context, laboratoryApp.getLoginInfo().getMemberInfo().getUserId(), JSON.toJSONString(laboratoryApp.getLoginInfo()));
                            loadAds();
                            refreshVipLabel();
                            restoreLastServer();
                        }
                    });
                    break;
                case 2:
                    MainThreadExecutor.getInstance().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, "普通会员无法连接高速线路", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                case 3:
                    MainThreadExecutor.getInstance().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, "请不要蓄意篡改时间", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Looks up every view the screen uses. This must run before any method that touches them.
     */
    private void bindViews()
    {
        connectView = findViewById(R.id.main_connect_cv);
        proxyModeSwitch = findViewById(R.id.main_item_proxy_mode_sw);
        serviceLayout = findViewById(R.id.main_item_service_rl);
        leafCoinLayout = findViewById(R.id.main_item_getLeafCoin_rl);
        vipLayout = findViewById(R.id.main_item_getVip_rl);
        serviceCountryIcon = findViewById(R.id.main_item_service_country_iv);
        serviceNameText = findViewById(R.id.main_item_service_name_tv);
        moreIcon = findViewById(R.id.main_title_more_iv);
        vipIcon = findViewById(R.id.main_title_member_vip_iv);
        vipText = findViewById(R.id.main_title_member_vip_tv);
        bindServiceLayout = findViewById(R.id.main_item_bindservice_rl);
        lotteryIcon = findViewById(R.id.main_title_lottery_iv);
        // Makes the connect button a square a quarter of the screen width wide, set on its layout
        // params before the first layout. For example, a 1080 px wide screen gives a 270 by 270 px
        // button, using integer division.
        connectView.getLayoutParams().width = (AppUtil.getScreenWidth(context) / 4);
        connectView.getLayoutParams().height = (AppUtil.getScreenWidth(context) / 4);
    }

    /**
     * Three InterstitialAd objects use separate ad unit ids from ServerConfig. mInterstitialAd2
     * takes the rewarded video unit id and rewardedVideoAd the exit unit id, whatever their field
     * names suggest.
     */
    private void initAds()
    {
        // The banner is built in code rather than in the layout. It is attached to main_rl,
        // aligned to the bottom and centred horizontally, and onResume toggles its visibility.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(ServerConfig.getPopupAdUnitId());
        RelativeLayout layoutRl = findViewById(R.id.main_rl);
        RelativeLayout.LayoutParams mAdViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mAdViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mAdViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutRl.addView(adView, mAdViewParams);

        mInterstitialAd1 = new InterstitialAd(this);
        mInterstitialAd1.setAdUnitId(ServerConfig.getInterstitialAdUnitId());
        mInterstitialAd1.setAdListener(new AdListener()
        {

            public void onAdOpened()
            {
                super.onAdOpened();
                // Each listener sets its flag in onAdOpened() and clears it in onAdClosed(); the
                // rewardedVideoAd listener's onAdLoaded() checks both flags before calling show().
                rewardedInt1open = true;
            }

            public void onAdClosed()
            {
                // The next ad is requested as soon as one closes, so one is usually ready for the
                // next state 2 event.
                mInterstitialAd1.loadAd(new AdRequest.Builder().build());
                rewardedInt1open = false;
            }

            public void onAdFailedToLoad(int errorCode)
            {
                super.onAdFailedToLoad(errorCode);
                // A failed load asks for a new ad straight away, with no delay and no limit on
                // attempts.
                mInterstitialAd1.loadAd(new AdRequest.Builder().build());
            }
        });

        mInterstitialAd2 = new InterstitialAd(this);
        mInterstitialAd2.setAdUnitId(ServerConfig.getRewardedVideoAdUnitId());
        mInterstitialAd2.setAdListener(new AdListener()
        {

            public void onAdOpened()
            {
                super.onAdOpened();
                rewardedInt2open = true;
            }

            public void onAdClosed()
            {
                // Reloads after closing, like the first interstitial, so the switch can show an ad
                // again on the next toggle.
                mInterstitialAd2.loadAd(new AdRequest.Builder().build());
                rewardedInt2open = false;
            }

            public void onAdFailedToLoad(int errorCode)
            {
                super.onAdFailedToLoad(errorCode);
                mInterstitialAd2.loadAd(new AdRequest.Builder().build());
            }
        });

        rewardedVideoAd = new InterstitialAd(this);
        rewardedVideoAd.setAdUnitId(ServerConfig.getExitAdUnitId());
        rewardedVideoAd.setAdListener(new AdListener()
        {

            // Unlike the other two, this ad shows itself as soon as it loads. It is not reloaded
            // on close or failure, so each loadAds call leads to at most one showing.
            public void onAdLoaded()
            {
                super.onAdLoaded();
                // rewardedVideoAd.show() is called only while premium is valid and neither other
                // flag is set.
                if (AppUtil.isPremiumValid() && !rewardedInt2open && !rewardedInt1open)
                    rewardedVideoAd.show();
            }

            public void onAdOpened()
            {
                super.onAdOpened();
                rewardedvideoopen = true;
            }

            public void onAdClosed()
            {
                super.onAdClosed();
                rewardedvideoopen = false;
            }

        });
    }

    /**
     * Nothing loads when isPremiumValid() is false. With the AdView mode enabled only the banner
     * loads; otherwise the three InterstitialAd objects load too.
     */
    private void loadAds()
    {
        //加載廣告
        if (!AppUtil.isPremiumValid())
            return;
        adView.loadAd(new AdRequest.Builder().build());
        if (!AppUtil.isAdViewEnabled())
        {
            mInterstitialAd1.loadAd(new AdRequest.Builder().build());
            mInterstitialAd2.loadAd(new AdRequest.Builder().build());
            rewardedVideoAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * The switch is checked when global mode is off. A missing value reads as false, which gives a
     * checked switch.
     */
    private void restoreProxyModeSwitch()
    {
        // 存储
        boolean global = laboratoryApp.getPreferenceStore().getBoolean("pref_multiprocess_proxy_global", false);
        proxyModeSwitch.setChecked(!global);
    }

    /**
     * Shows the membership tier and the time left. Types 1 and 2 compare the stored VIP end time
     * with AppUtil.getServerTimeMillis() and round the remainder up to whole days, hours or
     * minutes.
     */
    private void refreshVipLabel()
    {
        MemberInfo memberInfo = laboratoryApp.getLoginInfo().getMemberInfo();
        int vipType = memberInfo.getVipType();
        String vipRemainInfo = "";
        if (vipType == 1 || vipType == 2)
        {
            Long thisTimeMillis = AppUtil.getServerTimeMillis();
            // When no end time is stored, the default is one millisecond before the device clock,
            // so a missing value normally counts as expired.
            Long nextTimeMillis = laboratoryApp.getPreferenceStore().getLong(
                    "pref_multiprocess_vip_endtime", System.currentTimeMillis() - 1);
            if (nextTimeMillis - thisTimeMillis > 0)
            {
                if (nextTimeMillis - thisTimeMillis >= 86400000)
                {
                    // Days are rounded up. For example, 90,000,000 ms left gives 1 full day plus a
                    // remainder, so 2 days. Exactly 86,400,000 ms gives 1 day. More than 18250
                    // days shows the permanent label.
                    int time = (int) ((nextTimeMillis - thisTimeMillis) / 86400000 + ((nextTimeMillis - thisTimeMillis) % 86400000 == 0 ? 0
                            : 1));
                    vipRemainInfo = "剩余" + time + "天";
                    if (time > 18250)
                        vipRemainInfo = "永久";
                } else if (nextTimeMillis - thisTimeMillis >= 3600000)
                {
                    // Hours are rounded up the same way. For example, 84,600,000 ms left (23.5 h)
                    // gives 23 plus 1, which is 24, and that is shown as one day instead of 24
                    // hours. 5,400,000 ms gives 2 hours.
                    int time = (int) ((nextTimeMillis - thisTimeMillis) / 3600000 + ((nextTimeMillis - thisTimeMillis) % 3600000 == 0 ? 0
                            : 1));
                    if (time == 24)
                    {
                        vipRemainInfo = "剩余1天";
                    } else
                    {
                        vipRemainInfo = "剩余" + time + "小时";
                    }
                } else
                {
                    // Under an hour, minutes are rounded up. For example, 90,000 ms gives 2
                    // minutes and 60,000 ms gives 1.
                    int time = (int) ((nextTimeMillis - thisTimeMillis) / 60000 + ((nextTimeMillis - thisTimeMillis) % 60000 == 0 ? 0
                            : 1));
                    vipRemainInfo = "剩余" + time + "分钟";
                }
            } else
            {
                // An expired member is downgraded to type 0 in memory only, so the switch below
                // draws the normal label. Nothing is saved here.
                memberInfo.setVipType(0);
            }
        }
        // Any type other than 1 or 2 is drawn the same way as type 0.
        switch (memberInfo.getVipType())
        {
            case 0:
                vipIcon.setVisibility(View.GONE);
                vipText.setText("普通会员（永久）");
                vipText.setTextColor(Color.rgb(72, 81, 94));
                break;
            case 1:
                vipIcon.setVisibility(View.VISIBLE);
                vipIcon.setImageResource(R.drawable.member_glod_vip);
                vipText.setText("黄金会员（" + vipRemainInfo + "）");
                vipText.setTextColor(Color.rgb(243, 180, 79));
                break;
            case 2:
                vipIcon.setVisibility(View.VISIBLE);
                vipIcon.setImageResource(R.drawable.member_diamond_vip);
                vipText.setText("绿金会员（" + vipRemainInfo + "）");
                vipText.setTextColor(Color.rgb(99, 209, 160));
                break;
            default:
                vipIcon.setVisibility(View.GONE);
                vipText.setText("普通会员（永久）");
                vipText.setTextColor(Color.rgb(72, 81, 94));
                break;
        }
    }

    /**
     * Picks the server to show at start or after a membership change. Only a type 1 or 2 member
     * for whom isVipAvailable() is false uses the stored server type. Type 0 looks the name up in
     * the backup map and falls back to the first backup server; any other type uses the normal
     * map and list.
     */
    private void restoreLastServer()
    {
        // Reads both preference keys that the 1002 result branch writes. Missing values default to
        // type 0 and an empty country name. An empty name is used only as a map key, so an
        // unmatched name falls back to the first entry of the list.
        MemberInfo memberInfo = laboratoryApp.getLoginInfo().getMemberInfo();
        int vipType = memberInfo.getVipType();
        if ((vipType == 1 || vipType == 2) && !AppUtil.isVipAvailable())
        {
            int localFreeServerType = laboratoryApp.getPreferences().getInt("pref_local_free_record_server_type", 0);
            if (localFreeServerType == 0)
            {
                String vipServerCountryName = laboratoryApp.getPreferences().getString(
                        "pref_local_vip_record_server_country_name", "");
                // get(0) is taken before the lookup, so an empty backup list throws even when the
                // stored name is found in the map.
                ProxyServerInfo firstProxyServerInfo = laboratoryApp.getBackupProxyServerList().get(0);
                ProxyServerInfo proxyServerInfo = laboratoryApp.getBackupProxyServerMap().containsKey(vipServerCountryName) ? laboratoryApp
                        .getBackupProxyServerMap().get(vipServerCountryName) : firstProxyServerInfo;
                applyProxyServer(proxyServerInfo);
            } else
            {
                String freeServerCountryName = laboratoryApp.getPreferences().getString(
                        "pref_local_free_record_server_country_name", "");
                ProxyServerInfo firstProxyServerInfo = laboratoryApp.getProxyServerList().get(0);
                ProxyServerInfo proxyServerInfo = laboratoryApp.getProxyServerMap().containsKey(freeServerCountryName) ? laboratoryApp
                        .getProxyServerMap().get(freeServerCountryName) : firstProxyServerInfo;
                applyProxyServer(proxyServerInfo);
            }
        } else
        {
            String freeServerCountryName = laboratoryApp.getPreferences().getString(
                    "pref_local_free_record_server_country_name", "");
            ProxyServerInfo firstProxyServerInfo = laboratoryApp.getProxyServerList().get(0);
            ProxyServerInfo proxyServerInfo = laboratoryApp.getProxyServerMap().containsKey(freeServerCountryName) ? laboratoryApp
                    .getProxyServerMap().get(freeServerCountryName) : firstProxyServerInfo;
            applyProxyServer(proxyServerInfo);
        }
    }

    private void applyProxyServer(ProxyServerInfo proxyServerInfo)
    {
        String encrypt = proxyServerInfo.getEncrypt();
        encrypt = StringUtil.isBlank(encrypt) ? fallbackEncrypt : encrypt;
        String pwd = proxyServerInfo.getPassword();
        String host = proxyServerInfo.getHost();
        pwd = StringUtil.isBlank(pwd) ? fallbackPassword : pwd;
        int maxPort = proxyServerInfo.getMaxPort();
        int minPort = proxyServerInfo.getMinPort();
        // A missing, non-positive or reversed port range falls back to 2999 for both ends, which
        // makes the port fixed.
        if (maxPort <= 0 || minPort <= 0 || maxPort < minPort)
        {
            maxPort = 2999;
            minPort = 2999;
        }
        // Math.random() is below 1, so the port lies from minPort up to but not including maxPort,
        // unless the two are equal. For example, 3000 to 3010 gives a port from 3000 to 3009.
        int rand = (int) (minPort + (maxPort - minPort) * Math.random());
        String proxyUrl = "ss://" + encrypt + ":" + pwd + "@" + host + ":" + rand;
        // The URL and type go only to the preference store under multiprocess keys. The service is
        // not told directly here.
        laboratoryApp.getPreferenceStore().putString("pref_multiprocess_proxy_url", proxyUrl);
        laboratoryApp.getPreferenceStore().putInt("pref_multiprocess_server_type", proxyServerInfo.getType());
        String countryName = proxyServerInfo.getCountryName();
        if (proxyServerInfo.getType() == 0)
        {
            // The suffix has four characters, two full-width brackets around two letters, so the
            // grey 16sp spans run from the name's length to length plus 4 and cover only the
            // suffix.
            int length = countryName.length();
            String text = countryName + "（高速）";
            SpannableStringBuilder textBuilder = new SpannableStringBuilder(text);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#48515E"));
            textBuilder.setSpan(colorSpan, length, length + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(AppUtil.sp2px(context, 16F));
            textBuilder.setSpan(absoluteSizeSpan, length, length + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            serviceNameText.setText(textBuilder);
        } else
        {
            int length = countryName.length();
            String text = countryName + "（普通）";
            SpannableStringBuilder textBuilder = new SpannableStringBuilder(text);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#48515E"));
            textBuilder.setSpan(colorSpan, length, length + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(AppUtil.sp2px(context, 16F));
            textBuilder.setSpan(absoluteSizeSpan, length, length + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            serviceNameText.setText(textBuilder);
        }
        // Maps the numeric country code to a flag drawable. Codes outside 0 to 8 show the generic
        // icon.
        switch (proxyServerInfo.getCountry())
        {
            case 0:
                serviceCountryIcon.setImageResource(R.drawable.country_auto);
                break;
            case 1:
                serviceCountryIcon.setImageResource(R.drawable.country_us);
                break;
            case 2:
                serviceCountryIcon.setImageResource(R.drawable.country_jp);
                break;
            case 3:
                serviceCountryIcon.setImageResource(R.drawable.country_zh_hk);
                break;
            case 4:
                serviceCountryIcon.setImageResource(R.drawable.country_sg);
                break;
            case 5:
                serviceCountryIcon.setImageResource(R.drawable.country_ca);
                break;
            case 6:
                serviceCountryIcon.setImageResource(R.drawable.country_kr);
                break;
            case 7:
                serviceCountryIcon.setImageResource(R.drawable.country_de);
                break;
            case 8:
                serviceCountryIcon.setImageResource(R.drawable.country_gb);
                break;
            default:
                serviceCountryIcon.setImageResource(R.drawable.country_other);
                break;
        }
    }

    private void bindListeners()
    {
        // A tap reads the live status. Statuses 5, 3 and 0 start the VPN, 2 stops it, and 1, 6, 4
        // and any other value do nothing. Taps before binding are ignored.
        connectView.setConnectViewDownListener(new ConectView.ConnectDownListener()
        {
            @Override
            public void onConnectDown()
            {
                try
                {
                    if (remoteService != null)
                    {
                        switch (remoteService.getStatus())
                        {
                            case 5:
                                startVpn();
                                break;
                            case 2:
                                stopVpn();
                                break;
                            case 1:
                                break;
                            case 6:
                                break;
                            case 3:
                                startVpn();
                                break;
                            case 4:
                                break;
                            case 0:
                                startVpn();
                                break;
                        }
                    }

                } catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Lets ConectView query the status itself. It reports 0 when unbound or when the call
        // fails.
        connectView.setConnectStatusProvider(new ConectView.ConnectStatusProvider()
        {

            @Override
            public int getStatus()
            {
                if (remoteService != null)
                {
                    try
                    {
                        return remoteService.getStatus();
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
                return 0;
            }
        });

        proxyModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                try
                {
                    // The global-mode change reaches the service only while bound; a toggle made
                    // before binding is not sent.
                    if (remoteService != null)
                    {
                        // The service is told first, and the preference is saved only after that
                        // call succeeds. The stored flag is the switch value inverted, which
                        // matches restoreProxyModeSwitch.
                        remoteService.setGlobalMode(!isChecked);
                        LaboratoryApp.getInstance().getPreferenceStore().putBoolean("pref_multiprocess_proxy_global", !isChecked);
                    }

                } catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                // An ad is offered on every toggle, whether or not the change reached the service.
                if (AppUtil.isAdViewEnabled())
                {
                    if (null != loadAdBinder)
                    {
                        loadAdBinder.showAd();
                    }
                } else
                {
                    if (mInterstitialAd2.isLoaded() && AppUtil.isPremiumValid() && !rewardedvideoopen)
                    {
                        mInterstitialAd2.show();
                    }
                }
            }
        });

        serviceLayout.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        leafCoinLayout.setOnClickListener(this);
        vipLayout.setOnClickListener(this);
        bindServiceLayout.setOnClickListener(this);
        lotteryIcon.setOnClickListener(this);
    }

    /**
     * Sets public DNS before asking for permission. VpnService.prepare returns null once the user
     * has granted VPN access; otherwise its intent must be shown, and the 1001 result starts the
     * service later.
     */
    private void startVpn()
    {
        AppUtil.applyPublicDns();
        Intent prepare = VpnService.prepare(this);
        if (prepare == null)
        {
            // 已经允许VPN使用，直接启动服务
            startService(new Intent(this, LaboratoryService.class));
        } else
        {
            startActivityForResult(prepare, 1001);
        }
    }

    /**
     * Does nothing when unbound. The service owns the teardown, and the new state comes back
     * through remoteCallback.
     */
    private void stopVpn()
    {
        // 关闭服务
        try
        {
            if (remoteService != null)
            {
                remoteService.disconnectVpn();
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Used after a server change. In state 2 the service reconnects with the newly stored URL; in
     * any other state startVpn runs. When unbound nothing happens.
     */
    private void restartVpnIfNeeded()
    {
        try
        {
            if (remoteService != null)
            {
                if (remoteService.getStatus() == 2)
                {
                    remoteService.reconnectVpn();
                } else
                {
                    startVpn();
                }
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v)
    {
        // When the AdView mode is on and loadAdBinder exists, navigation waits for showAd;
        // otherwise it starts at once. Request codes 1002 and 1004 must match onActivityResult.
        switch (v.getId())
        {
            case R.id.main_item_getLeafCoin_rl:
                if (AppUtil.isAdViewEnabled() && null != loadAdBinder)
                {
                    loadAdBinder.showAd(new TaskCallback()
                    {
                        @Override
                        public void onComplete()
                        {
                            Intent intent = new Intent(context, GetLeafCoinActivity.class);
                            startActivity(intent);
                        }
                    });
                } else
                {
                    Intent intent = new Intent(context, GetLeafCoinActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.main_item_getVip_rl:
                if (AppUtil.isAdViewEnabled() && null != loadAdBinder)
                {
                    loadAdBinder.showAd(new TaskCallback()
                    {
                        @Override
                        public void onComplete()
                        {
                            Intent intent = new Intent(context, GetVipForGoogleActivity.class);
                            try
                            {
                                // The VIP screen is told whether the VPN is in state 2. If the
                                // status call fails, false is passed.
                                intent.putExtra("isVpnRun", remoteService != null && remoteService.getStatus() == 2);
                            } catch (RemoteException e)
                            {
                                e.printStackTrace();
                                intent.putExtra("isVpnRun", false);
                            }
                            startActivity(intent);
                        }
                    });
                } else
                {
                    Intent intent = new Intent(context, GetVipForGoogleActivity.class);
                    try
                    {
                        intent.putExtra("isVpnRun", remoteService != null && remoteService.getStatus() == 2);
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                        intent.putExtra("isVpnRun", false);
                    }
                    startActivity(intent);
                }
                break;
            case R.id.main_item_service_rl:
                if (AppUtil.isAdViewEnabled() && null != loadAdBinder)
                {
                    loadAdBinder.showAd(new TaskCallback()
                    {
                        @Override
                        public void onComplete()
                        {
                            Intent intent = new Intent(context, ServiceActivity.class);
                            // Request code 1002 sends the chosen server back to onActivityResult.
                            startActivityForResult(intent, 1002);
                        }
                    });
                } else
                {
                    Intent intent = new Intent(context, ServiceActivity.class);
                    startActivityForResult(intent, 1002);
                }
                break;
            case R.id.main_item_bindservice_rl:
                if (AppUtil.isAdViewEnabled() && null != loadAdBinder)
                {
                    loadAdBinder.showAd(new TaskCallback()
                    {
                        @Override
                        public void onComplete()
                        {
                            Intent intent = new Intent(context, BindServiceActivity.class);
                            startActivity(intent);
                        }
                    });
                } else
                {
                    Intent intent = new Intent(context, BindServiceActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.main_title_lottery_iv:
                if (AppUtil.isAdViewEnabled() && null != loadAdBinder)
                {
                    loadAdBinder.showAd(new TaskCallback()
                    {
                        @Override
                        public void onComplete()
                        {
                            Intent intent = new Intent(context, PrizeActivity.class);
                            startActivity(intent);
                        }
                    });
                } else
                {
                    Intent intent = new Intent(context, PrizeActivity.class);
                    startActivity(intent);
                }
                break;
            // The more menu opens with no ad and no transition animation. Its result comes back as
            // 1004, which starts the network reset.
            case R.id.main_title_more_iv:
                Intent intent = new Intent(context, MainMoreActivity.class);
                startActivityForResult(intent, 1004);
                overridePendingTransition(0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Logs in with the device id, but only while no reachable IP is known. The parse step saves
     * the login and VIP data and probes IPs; onSuccess then installs the new LoginInfo.
     */
    private void loginAndFetchIps()
    {
        if (!ipSuccess)
        {
            HttpRequest.forUrl("https://api.backend.example/api/v7/member/login").setLogName("登陆")
                    .addParam("deviceId", AppUtil.getDeviceId(this))
                    .execute(new RequestCallback<LoginInfo>()
                    {

                        @Override
                        public void onFailure()
                        {

                        }

                        @Override
                        public LoginInfo runInBackground(String content)
                        {
                            return parseLoginInfo(content);
                        }

                        @Override
                        public boolean canContinue()
                        {
                            return false;
                        }

                        @Override
                        public void onSuccess(LoginInfo loginInfo)
                        {
                            handleLoginInfo(loginInfo);
                        }

                        public LoginInfo parseLoginInfo(String content)
                        {
                            LoginInfo loginInfo = JsonUtil.parseObject(content, LoginInfo.class);
                            // The raw response text is saved as it is, not re-serialised. A
                            // response without member info makes this line throw.
                            AppUtil.saveLoginInfo(context, loginInfo.getMemberInfo().getUserId(), content);
                            AppUtil.saveVipInfo(loginInfo.getMemberInfo().getVipStartTime(), loginInfo.getMemberInfo()
                                    .getVipEndTime(), loginInfo.getServerTime(), loginInfo.getMemberInfo()
                                    .getVipType());
                            List<IPInfo> ip2s = loginInfo.getIps2();
                            // The IP list is stored only when it is non-empty. Otherwise the
                            // previously stored list stays.
                            if (ip2s != null && ip2s.size() > 0)
                            {
                                String ipInfos = JSON.toJSONString(ip2s);
                                LaboratoryApp.getInstance().getPreferences().edit()
                                        .putString("pref_local_ipinfos", ipInfos).commit();
                            }
                            List<IPInfo> notCommendIps = new ArrayList<IPInfo>();
                            boolean success = false;
                            // Reachability is tested in list order. The first reachable
                            // recommended IP wins and is stored with pref_local_good_ip_commend
                            // true; only if none answers are the rest tried, and the first of
                            // those is stored with the flag false. A response without a list tests
                            // none.
                            for (IPInfo ipInfo : ip2s != null ? ip2s : new ArrayList<IPInfo>())
                            {
                                if (!ipInfo.isCommend())
                                {
                                    notCommendIps.add(ipInfo);
                                } else
                                {
                                    // Each probe goes through AppUtil.isHostReachable, and the
                                    // loop stops at the first reachable IP.
                                    if (AppUtil.isHostReachable(ipInfo.getIp()))
                                    {
                                        success = true;
                                        LaboratoryApp.getInstance().setGoodIp(ipInfo.getIp());
                                        LaboratoryApp.getInstance().getPreferences().edit()
                                                .putString("pref_local_good_ip", ipInfo.getIp()).commit();
                                        LaboratoryApp.getInstance().getPreferences().edit()
                                                .putBoolean("pref_local_good_ip_commend", true).commit();
                                        break;
                                    }
                                }
                            }
                            if (!success)
                            {
                                for (IPInfo ipInfo : notCommendIps)
                                {
                                    if (AppUtil.isHostReachable(ipInfo.getIp()))
                                    {
                                        success = true;
                                        LaboratoryApp.getInstance().setGoodIp(ipInfo.getIp());
                                        LaboratoryApp.getInstance().getPreferences().edit()
                                                .putString("pref_local_good_ip", ipInfo.getIp()).commit();
                                        LaboratoryApp.getInstance().getPreferences().edit()
                                                .putBoolean("pref_local_good_ip_commend", false).commit();
                                        break;
                                    }
                                }
                            }
                            // Stays false when no IP answered, so the next state 2 event tries the
                            // login again.
                            ipSuccess = success;
                            return loginInfo;
                        }

                        public void handleLoginInfo(LoginInfo loginInfo)
                        {
                            LaboratoryApp.getInstance().setLoginInfo(loginInfo);
                            // Sorts the new free and VIP server lists and redraws the membership
                            // label. The selected server is not re-applied here.
                            AppUtil.sortProxyServers(loginInfo.getFreeServerInfos(), loginInfo.getVipServerInfos());
                            refreshVipLabel();
                        }
                    });
        }

    }

    /**
     * Fetches the bulletin once per onCreate. Failures are ignored, and the parsed result goes to
     * showBulletin unless its id is -100.
     */
    private void loadBulletin()
    {
        HttpRequest.forUrl(ServerConfig.bulletinUrl)
                .setLogName("公告")
                .execute(new RequestCallback<BulletinInfo>()
                {

                    @Override
                    public void onFailure()
                    {

                    }

                    @Override
                    public BulletinInfo runInBackground(String content)
                    {
                        return parseBulletin(content);
                    }

                    @Override
                    public void onSuccess(BulletinInfo bulletinInfo)
                    {
                        handleBulletin(bulletinInfo);
                    }

                    public BulletinInfo parseBulletin(String content)
                    {
                        return JsonUtil.parseObject(content, BulletinInfo.class);
                    }

                    public void handleBulletin(BulletinInfo bulletinInfo)
                    {
                        // An id of -100 is skipped and never shown.
                        if (!(bulletinInfo.getId()==-100))
                        {
                            showBulletin(bulletinInfo);
                        }
                    }

                });

    }

    /**
     * 展示公告信息
     */
    private void showBulletin(final BulletinInfo bulletinInfo)
    {
        if (bulletinInfo != null)
        {
            if (bulletinInfo.getType() == 1
                    && bulletinInfo.getType() == 6
                    && bulletinInfo.getType() == 7)
            {
                return;
            }
        }else {
            // A null bulletin is dropped here, before any field is read.
            return;
        }
        // Type 1 notices expire effectHours after their creation time, measured against the server
        // time from the current login info. For example, effectHours 24 allows 86,400,000 ms.
        if (bulletinInfo.getType() == 1)
        {
            long createTimeLong = bulletinInfo.getCreateTimeLong();
            int effectHours = bulletinInfo.getEffectHours();
            if ((DateUtil.parseIsoTime(laboratoryApp.getLoginInfo().getServerTime()) - createTimeLong) > effectHours * 60 * 60 * 1000)
            {
                return;
            }
        } else
        {
            // 一天不再显示
            long oldTime = SharedPrefsProvider.getPhoneConfigPreferences(context).getLong("down_" + bulletinInfo.getId(),
                    0);
            if (System.currentTimeMillis() - oldTime <= 24 * 60 * 60 * 1000)
            {
                return;
            }
        }
        String version = bulletinInfo.getVersion();
        // A blank or non-numeric version leaves Integer.MAX_VALUE, which is above 22, so the
        // update dialog still shows.
        int ver = Integer.MAX_VALUE;
        try
        {
            if (!StringUtil.isBlank(version))
            {
                ver = Integer.parseInt(version);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Type 1 shows a plain notice with a close button. All other types show an update prompt
        // only when the version is above 22.
        if (bulletinInfo.getType() == 1)
        {
            LaboratoryDialog.Builder builder = new LaboratoryDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle("公告提醒");
            builder.setMessage(bulletinInfo.getContent());
            builder.setNegativeButton("关闭", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else
        {
            if (ver > 22)
            {
                LaboratoryDialog.Builder builder = new LaboratoryDialog.Builder(context);
                builder.setCancelable(false);
                builder.setTitle("更新提醒");
                builder.setMessage(bulletinInfo.getContent());
                builder.setPositiveButton("去更新", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        try
                        {
                            // 调用GP下载
                            if (remoteService.getStatus() == 0 || remoteService.getStatus() == 3
                                    || remoteService.getStatus() == 5)
                            {
                                Intent intent = VpnService.prepare(MainActivity.this);
                                if (intent == null)
                                {
                                    // 已经允许VPN使用，直接启动服务
                                    startService(new Intent(MainActivity.this, LaboratoryService.class));
                                    try
                                    {
                                        Uri marketUri = Uri.parse("market://details?id=org.dalsaren.laboratoryfree");
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                        marketIntent.setPackage("com.android.vending");
                                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(marketIntent);
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        Uri marketUri = Uri.parse("http://play.google.com/store/apps/details?id=org.dalsaren.laboratoryfree");
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(marketIntent);
                                    }
                                } else
                                {
                                    // Permission is not yet granted. The 1003 result starts the
                                    // service and opens the store.
                                    startActivityForResult(intent, 1003);
                                }
                            } else
                            {
                                try
                                {
                                    Uri marketUri = Uri.parse("market://details?id=org.dalsaren.laboratoryfree");
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    marketIntent.setPackage("com.android.vending");
                                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(marketIntent);
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                    Uri marketUri = Uri.parse("http://play.google.com/store/apps/details?id=org.dalsaren.laboratoryfree");
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(marketIntent);
                                }

                            }
                        } catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton("稍后提醒", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Records the time of this dismissal, which the 24 hour check above reads
                        // on later launches.
                        SharedPrefsProvider.getPhoneConfigPreferences(context).edit()
                                .putLong("down_" + bulletinInfo.getId(), System.currentTimeMillis()).commit();
                    }
                });
                builder.show();
            }
        }
    }

}
