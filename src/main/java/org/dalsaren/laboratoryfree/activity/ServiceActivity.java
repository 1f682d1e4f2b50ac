/*
 * Lists the proxy servers from laboratoryApp's main and backup lists and returns the tapped one to
 * the calling screen as a result. A tap puts the position and the list type into the result intent
 * under ProxyServerIndex and ProxyServerType, sets RESULT_OK and closes the screen. A banner sits
 * at the bottom and is visible only while AppUtil.isPremiumValid() is true. In that case, if the
 * ad view flag is off, one more ad is also shown through loadAdBinder one second after creation.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.adapter.ServerListAdapter;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;

public class ServiceActivity extends BaseActivity {
    private RecyclerView serverList;
    private ServerListAdapter serverAdapter;
    private RelativeLayout backLayout;
    private AdView adView;
    private RelativeLayout adContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        StatusBarUtil.setStatusBarColorCompat(this, Color.WHITE);
        findViews();
        setupList();
        // loadBannerAd creates adView before loadAdsDelayed loads it and onResume sets its
        // visibility; findViews must already have bound adContainer.
        loadBannerAd();
        loadAdsDelayed();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppUtil.isPremiumValid()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.INVISIBLE);
        }

    }

    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(ServerConfig.getTabAdUnitId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adContainer.addView(adView, params);
    }

    private void setupList() {
        // The adapter gets both server lists, and its click callback reports which one a row
        // belongs to through the type argument.
        serverAdapter = new ServerListAdapter(laboratoryApp.getProxyServerList(), laboratoryApp.getBackupProxyServerList(), LayoutInflater.from(context), context);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        serverList.setLayoutManager(layoutManager);
        serverList.setAdapter(serverAdapter);
        final Paint paint = new Paint();
        paint.setColor(Color.parseColor("#F5F5F5"));

        // The divider height is 0.5 dp converted to pixels. It is used both for the gap reserved
        // below each row and for the strip drawn in it.
        final int dividerHeight = AppUtil.dp2px(context, 0.5f);
        serverList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int itemPosition = parent.getChildAdapterPosition(view);
                // The last row gets 60 dp of bottom space instead of the divider gap. For example,
                // with 10 rows, position 9 gets 60 dp and positions 0 to 8 get dividerHeight.
                if (itemPosition == serverAdapter.getItemCount() - 1) {
                    outRect.set(0, 0, 0, AppUtil.dp2px(context, 60));
                } else {
                    outRect.set(0, 0, 0, dividerHeight);
                }
            }

            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(canvas, parent, state);

                int left = 0;
                int right;
                int top;
                int bottom;

                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);

                    // Each strip runs from x 0 to the child's right edge and starts at its bottom,
                    // dividerHeight tall, filling the gap that getItemOffsets reserved. Under the
                    // last row it paints the top of its 60 dp space.
                    top = child.getBottom();
                    bottom = top + dividerHeight;
                    right = child.getRight();
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            }
        });

    }

    private void loadAdsDelayed() {
        // Without a valid premium state neither ad is requested, and onResume also keeps the
        // banner hidden.
        if (!AppUtil.isPremiumValid()) {
            return;
        }
        adView.loadAd(new AdRequest.Builder().build());
        // After 1000 ms, the ad is shown only if the ad view flag is off and loadAdBinder exists
        // by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AppUtil.isAdViewEnabled() && loadAdBinder != null) {
                    loadAdBinder.showAd();
                }
            }
        }, 1000);
    }

    private void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        serverAdapter.setListener(new ServerListAdapter.ServerClickListener() {
            @Override
            public void onServerClick(int position, int type) {
                // The position and type come from ServerListAdapter and are returned unchanged for
                // the calling screen to read.
                Intent intent = new Intent();
                intent.putExtra("ProxyServerIndex", position);
                intent.putExtra("ProxyServerType", type);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    private void findViews() {
        adContainer = findViewById(R.id.service_rl);
        backLayout = findViewById(R.id.service_back_rl);
        serverList = findViewById(R.id.server_rv);
    }
}
