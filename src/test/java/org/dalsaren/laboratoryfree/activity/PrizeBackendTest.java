/*
 * Checks the prize screens against the backend's member state. The first test goes from a
 * seven-day check-in reward to two lottery draws, one paid with a lottery chance and one with
 * coins, and verifies that each win is handed to LotteryActivity. The second test seeds twelve
 * rewards, then pages, refreshes and exchanges them across PrizeHistoryActivity's two tabs,
 * including after the activity is recreated. Tabs are found by their TYPE_TAG argument rather than
 * by position, so the lookup still works on pages the fragment manager restored.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.backend.BackendServer;
import org.dalsaren.laboratoryfree.bean.PrizeInfo;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Check-in reward and lottery draws (PrizeActivity), prize history and exchange (PrizeHistoryFragment). */
public class PrizeBackendTest extends BackendTestBase {

    @Test
    public void claimsTheWeekRewardAndDrawsByChanceAndByCoins() {
        // Seven check-ins with the reward still unclaimed make the claim button clickable. 150
        // coins pay for one coin draw but not a second one.
        member.checkInTimes = 7;
        member.checkInReward = true;
        member.leafCoin = 150;
        login();
        PrizeActivity activity = start(PrizeActivity.class);
        assertTrue(activity.findViewById(R.id.prize_sigin_btn).isClickable());
        Screens.click(activity, R.id.prize_sigin_btn);
        await(() -> "奖励领取成功".equals(Screens.toast()));
        // Claiming turns the week into one lottery chance and resets the local check-in count to
        // zero.
        assertEquals(1, member.lottoChance);
        assertEquals(0, LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getCheckInTimes());
        assertFalse(activity.findViewById(R.id.prize_sigin_btn).isClickable());

        Screens.click(activity, R.id.prize_lottery_singin_rl);
        // Waits until the server has recorded the win and the latest dialog has closed, and only
        // then reads the started intent.
        await(() -> member.rewards.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertPrize(activity, member.rewards.get(0));
        assertEquals(0, member.lottoChance);
        Screens.click(activity, R.id.prize_lottery_singin_rl);
        assertEquals("您的抽奖次数不足", Screens.toast());

        Screens.click(activity, R.id.prize_lottery_coin_rl);
        await(() -> member.rewards.size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        // get(0) is checked again after the second win, so the server's list keeps the newest
        // reward first.
        assertPrize(activity, member.rewards.get(0));
        // 150 minus 100 leaves 50, so the next coin draw is refused on the device, and the server
        // still holds 2 rewards.
        assertEquals(50, LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getLeafCoin());
        Screens.click(activity, R.id.prize_lottery_coin_rl);
        assertEquals("您的绿叶币数量不足", Screens.toast());
        assertEquals(2, member.rewards.size());
    }

    /**
     * Reads the intent PrizeActivity started. Its PrizeInfo must hold six rewards, and the one at
     * rewardHitIndex must carry the name the server recorded as won.
     */
    private static void assertPrize(PrizeActivity activity, BackendServer.Reward won) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LotteryActivity.class.getName(), intent.getComponent().getClassName());
        PrizeInfo prize = intent.getParcelableExtra("PRIZEINFO");
        assertEquals(6, prize.getRewardList().size());
        assertEquals(won.name, prize.getRewardList().get(prize.getRewardHitIndex()).getName());
    }

    /**
     * Returns the first fragment whose TYPE_TAG equals type, or fails with the missing number. Tab
     * 2 is the unclaimed list and tab 1 the used list: the exchange below moves a row from 2 to 1.
     */
    private static PrizeHistoryFragment tab(PrizeHistoryActivity activity, int type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("TYPE_TAG") == type) {
                return (PrizeHistoryFragment) fragment;
            }
        }
        throw new AssertionError("no tab " + type);
    }

    @Test
    public void pagesRefreshesAndExchangesPrizes() {
        // r0 is a three-day VIP prize (type 3, amount 3) and r1 to r11 are 20-coin prizes. With
        // pages of ten, that makes a full page plus a page of two.
        for (int i = 0; i < 12; i++) {
            BackendServer.Reward reward = new BackendServer.Reward();
            reward.id = "r" + i;
            reward.name = i == 0 ? "绿金会员3天" : "20绿叶币";
            reward.type = i == 0 ? 3 : 1;
            reward.amount = i == 0 ? 3 : 20;
            reward.ownTime = System.currentTimeMillis();
            member.rewards.add(reward);
        }
        login();
        ActivityController<PrizeHistoryActivity> screen = Robolectric.buildActivity(PrizeHistoryActivity.class,
                new Intent(LaboratoryApp.getInstance(), PrizeHistoryActivity.class)).setup();
        PrizeHistoryActivity activity = screen.get();
        SmartRefreshLayout refresh = tab(activity, 2).getView().findViewById(R.id.prize_history_srl);
        RecyclerView list = tab(activity, 2).getView().findViewById(R.id.prize_history_rv);
        RecyclerView used = tab(activity, 1).getView().findViewById(R.id.prize_history_rv);
        // The first page holds 10 rows, and loading more appends the remaining 2.
        await(() -> list.getAdapter().getItemCount() == 10 && !refresh.isRefreshing());
        refresh.autoLoadMore();
        await(() -> list.getAdapter().getItemCount() == 12 && !refresh.isLoading());
        // A third load returns nothing. After it the count stays at 12 and the layout has switched
        // load-more off.
        refresh.autoLoadMore();
        await(() -> !refresh.isLoading());
        Screens.idleFor(1000);
        assertEquals(12, list.getAdapter().getItemCount());
        assertFalse(refresh.isEnableLoadMore());
        // A refresh goes back to the first page of 10 and switches load-more on again.
        refresh.autoRefresh(0);
        await(() -> list.getAdapter().getItemCount() == 10 && !refresh.isRefreshing());
        assertTrue(refresh.isEnableLoadMore());

        // Row 0 is r0, the VIP prize. Exchanging it asks for confirmation first. Confirming moves
        // it from unclaimed (10 to 9) to used (0 to 1), stamps useTime on the server and raises
        // vipType to 2.
        row(list, 0).findViewById(R.id.fragment_prize_history_lotto_btn).performClick();
        assertTrue(Screens.dialogText().contains("兑换说明"));
        ShadowDialog.getLatestDialog().findViewById(R.id.laboratory_dialog_ok_btn).performClick();
        await(() -> "奖品领取成功".equals(Screens.toast()));
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals(1, used.getAdapter().getItemCount());
        assertTrue(member.rewards.get(0).useTime > 0);
        assertEquals(2, member.vipType);
        assertEquals("2", vipType());
        assertEquals(2, AppUtil.getLoginInfo(activity).getMemberInfo().getVipType());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // after a rotation the pages come back without getItem, and an exchange still moves the prize
        PrizeHistoryActivity turned = screen.recreate().get();
        RecyclerView turnedList = tab(turned, 2).getView().findViewById(R.id.prize_history_rv);
        RecyclerView turnedUsed = tab(turned, 1).getView().findViewById(R.id.prize_history_rv);
        // After recreation both tabs reload: the first unclaimed page of 10 and the one prize
        // already used.
        await(() -> turnedList.getAdapter().getItemCount() == 10 && turnedUsed.getAdapter().getItemCount() == 1);
        row(turnedList, 0).findViewById(R.id.fragment_prize_history_lotto_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.laboratory_dialog_ok_btn).performClick();
        await(() -> turnedUsed.getAdapter().getItemCount() == 2);
        assertEquals(9, turnedList.getAdapter().getItemCount());
    }
}
