/*
 * Presents a side drawer of account details and menu entries, opening it shortly after creation
 * and finishing this activity with no transition animation as soon as the drawer closes. Member
 * tier, term, leaf-coin balance and email all come from the login info's member record. While
 * started, the activity starts the ad service, binds to it and registers a listener, then
 * unregisters and unbinds on stop. Most menu entries post their navigation 300 ms ahead and then
 * close the drawer. The leaf-coin and bind-email entries first ask the bound service to show an ad
 * when ads are enabled, and the network entry sets RESULT_OK for the caller instead of navigating.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.SharedPrefsProvider;
import org.dalsaren.laboratoryfree.bean.MemberInfo;
import org.dalsaren.laboratoryfree.service.LoadAdService;
import org.dalsaren.laboratoryfree.service2.EventListener;
import org.dalsaren.laboratoryfree.service2.ServiceBinder;
import org.dalsaren.laboratoryfree.service2.TaskCallback;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.DateUtil;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;
import org.dalsaren.laboratoryfree.util.StringUtil;

/**
 * 顶部滑动菜单界面
 */
public class MainMoreActivity extends Activity implements View.OnClickListener {

    private RelativeLayout contactRl;
    private RelativeLayout aboutRl;
    private RelativeLayout faqRl;
    private RelativeLayout userIdRl;
    private RelativeLayout leafCoinRl;
    private RelativeLayout bindEmailRl;
    private RelativeLayout privacyRl;
    private RelativeLayout memberRl;
    private View bindEmailLineView;
    private TextView vipHeadTv;
    private ImageView vipHeadIv;
    private TextView leafCoinTv;
    private TextView serverTimeTv;
    private TextView serverEmailTv;
    private RelativeLayout netRl;
    private DrawerLayout drawerLayout;
    private ScrollView drawerScrollView;
    private LinearLayout vipHeadLl;
    private LinearLayout drawerLl;

    /**
     * Handler bound to the thread that creates the activity, used for the delayed drawer opening
     * and the delayed menu launches; none of its posts are ever removed, so finishing the activity
     * does not cancel them.
     */
    private Handler handler = new Handler();
    /**
     * Null until onServiceConnected runs, so every use of it below checks for null first.
     */
    private ServiceBinder serviceBinder; //loadAdService的代理对象，通过它来调用loadAdService的方法

    /**
     * Registered with the service on connect and unregistered in onStop or on disconnect. Its
     * onAdLoaded does nothing.
     */
    private EventListener loadAdCallback = new EventListener() {
        @Override
        public void onAdLoaded() {

        }
    };

    /**
     * The cast throws ClassCastException unless the binder the service hands back is a
     * ServiceBinder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBinder = (ServiceBinder) service;
            serviceBinder.registerListener(loadAdCallback);//注册到loadAdService里的监听器回调组中
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (null != serviceBinder) {
                serviceBinder.unregisterListener(loadAdCallback);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_more);
        // bindViews must come first, because every later step in onCreate reads the view fields it
        // fills.
        bindViews();
        applyStatusBarPadding();
        showMemberInfo();
        setupDrawer();
        setListeners();
    }

    @Override
    protected void onStart() {
        // Binding happens on every start and is paired with unbindService in onStop; the
        // connection fills serviceBinder asynchronously, so it can still be null right after
        // onStart returns, and menu entries handle that case.
        super.onStart();

        AppUtil.startAdService(this);

        // 绑定loadAdService，用它的代理对象来调用这个服务的任务加到服务中
        bindService(new Intent(this, LoadAdService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregisters before unbinding so the service stops holding this activity's listener;
        // serviceBinder itself stays set until the next connection replaces it.
        if (null != serviceBinder) {
            serviceBinder.unregisterListener(loadAdCallback);
        }

        // Unbinding is unconditional because onStart always binds with this same connection.
        unbindService(serviceConnection);
    }

    private void bindViews() {
        drawerLayout = findViewById(R.id.main_more_dl);
        drawerScrollView = findViewById(R.id.main_more_drawer_sv);
        contactRl = findViewById(R.id.main_more_item_contact_rl);
        aboutRl = findViewById(R.id.main_more_item_about_rl);
        faqRl = findViewById(R.id.main_more_item_faq_rl);
        vipHeadTv = findViewById(R.id.main_more_vip_head_tv);
        vipHeadIv = findViewById(R.id.main_more_vip_head_iv);
        leafCoinTv = findViewById(R.id.main_more_leaf_coin_tv);
        serverTimeTv = findViewById(R.id.main_more_server_time_tv);
        serverEmailTv = findViewById(R.id.main_more_server_email_tv);
        userIdRl = findViewById(R.id.main_more_item_userid_rl);
        leafCoinRl = findViewById(R.id.main_more_item_leaf_coin_rl);
        bindEmailRl = findViewById(R.id.main_more_item_bindEmail_rl);
        privacyRl = findViewById(R.id.main_more_item_privacy_rl);
        bindEmailLineView = findViewById(R.id.main_more_item_bindEmail_line_view);
        netRl = findViewById(R.id.main_more_item_net_rl);
        memberRl = findViewById(R.id.main_more_item_member_rl);
        vipHeadLl = findViewById(R.id.main_more_vip_head_ll);
        drawerLl = findViewById(R.id.main_more_drawer_ll);
    }

    private void showMemberInfo() {
        MemberInfo memberInfo = LaboratoryApp.getInstance().getLoginInfo().getMemberInfo();

        // vipType 1 and 2 show a colored tier label, an icon and a start-to-end date range; 0 and
        // any other value show the plain tier label, no icon and the permanent text.
        switch (memberInfo.getVipType()) {
            case 0:
                vipHeadTv.setText("普通会员");
                vipHeadTv.setTextColor(Color.rgb(72, 81, 94));
                vipHeadIv.setVisibility(View.GONE);
                serverTimeTv.setText("永久");
                break;
            case 1:
                vipHeadTv.setText("黄金会员");
                vipHeadTv.setTextColor(Color.rgb(243, 180, 79));
                vipHeadIv.setVisibility(View.VISIBLE);
                vipHeadIv.setImageResource(R.drawable.member_glod_vip_head);
                // The range text is replaced by the permanent text when end minus start exceeds
                // 1576800000000 ms, which is 50 × 365 days × 86400000 ms; a 60-year span is
                // replaced, while a one-year span of 31536000000 ms keeps the range.
                serverTimeTv.setText(DateUtil.formatDateString(memberInfo.getVipStartTime()) + " 至 " +
                        DateUtil.formatDateString(memberInfo.getVipEndTime()));
                // 时间相差超过50年
                if (DateUtil.parseIsoTime(memberInfo.getVipEndTime()) - DateUtil.parseIsoTime(memberInfo.getVipStartTime()) > 1576800000000L) {
                    serverTimeTv.setText("永久");
                }
                break;
            case 2:
                vipHeadTv.setText("绿金会员");
                vipHeadTv.setTextColor(Color.rgb(99, 209, 160));
                vipHeadIv.setVisibility(View.VISIBLE);
                vipHeadIv.setImageResource(R.drawable.member_diamond_vip_head);
                // Same date range and the same 50-year rule as the tier above.
                serverTimeTv.setText(DateUtil.formatDateString(memberInfo.getVipStartTime()) + " 至 " +
                        DateUtil.formatDateString(memberInfo.getVipEndTime()));
                // 时间相差超过50年
                if (DateUtil.parseIsoTime(memberInfo.getVipEndTime()) - DateUtil.parseIsoTime(memberInfo.getVipStartTime()) > 1576800000000L) {
                    serverTimeTv.setText("永久");
                }
                break;
            default:
                vipHeadTv.setText("普通会员");
                vipHeadTv.setTextColor(Color.rgb(72, 81, 94));
                vipHeadIv.setVisibility(View.GONE);
                serverTimeTv.setText("永久");
                break;
        }
        // Sizes the label from its own text: width becomes 1.2 × the measured text width and
        // height is set to that same value, so text 100 px wide gives a 120 × 120 px label; the
        // chained assignment stores that width into size.
        int length = StringUtil.getTextWidth(vipHeadTv);
        int size = vipHeadTv.getLayoutParams().width = (int)(length * 1.2F);
        vipHeadTv.getLayoutParams().height = size;

        // Concatenating with an empty string hands setText a String rather than a number.
        leafCoinTv.setText("" + memberInfo.getLeafCoin());
        String email = memberInfo.getEmail();
        // A blank email leaves the bind-email row and its divider visible; a set email is
        // displayed and both are hidden, so that menu entry only appears for members without an
        // email.
        if (StringUtil.isBlank(email)) {
            serverEmailTv.setText("未绑定邮箱");
        } else {
            serverEmailTv.setText(email);
            bindEmailRl.setVisibility(View.GONE);
            bindEmailLineView.setVisibility(View.GONE);
        }
    }

    /**
     * The drawer panel is four fifths of the screen width at full screen height, e.g. 864 px on a
     * 1080 px wide screen, and it is opened through the handler 100 ms after creation rather than
     * directly.
     */
    private void setupDrawer() {
        // 适配不同的屏幕宽度
        drawerLl.getLayoutParams().width = AppUtil.getScreenWidth(this) * 4 / 5;
        drawerLl.getLayoutParams().height = AppUtil.getScreenHeight(this);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.openDrawer(drawerLl);
            }
        }, 100);
    }

    private void setListeners() {
        contactRl.setOnClickListener(this);
        aboutRl.setOnClickListener(this);
        faqRl.setOnClickListener(this);
        memberRl.setOnClickListener(this);
        userIdRl.setOnClickListener(this);
        leafCoinRl.setOnClickListener(this);
        bindEmailRl.setOnClickListener(this);
        privacyRl.setOnClickListener(this);
        netRl.setOnClickListener(this);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            // Any close, whether by swipe, the back key or a menu item, ends this activity;
            // overridePendingTransition(0, 0) right after finish suppresses the exit animation.
            @Override
            public void onDrawerClosed(View drawerView) {
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    private void applyStatusBarPadding() {
        // Below Lollipop, the window flags and header padding are left unchanged.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        SharedPreferences preferences = SharedPrefsProvider.getPhoneConfigPreferences(this);
        String osType = preferences.getString("pref_local_os_type", "other");
        // For the two listed OS types, the translucent status bar is applied on any SDK from
        // Lollipop up; other systems get it only from Marshmallow up, and the stored type defaults
        // to other when unset.
        if("miui".equals(osType) || "flyme".equals(osType)) {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // With a translucent status bar the content is drawn beneath it, so the header's top
            // padding is 15 dp plus the status bar height, while left and right stay 16 dp and
            // bottom 15 dp.
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(layoutParams);
            vipHeadLl.setPadding(AppUtil.dp2px(this, 16.0F), AppUtil.dp2px(this, 15.0F) + StatusBarUtil.getStatusBarHeight(
                    this), AppUtil.dp2px(this, 16.0F), AppUtil.dp2px(this, 15.0F));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(layoutParams);
            // Same window flag and padding as the branch above.
            vipHeadLl.setPadding(AppUtil.dp2px(this, 16.0F), AppUtil.dp2px(this, 15.0F) + StatusBarUtil.getStatusBarHeight(
                    this), AppUtil.dp2px(this, 16.0F), AppUtil.dp2px(this, 15.0F));
        }
    }

    @Override
    public void onClick(View v) {
        // Entries that navigate post their launch 300 ms ahead and then close the drawer; the
        // close finishes this activity through onDrawerClosed, and that finish does not cancel the
        // posted Runnable.
        switch (v.getId()){
            case R.id.main_more_item_contact_rl:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainMoreActivity.this, ContactUSActivity.class);
                        startActivity(intent);
                    }
                }, 300);
                // 关闭drawer
                if (drawerLayout.isDrawerOpen(drawerLl)) {
                    drawerLayout.closeDrawer(drawerLl);
                }
                break;
            case R.id.main_more_item_about_rl:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainMoreActivity.this, AboutActivity.class);
                        startActivity(intent);
                    }
                }, 300);
                // 关闭drawer
                if (drawerLayout.isDrawerOpen(drawerLl)) {
                    drawerLayout.closeDrawer(drawerLl);
                }
                break;
            case R.id.main_more_item_faq_rl:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainMoreActivity.this, FAQActivity.class);
                        startActivity(intent);
                    }
                }, 300);
                // 关闭drawer
                if (drawerLayout.isDrawerOpen(drawerLl)) {
                    drawerLayout.closeDrawer(drawerLl);
                }
                break;
            case R.id.main_more_item_userid_rl:
                // Copying the user id neither navigates nor closes the drawer, so the menu stays
                // open.
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setText(LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getUserId());
                Toast.makeText(MainMoreActivity.this, "用户id已复制到剪切板", Toast.LENGTH_SHORT).show();
                break;
            case R.id.main_more_item_leaf_coin_rl:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // With ads enabled and the service bound, GetLeafCoinActivity is started
                        // only from the TaskCallback's onComplete; if the service is not yet bound
                        // or ads are off, it is started directly.
                        if (AppUtil.isAdViewEnabled() && serviceBinder != null) {
                            serviceBinder.showAd(new TaskCallback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(MainMoreActivity.this, GetLeafCoinActivity.class);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            Intent intent = new Intent(MainMoreActivity.this, GetLeafCoinActivity.class);
                            startActivity(intent);
                        }
                    }
                }, 300);
                // 关闭drawer
                if (drawerLayout.isDrawerOpen(drawerLl)) {
                    drawerLayout.closeDrawer(drawerLl);
                }
                break;
            case R.id.main_more_item_bindEmail_rl:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Same ad-first rule as the leaf-coin entry, leading to BindEmailActivity.
                        if (AppUtil.isAdViewEnabled() && serviceBinder != null) {
                            serviceBinder.showAd(new TaskCallback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(MainMoreActivity.this, BindEmailActivity.class);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            Intent intent = new Intent(MainMoreActivity.this, BindEmailActivity.class);
                            startActivity(intent);
                        }
                    }
                }, 300);
                // 关闭drawer
                if (drawerLayout.isDrawerOpen(drawerLl)) {
                    drawerLayout.closeDrawer(drawerLl);
                }
                break;
            case R.id.main_more_item_privacy_rl:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Hands the policy page to whatever app handles ACTION_VIEW for this URI.
                        Uri uri = Uri.parse("http://files.app-host.example/user_policy.html");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }, 300);
                // 关闭drawer
                if (drawerLayout.isDrawerOpen(drawerLl)) {
                    drawerLayout.closeDrawer(drawerLl);
                }
                break;
            case R.id.main_more_item_net_rl:
                // Returns RESULT_OK to the caller without starting anything; the caller receives
                // it when the drawer close finishes this activity.
                setResult(RESULT_OK);
                // 关闭drawer
                if (drawerLayout.isDrawerOpen(drawerLl)) {
                    drawerLayout.closeDrawer(drawerLl);
                }
                break;
            case R.id.main_more_item_member_rl:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainMoreActivity.this, MemberActivity.class);
                        startActivity(intent);
                    }
                }, 300);
                // 关闭drawer
                if (drawerLayout.isDrawerOpen(drawerLl)) {
                    drawerLayout.closeDrawer(drawerLl);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the drawer is open closes it and consumes the key, so the activity then ends
        // through onDrawerClosed rather than through the default back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && drawerLayout.isDrawerOpen(drawerLl)){
            drawerLayout.closeDrawer(drawerLl);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
