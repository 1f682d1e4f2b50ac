/*
 * Drives the member screens against the backend that BackendTestBase provides. Each test first
 * seeds server-side member state and then calls login(), starts an activity, clicks its views and
 * waits with await for the reply toast. The assertions then check that one result reached three
 * places: the widgets, the app's cached LoginInfo (read through LaboratoryApp or AppUtil) and the
 * server's own member record.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.backend.BackendServer;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.junit.Test;

/** Invite code, leaf-coin shop, email binding and membership recovery at the backend. */
public class MemberBackendTest extends BackendTestBase {

    /**
     * Writes straight into the field. The id must name an EditText in the activity's layout, or
     * the cast throws ClassCastException.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void bindsAnInviteCodeAndRefusesAnEmptyOne() {
        // Registers a second member under a different device id, so a valid invite code that is
        // not the member's own exists to bind.
        BackendServer.Member inviter = server.member("inviter-device");
        login();
        InviteActivity activity = start(InviteActivity.class);
        assertEquals(member.inviteCode, Screens.text(activity, R.id.invite_my_code_tv));
        // With the field empty, the toast is read right after the click with no await, so the
        // refusal comes before any backend reply.
        Screens.click(activity, R.id.invite_code_bind_btn);
        assertEquals("您输入的邀请码为空", Screens.toast());

        type(activity, R.id.invite_code_bind_et, inviter.inviteCode);
        Screens.click(activity, R.id.invite_code_bind_btn);
        // The bind is answered by the backend, so the test polls for the success toast instead of
        // reading it once.
        await(() -> "邀请码绑定成功".equals(Screens.toast()));
        // After a successful bind, the input row is hidden and the already-bound label takes its
        // place.
        assertEquals(View.GONE, activity.findViewById(R.id.invite_code_bind_ll).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.invite_code_have_bind_tv).getVisibility());
        assertTrue(LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().isBindInviteCode());
        // The server credits both sides of the invite: the inviter and the member each end with
        // 100 coins.
        assertEquals(100, inviter.leafCoin);
        assertEquals(100, member.leafCoin);
    }

    @Test
    public void listsCoinProductsBuysOneAndShowsTheDialogWhenCoinsRunShort() {
        // Set before login(), so the coin label starts at "800".
        member.leafCoin = 800;
        login();
        GetVipForGoogleActivity activity = start(GetVipForGoogleActivity.class);
        RecyclerView list = activity.findViewById(R.id.get_vip_list_rv);
        // The product list fills asynchronously, and the backend offers two products.
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("800", Screens.text(activity, R.id.get_vip_coin_tv));

        // The first product costs 700 here: 800 becomes 100 in the label, in the saved login info
        // and on the server, and vipType() turns to "1".
        row(list, 0).findViewById(R.id.get_vip_item_buy_btn).performClick();
        await(() -> "购买成功".equals(Screens.toast()));
        assertEquals("100", Screens.text(activity, R.id.get_vip_coin_tv));
        assertEquals("1", vipType());
        assertEquals(1, AppUtil.getLoginInfo(activity).getMemberInfo().getVipType());
        assertEquals(100, AppUtil.getLoginInfo(activity).getMemberInfo().getLeafCoin());

        // With 100 coins left, the second product is refused on the device. The dialog is checked
        // without waiting, and the server balance stays at 100.
        row(list, 1).findViewById(R.id.get_vip_item_buy_btn).performClick();
        assertTrue(Screens.dialogText().contains("绿叶币数量不足"));
        assertEquals(100, member.leafCoin);
    }

    @Test
    public void sendsTheEmailCodeWithATwoMinuteCooldownAndBindsTheEmail() {
        login();
        // With isFromSplash set, a successful bind is expected to continue to MainActivity, as
        // Screens.next checks below.
        Intent intent = new Intent(LaboratoryApp.getInstance(), BindEmailActivity.class).putExtra("isFromSplash", true);
        BindEmailActivity activity = start(BindEmailActivity.class, intent);
        Button code = activity.findViewById(R.id.bindEmail_code_btn);
        type(activity, R.id.bindEmail_email_et, "not-an-email");
        // A malformed address is rejected locally, so the toast is read without await.
        code.performClick();
        assertEquals("请输入正确的邮箱", Screens.toast());

        type(activity, R.id.bindEmail_email_et, "me@example.com");
        code.performClick();
        await(() -> "验证码发送成功".equals(Screens.toast()));
        // The cooldown label counts down from 120. The regex accepts 120 or 119, which allows one
        // second to pass between the send and this read.
        assertTrue(code.getText().toString().matches("剩余1(19|20)秒"));
        // Backdating the stored click time by 120000 ms, two minutes, puts the cooldown at its
        // end. The one second of looper time lets the timer tick and restore the button label.
        LaboratoryApp.getInstance().getPreferences().edit()
                .putLong("pref_local_bind_email_click_time", System.currentTimeMillis() - 120000).commit();
        Screens.idleFor(1000);
        assertEquals("获取验证码", code.getText().toString());

        // The server keeps the code it sent for each address, so the test reads the valid code
        // from there.
        type(activity, R.id.bindEmail_code_et, server.emailCode("me@example.com"));
        Screens.click(activity, R.id.bindEmail_bind_btn);
        await(() -> "邮箱绑定成功".equals(Screens.toast()));
        assertEquals(MainActivity.class.getName(), Screens.next(activity));
        assertEquals("me@example.com", member.email);
        assertEquals("me@example.com", AppUtil.getLoginInfo(activity).getMemberInfo().getEmail());
    }

    @Test
    public void recoversTheMembershipBoundToAnEmail() {
        // owner is a separate membership on another device, with an email and 345 coins. Recovery
        // should move it onto the test's own device.
        BackendServer.Member owner = server.member("old-phone");
        owner.email = "old@example.com";
        owner.leafCoin = 345;
        login();
        BindServiceActivity activity = start(BindServiceActivity.class);
        type(activity, R.id.bindService_email_et, "old@example.com");
        Screens.click(activity, R.id.bindService_code_btn);
        await(() -> "验证码发送成功".equals(Screens.toast()));
        // A wrong code is checked by the backend, so the refusal toast has to be awaited.
        type(activity, R.id.bindService_code_et, "000000");
        Screens.click(activity, R.id.bindService_bind_btn);
        await(() -> "验证码错误".equals(Screens.toast()));

        type(activity, R.id.bindService_code_et, server.emailCode("old@example.com"));
        Screens.click(activity, R.id.bindService_bind_btn);
        await(() -> "服务找回成功".equals(Screens.toast()));
        // On success the screen closes, and the saved login now carries owner's userId and owner's
        // 345 coins.
        assertTrue(activity.isFinishing());
        LoginInfo saved = AppUtil.getLoginInfo(activity);
        assertEquals(owner.userId, saved.getMemberInfo().getUserId());
        assertEquals(345, LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getLeafCoin());
        // The server now maps the test's device to owner, and the consumed code has been removed.
        assertEquals(owner, server.member(device));
        assertNull(server.emailCode("old@example.com"));
    }
}
