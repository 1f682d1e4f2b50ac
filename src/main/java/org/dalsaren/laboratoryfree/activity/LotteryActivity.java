/*
 * Shows the lottery card screen for a single prize handed over under the key PRIZEINFO, restoring
 * that prize from saved state after the activity is recreated. Clicking a card reveals it with the
 * held prize, and a won prize brings up an indefinite Snackbar whose action opens the prize
 * history. Leaving through the back key or the back row is refused with a toast until the card
 * view reports it has been opened.
 */
package org.dalsaren.laboratoryfree.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.bean.PrizeInfo;
import org.dalsaren.laboratoryfree.util.StatusBarUtil;
import org.dalsaren.laboratoryfree.util.ToastUtil;
import org.dalsaren.laboratoryfree.view.CardView;

/**
 * 抽奖界面
 */
public class LotteryActivity extends BaseActivity {

    private CardView cardView;
    private LinearLayout parentLl;
    private RelativeLayout backRl;

    /**
     * Read in onCreate and written back in onSaveInstanceState under the same key, so the prize
     * survives recreation; it stays null if the starting intent carried no such extra.
     */
    private PrizeInfo prizeInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery);
        StatusBarUtil.setStatusBarColor(this, Color.parseColor("#262626"));

        // Saved state takes precedence over the intent, so a recreated screen reads the prize it
        // saved itself.
        if (savedInstanceState != null) {
            prizeInfo = savedInstanceState.getParcelable("PRIZEINFO");
        } else {
            prizeInfo = getIntent().getParcelableExtra("PRIZEINFO");
        }
        bindViews();
        emptyInit();
        setListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("PRIZEINFO", prizeInfo);
    }

    private void emptyInit() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Until the card is opened, back is consumed with a toast; once it is opened, finish is
        // called and the key still falls through to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (!cardView.isOpened()) {
                ToastUtil.showToast("请抽奖结束后再退出");
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setListeners() {
        cardView.setOpenCardListener(new CardView.OpenCardListener() {

            @Override
            public void onCardClicked(final int index) {
                // Reveals whichever card index was clicked, always with the same held prize.
                cardView.revealCard(index, prizeInfo);
            }

            @Override
            public void onPrizeWon(String prizeName) {
                // LENGTH_INDEFINITE keeps the message on screen until it is dismissed or replaced;
                // its action opens PrizeHistoryActivity while this screen stays open.
                Snackbar.make(parentLl, "恭喜您抽中了" + prizeName, Snackbar.LENGTH_INDEFINITE)
                        .setAction("立即领奖", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, PrizeHistoryActivity.class);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        });
        backRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the back key: the screen closes only once the card view reports it
                // is opened.
                if (cardView.isOpened()) {
                    finish();
                } else {
                    ToastUtil.showToast("请抽奖结束后再退出");
                }
            }
        });
    }

    private void bindViews() {
        parentLl = findViewById(R.id.lottery_parent_ll);
        backRl = findViewById(R.id.lottery_back_rl);
        cardView = findViewById(R.id.lottery_cv);
    }
}
