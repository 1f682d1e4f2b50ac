/*
 * Feeds LotteryActivity a fixed PrizeInfo through its intent and runs the card animation by
 * advancing the looper clock. It then touches one card and checks that all cards flip to distinct
 * faces, that the won prize is announced in a snackbar, and that leaving is blocked until then.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.bean.PrizeInfo;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.dalsaren.laboratoryfree.view.CardView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LotteryScreenTest {

    @Before
    public void setUp() {
        Screens.prepare();
        Screens.freeMember(false);
    }

    @Test
    public void flipsTheCardsRevealsThePrizeAndOnlyThenLetsTheUserLeave() {
        // The prize as PrizeActivity passes it: six rewards, the third one won.
        PrizeInfo prize = JsonUtil.parseObject("{\"rewardHitIndex\":2,\"rewardList\":["
                + "{\"name\":\"5绿叶币\",\"type\":1},{\"name\":\"1天黄金会员\",\"type\":2},{\"name\":\"3天绿金会员\",\"type\":3},"
                + "{\"name\":\"10绿叶币\",\"type\":1},{\"name\":\"2天黄金会员\",\"type\":2},{\"name\":\"1绿叶币\",\"type\":1}]}",
                PrizeInfo.class);
        Intent intent = new Intent().putExtra("PRIZEINFO", prize);
        LotteryActivity activity = Robolectric.buildActivity(LotteryActivity.class, intent).setup().get();
        CardView cards = activity.findViewById(R.id.lottery_cv);

        // Before a card is opened neither the back key nor the back row leaves.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key shows a toast instead of finishing the screen.
        assertEquals("请抽奖结束后再退出", Screens.toast());
        Screens.click(activity, R.id.lottery_back_rl);
        assertFalse(activity.isFinishing());

        // Spin, deal and fade (2 s + 6 x 0.5 s + 0.5 s), then the user touches the fifth card.
        Screens.idleFor(6000);
        // Child 4 is the fifth card. A positive width proves the cards are laid out; otherwise the
        // touch at its centre would miss.
        View fifth = cards.getChildAt(4);
        assertTrue(fifth.getWidth() > 0);
        // Only a down event is sent, at the card's centre, so the card view is expected to act on
        // the press itself.
        long now = SystemClock.uptimeMillis();
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                (fifth.getLeft() + fifth.getRight()) / 2f, (fifth.getTop() + fifth.getBottom()) / 2f, 0));
        Screens.idleFor(10000);

        // Every card now shows its own face instead of the shared back.
        assertTrue(cards.isOpened());
        // Six entries in the set mean that no two cards share a bitmap.
        Set<Bitmap> faces = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            faces.add(((BitmapDrawable) ((ImageView) cards.getChildAt(i)).getDrawable()).getBitmap());
        }
        assertEquals(6, faces.size());
        View root = activity.getWindow().getDecorView();
        // The rewardHitIndex is zero-based, so index 2 names the third reward in the message.
        assertTrue(Screens.allText(root).contains("恭喜您抽中了3天绿金会员"));
        // The snackbar action opens the prize history.
        root.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(PrizeHistoryActivity.class.getName(), Screens.next(activity));
        // Once the prize is shown, the back row finishes the screen.
        Screens.click(activity, R.id.lottery_back_rl);
        assertTrue(activity.isFinishing());
    }
}
