/*
 * Checks MainMoreActivity, the drawer menu. It opens with the member's VIP label, coin count,
 * email and VIP period. Each item closes the drawer, which finishes the screen, and starts its
 * target. open and tap run 600 ms of frames so the drawer animation ends before anything is
 * checked. The net item starts nothing and returns RESULT_OK, which MainScreenTest feeds back to
 * MainActivity to run a network reset. With the ad step on, two items open only after an ad has
 * been shown and closed.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.util.DateUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMoreScreenTest {

    @Before
    public void setUp() {
        Screens.prepare();
    }

    private static MainMoreActivity open() {
        MainMoreActivity activity = Robolectric.buildActivity(MainMoreActivity.class).setup().get();
        // 600 ms of frames let the drawer finish opening.
        Screens.frames(activity, 600);
        return activity;
    }

    private static boolean drawerOpen(Activity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.main_more_dl))
                .isDrawerOpen(activity.findViewById(R.id.main_more_drawer_ll));
    }

    /** Taps an item: the drawer closes, which ends the menu, and the item's screen opens. */
    private static Intent tap(MainMoreActivity activity, int item) {
        activity.findViewById(item).performClick();
        Screens.frames(activity, 600);
        // Closing the drawer ends the menu, so the activity must be finishing before its started
        // intent is read.
        assertTrue(activity.isFinishing());
        // Returns the next started intent and removes it from the queue, or null if nothing was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String day(long millis) {
        // Uses the device's default zone, the zone the screen shows its dates in; a UTC date could
        // differ by a day near midnight.
        return LocalDate.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toString();
    }

    @Test
    public void drawerOpensWithTheMemberInfo() {
        long server = DateUtil.parseIsoTime("2024-03-01T12:00:00.000Z");
        // Type 1 ends 20 days after the server time. The period shown runs from 30 days before the
        // server time to that end, a span of 50 days.
        Screens.login(1, server + 20 * Screens.DAY, server, false, "me@example.org");
        MainMoreActivity activity = open();
        assertTrue(drawerOpen(activity));
        assertEquals("黄金会员", Screens.text(activity, R.id.main_more_vip_head_tv));
        assertEquals("17", Screens.text(activity, R.id.main_more_leaf_coin_tv));
        assertEquals("me@example.org", Screens.text(activity, R.id.main_more_server_email_tv));
        // VIP days are shown in the device's time zone
        assertEquals(day(server - 30 * Screens.DAY) + " 至 " + day(server + 20 * Screens.DAY),
                Screens.text(activity, R.id.main_more_server_time_tv));
        // With an email bound, the bind item is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.main_more_item_bindEmail_rl).getVisibility());

        // A free member shows the ordinary label, a permanent period, the unbound-email text and a
        // visible bind item.
        Screens.freeMember(false);
        activity = open();
        assertEquals("普通会员", Screens.text(activity, R.id.main_more_vip_head_tv));
        assertEquals("永久", Screens.text(activity, R.id.main_more_server_time_tv));
        assertEquals("未绑定邮箱", Screens.text(activity, R.id.main_more_server_email_tv));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_more_item_bindEmail_rl).getVisibility());
    }

    @Test
    public void eachItemOpensItsScreen() {
        Screens.freeMember(false);
        // Items and screens are paired by index.
        int[] items = {R.id.main_more_item_contact_rl, R.id.main_more_item_about_rl, R.id.main_more_item_faq_rl,
                R.id.main_more_item_member_rl, R.id.main_more_item_leaf_coin_rl, R.id.main_more_item_bindEmail_rl};
        Class<?>[] screens = {ContactUSActivity.class, AboutActivity.class, FAQActivity.class,
                MemberActivity.class, GetLeafCoinActivity.class, BindEmailActivity.class};
        for (int i = 0; i < items.length; i++) {
            // A fresh menu is opened for each item, because a tap finishes the previous one.
            assertEquals(screens[i].getName(), tap(open(), items[i]).getComponent().getClassName());
        }
        Intent privacy = tap(open(), R.id.main_more_item_privacy_rl);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().endsWith("/user_policy.html"));

        MainMoreActivity activity = open();
        // The net item starts no activity and sets RESULT_OK as it finishes.
        assertNull(tap(activity, R.id.main_more_item_net_rl));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void copyUserIdKeepsTheMenuOpen() {
        Screens.freeMember(false);
        MainMoreActivity activity = open();
        Screens.click(activity, R.id.main_more_item_userid_rl);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // u-42 is the user id that Screens.freeMember sets up.
        assertEquals("u-42", clipboard.getText().toString());
        assertEquals("用户id已复制到剪切板", Screens.toast());
        // Copying the id leaves the menu open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withAdViewCtrLeafCoinAndBindEmailOpenWhenTheAdCloses() {
        // true turns on the ad step, so these two items open only after the ad.
        Screens.freeMember(true);
        int[] items = {R.id.main_more_item_leaf_coin_rl, R.id.main_more_item_bindEmail_rl};
        Class<?>[] screens = {GetLeafCoinActivity.class, BindEmailActivity.class};
        for (int i = 0; i < items.length; i++) {
            MainMoreActivity activity = open();
            // A snapshot of the ad load counter, taken per item since each round loads again.
            int loads = Screens.adLoads;
            activity.findViewById(items[i]).performClick();
            Screens.frames(activity, 600);
            // The ad was shown and closed (the service preloads the next one), then the screen opened.
            assertEquals(loads + 1, Screens.adLoads);
            // Screens.next gives the class name of the screen started after the ad closed.
            assertEquals(screens[i].getName(), Screens.next(activity));
        }
    }
}
