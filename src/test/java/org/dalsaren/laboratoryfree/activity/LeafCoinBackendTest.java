/*
 * Runs GetLeafCoinActivity against the loopback backend. Each test logs in first so the screen
 * opens with member data, then taps a task and waits for the server's answer to reach the UI. The
 * server's member record both steers the answers (tokenRequired, frozen, clickAdCount) and counts
 * what the app did (checkInTimes, leafCoin, hit counts). The ad task also depends on MobileAds
 * hooks that make the next shown ad report a click-through and that close it.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.ads.MobileAds;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.SharedPrefsProvider;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** GetLeafCoinActivity's jobs at the backend, and HttpRequest's answers to 500 and 501. */
public class LeafCoinBackendTest extends BackendTestBase {

    /**
     * Logs in before the screen is built, so that it opens with this member's saved login data.
     */
    private GetLeafCoinActivity screen() {
        login();
        return start(GetLeafCoinActivity.class);
    }

    @Test
    public void checkInAddsCoinsOnceADay() {
        GetLeafCoinActivity activity = screen();
        Button signIn = activity.findViewById(R.id.get_leafCoin_item_signIn_btn);
        signIn.performClick();
        // The check-in request runs off the main thread, so the test waits until the button shows
        // its done text.
        await(() -> "已签到".contentEquals(signIn.getText()));
        assertEquals("签到成功", Screens.toast());
        assertEquals("10", Screens.text(activity, R.id.get_leafCoin_coin_tv));
        assertFalse(signIn.isClickable());
        // The server recorded exactly one check-in for this member.
        assertEquals(1, member.checkInTimes);
        // Reopened the same day, the screen keeps the button shut.
        login();
        // The second screen gets its button state from a fresh login, so the shut button comes
        // from the server's record and not from the first activity.
        assertEquals("已签到", Screens.text(start(GetLeafCoinActivity.class), R.id.get_leafCoin_item_signIn_btn));
    }

    @Test
    public void adTaskPaysAndStartsItsMinuteCooldown() throws InterruptedException {
        GetLeafCoinActivity activity = screen();
        Button ad = activity.findViewById(R.id.get_leafCoin_item_ad_btn);
        // All ten daily ad tasks remain before any is done.
        assertEquals("每日任务（10/10）", Screens.text(activity, R.id.get_leafCoin_item_ad_tv));
        // An ad closed without the user leaving through it is no task done.
        int clicks = server.hits("/api/v7/member/adClick");
        ad.performClick();
        Screens.idle();
        // The ad ended with no click-through: the latest dialog is gone and no adClick request was
        // sent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(clicks, server.hits("/api/v7/member/adClick"));
        // A click through the ad counts only once the user stayed 3 s in it.
        MobileAds.clickNextShownAd();
        ad.performClick();
        Screens.idle();
        MobileAds.closeShownAd();
        Screens.idle();
        assertEquals("任务驻留时间不要少于3秒", Screens.toast());
        assertEquals(clicks, server.hits("/api/v7/member/adClick"));
        MobileAds.clickNextShownAd();
        ad.performClick();
        Screens.idle();
        Thread.sleep(3000); // the app times the stay with the real clock
        MobileAds.closeShownAd();
        // The button shuts only once the server's answer has been applied.
        await(() -> !ad.isClickable());
        assertEquals("获得20个绿叶币", Screens.toast());
        // One paid ad task shows 20 coins.
        assertEquals("20", Screens.text(activity, R.id.get_leafCoin_coin_tv));
        assertEquals("每日任务（9/10）", Screens.text(activity, R.id.get_leafCoin_item_ad_tv));
        // The countdown runs on the real clock, so a second boundary may pass between finishing
        // the task and reading the text: 59 and 60 are both accepted.
        assertTrue(ad.getText().toString().matches("剩余(59|60)秒"));
        assertFalse(ad.isClickable());
        // A minute after the task, the button opens again.
        LaboratoryApp.getInstance().getPreferences().edit()
                .putLong("pref_local_ad_click_time", System.currentTimeMillis() - 60000).commit();
        Screens.idleFor(1000);
        assertEquals("获取任务", ad.getText().toString());
        assertTrue(ad.isClickable());
        // The last task of the day pays double and shuts the button.
        member.clickAdCount = 1;
        activity.completeAdTask();
        await(() -> "次数用尽".contentEquals(ad.getText()));
        // The double payout shows as 40.0 and is added to the earlier 20, giving 60.
        assertEquals("获得40.0个绿叶币", Screens.toast());
        assertEquals("60", Screens.text(activity, R.id.get_leafCoin_coin_tv));
    }

    @Test
    public void code500AsksForTheCaptchaThenRetriesWithTheToken() {
        GetLeafCoinActivity activity = screen();
        // tokenRequired makes the server answer the check-in with code 500.
        member.tokenRequired = true;
        Screens.click(activity, R.id.get_leafCoin_item_signIn_btn);
        // Waits until the latest dialog is the one holding the token field, not any dialog shown
        // earlier.
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_token_et) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView picture = dialog.findViewById(R.id.alert_dialog_token_iv);
        // The captcha image arrives asynchronously, so the test waits for a drawable.
        await(() -> picture.getDrawable() != null);
        EditText code = dialog.findViewById(R.id.alert_dialog_token_et);
        // A wrong code keeps the dialog open, shows an error toast and counts no check-in.
        code.setText("0");
        dialog.findViewById(R.id.laboratory_dialog_ok_btn).performClick();
        await(() -> "验证码错误".equals(Screens.toast()));
        assertTrue(dialog.isShowing());
        assertEquals(0, member.checkInTimes);

        // captchaCode gives the code the server issued for this device.
        code.setText(server.captchaCode(device));
        dialog.findViewById(R.id.laboratory_dialog_ok_btn).performClick();
        await(() -> "签到成功".equals(Screens.toast()));
        assertFalse(dialog.isShowing());
        // After a good code, the token the server issued is saved in the phone config preferences
        // under pref_local_user_token.
        assertEquals(member.token, SharedPrefsProvider.getPhoneConfigPreferences(LaboratoryApp.getInstance())
                .getString("pref_local_user_token", ""));
        assertEquals(1, member.checkInTimes);
    }

    @Test
    public void code501ShowsTheFrozenAccountWarningAndCloseEndsTheApp() {
        GetLeafCoinActivity activity = screen();
        // frozen makes the server answer code 501.
        member.frozen = true;
        Screens.click(activity, R.id.get_leafCoin_item_signIn_btn);
        await(() -> Screens.dialogText().contains("系统警告"));
        assertTrue(Screens.dialogText().contains("账号已被系统自动封禁"));
        // The warning's cancel button ends the app, so the next started activity is
        // ExitAppActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.laboratory_dialog_cancel_btn).performClick();
        assertEquals(ExitAppActivity.class.getName(), Screens.next(activity));
        // The frozen account was credited no coins.
        assertEquals(0, member.leafCoin);
    }
}
