/*
 * Tests MainActivity: the VIP label counted on the server clock, the last chosen server restored
 * into the proxy URL preference, and the ConectView animation chain under a paused Choreographer.
 * It also checks the tiles that start other screens with and without an ad, and the network reset
 * run when the menu returns RESULT_OK. Each test sets its member with freeMember or login before
 * building the activity, so the activity starts on that state.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.dalsaren.laboratoryfree.activity.Screens.DAY;
import static org.dalsaren.laboratoryfree.activity.Screens.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import eu.chainfire.libsuperuser.Shell;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.view.ConectView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        Screens.prepare();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idle();
        return activity;
    }

    private static String proxyUrl() {
        // The proxy URL lives in the multiprocess preference store, and "" is read when none is
        // stored.
        return LaboratoryApp.getInstance().getPreferenceStore().getString("pref_multiprocess_proxy_url", "");
    }

    @Test
    public void vipLabelCountsTheMemberTimeOnTheServerClock() {
        // The server clock is ten days behind the device: by the device the membership is over.
        long server = System.currentTimeMillis() - 10 * DAY;
        // By the server clock 36 hours remain, which is 1.5 days and is shown as 2. By the device
        // clock, which is ten days ahead, the end has already passed.
        Screens.login(1, server + 36 * HOUR, server, false, "");
        MainActivity activity = start();
        assertEquals("黄金会员（剩余2天）", Screens.text(activity, R.id.main_title_member_vip_tv));
        // The VIP icon shows for a live membership.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_title_member_vip_iv).getVisibility());

        // Under one day left, type 2 shows the time in hours.
        Screens.login(2, server + 5 * HOUR, server, false, "");
        assertEquals("绿金会员（剩余5小时）", Screens.text(start(), R.id.main_title_member_vip_tv));

        // An end an hour before the server time counts as expired: the ordinary label and no icon.
        Screens.login(1, server - HOUR, server, false, "");
        activity = start();
        assertEquals("普通会员（永久）", Screens.text(activity, R.id.main_title_member_vip_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.main_title_member_vip_iv).getVisibility());
    }

    @Test
    public void restoresAndAppliesTheLastServer() {
        Screens.freeMember(false);
        // Nothing stored: the first line, whose blank cipher and ports fall back to the native
        // fields and port 2999.
        MainActivity activity = start();
        assertEquals("Auto（普通）", Screens.text(activity, R.id.main_item_service_name_tv));
        // The property holds comma-separated values. Element 1 goes before the colon and element 0
        // after it in the expected URL, with port 2999.
        String[] fallback = System.getProperty("laboratory.connect.info").split(",");
        assertEquals("ss://" + fallback[1] + ":" + fallback[0] + "@127.0.0.1:2999", proxyUrl());

        LaboratoryApp.getInstance().getPreferences().edit()
                .putString("pref_local_free_record_server_country_name", "Japan").commit();
        activity = start();
        assertEquals("Japan（普通）", Screens.text(activity, R.id.main_item_service_name_tv));
        // Any of ports 3000, 3001 and 3002 is accepted, so the test does not pin which of the
        // Japan line's ports is picked.
        assertTrue(proxyUrl(), proxyUrl().matches("ss://aes-256-cfb:pw1@127\\.0\\.0\\.1:300[012]"));

        // A VIP member whose last choice was a VIP line gets it back.
        long now = System.currentTimeMillis();
        // A type 2 member valid for one more day.
        Screens.login(2, now + DAY, now, false, "");
        // A stored server type of 0 with a stored VIP country name brings back the VIP line, which
        // is shown with the high-speed label.
        LaboratoryApp.getInstance().getPreferences().edit().putInt("pref_local_free_record_server_type", 0)
                .putString("pref_local_vip_record_server_country_name", "Korea").commit();
        activity = start();
        assertEquals("Korea（高速）", Screens.text(activity, R.id.main_item_service_name_tv));
        assertEquals("ss://aes-128-gcm:pw2@127.0.0.2:4000", proxyUrl());
        // Applying the VIP line also writes server type 0 to the multiprocess store.
        assertEquals(0, LaboratoryApp.getInstance().getPreferenceStore().getInt("pref_multiprocess_server_type", -1));
    }

    private static ValueAnimator animator(ConectView button, String name) {
        // Reads a private animator field by its name, so renaming a field in ConectView breaks
        // these checks.
        return ReflectionHelpers.getField(button, name);
    }

    /** A final state shown mid-chain stays put, and a screen that closes stops the endless loop. */
    @Test
    public void connectButtonKeepsTheShownStateAndStopsWithTheScreen() {
        Screens.freeMember(false);
        // The controller is kept so the test can take the screen through pause, stop and destroy
        // later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.idle();
        ConectView button = screen.get().findViewById(R.id.main_connect_cv);
        // frames come only as the clock moves on, as on a device
        ShadowChoreographer.setPaused(true);
        // connected, then stopped while the bars are being drawn: the arrow stays
        button.startPauseAnimation();
        // The pause is requested while the pause animation is still running.
        button.requestPause();
        // After 800 ms of frames the bars are still being drawn.
        Screens.frames(screen.get(), 800);
        assertTrue(animator(button, "pauseAnimator").isRunning());
        // showPause jumps to the final state, and 50 ms later the chain has not gone on into the
        // play animation.
        button.showPause();
        Screens.frames(screen.get(), 50);
        assertFalse(animator(button, "playAnimator").isRunning());
        // disconnected, then connected while the bars shrink: the bars stay
        button.startPlayAnimation();
        // The mirror case: a play request while the play animation is running.
        button.requestPlay();
        Screens.frames(screen.get(), 800);
        assertTrue(animator(button, "reverseAnimator").isRunning());
        // showPlay holds the bars, and the finish animation does not start.
        button.showPlay();
        Screens.frames(screen.get(), 50);
        assertFalse(animator(button, "finishAnimator").isRunning());

        // startPlayAnimation leads into the endless loop, which runs for 100 ms.
        button.startPlayAnimation();
        Screens.frames(screen.get(), 100);
        // Taken through the same order of lifecycle steps the system uses, the destroy stops the
        // loop animator.
        screen.pause().stop().destroy();
        assertFalse(animator(button, "loopAnimator").isRunning());
    }

    @Test
    public void tilesOpenTheirScreens() {
        Screens.freeMember(false);
        MainActivity activity = start();
        // Tiles and screens are paired by index; the more tile is checked only here.
        int[] tiles = {R.id.main_title_lottery_iv, R.id.main_item_getLeafCoin_rl, R.id.main_item_getVip_rl,
                R.id.main_item_service_rl, R.id.main_item_bindservice_rl, R.id.main_title_more_iv};
        Class<?>[] screens = {PrizeActivity.class, GetLeafCoinActivity.class, GetVipForGoogleActivity.class,
                ServiceActivity.class, BindServiceActivity.class, MainMoreActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            Screens.click(activity, tiles[i]);
            assertEquals(screens[i].getName(), Screens.next(activity));
        }
    }

    @Test
    public void withAdViewCtrTilesOpenWhenTheAdCloses() {
        Screens.freeMember(true);
        MainActivity activity = start();
        int[] tiles = {R.id.main_title_lottery_iv, R.id.main_item_getLeafCoin_rl, R.id.main_item_getVip_rl,
                R.id.main_item_service_rl, R.id.main_item_bindservice_rl};
        Class<?>[] screens = {PrizeActivity.class, GetLeafCoinActivity.class, GetVipForGoogleActivity.class,
                ServiceActivity.class, BindServiceActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            // performClick is used rather than Screens.click, so that nothing runs before the null
            // check below.
            activity.findViewById(tiles[i]).performClick();
            // The interstitial is on screen: nothing opens until it is closed.
            assertNull(Screens.next(activity));
            // The idle lets the ad close and the tile's screen start.
            Screens.idle();
            assertEquals(screens[i].getName(), Screens.next(activity));
        }
    }

    @Test
    public void networkResetFromTheMenuReportsItsResult() throws Exception {
        Screens.freeMember(false);
        MainActivity activity = start();
        Screens.click(activity, R.id.main_title_more_iv);
        Intent toMenu = shadowOf(activity).getNextStartedActivity();
        // Hands RESULT_OK back for the menu intent, as the menu's net item returns it.
        shadowOf(activity).receiveResult(toMenu, Activity.RESULT_OK, null);
        // The latest dialog must be the reset's progress dialog, or the cast fails.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Up to 200 rounds of a 25 ms real sleep and 500 ms of looper time: about 5 s of real time
        // and 100 s of looper clock.
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(25);
            Screens.idleFor(500);
        }
        assertFalse(progress.isShowing());
        // AppUtil.resetNetwork succeeds only where su is at hand.
        if (Shell.SU.available()) {
            assertEquals("VPN缓存清理成功", Screens.toast());
        } else {
            assertTrue(Screens.dialogText().contains("VPN缓存清理失败"));
        }
    }
}
