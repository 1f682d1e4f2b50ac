package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The splash's login at the backend, and its failure hook with and without a login kept from before. */
public class SplashLoginBackendTest extends BackendTestBase {

    private String splashUntilNextScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> {
            Screens.idleFor(100);
            return shadowOf(splash).peekNextStartedActivity() != null || Screens.dialogText().length() > 0;
        });
        return Screens.next(splash);
    }

    @Test
    public void loginSavesTheMemberTheVipTimesAndTheHostList() {
        member.vipType = 2;
        member.vipStart = System.currentTimeMillis();
        member.vipEnd = member.vipStart + 86400000L;
        member.email = "splash@example.com";
        assertEquals(MainActivity.class.getName(), splashUntilNextScreen());
        LoginInfo saved = AppUtil.getLoginInfo(LaboratoryApp.getInstance());
        assertEquals(member.userId, saved.getMemberInfo().getUserId());
        assertEquals(member.userId, LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getUserId());
        assertEquals("2", vipType());
        assertEquals(member.vipEnd, LaboratoryApp.getInstance().getPreferenceStore().getLong("pref_multiprocess_vip_endtime", 0));
        assertTrue(LaboratoryApp.getInstance().getPreferences().getString("pref_local_ipinfos", "")
                .contains("\"ip\":\"" + server.address() + "\""));
        assertEquals(2, LaboratoryApp.getInstance().getBackupProxyServerList().size()
                + LaboratoryApp.getInstance().getProxyServerList().size());
    }

    @Test
    public void deadBackendUsesTheKeptLoginOrElseShowsTheNetworkError() {
        server.down = true;
        String title = LaboratoryApp.getInstance().getString(R.string.dialog_splash_error_title);
        splashUntilNextScreen();
        assertTrue(Screens.dialogText().contains(title));
        ShadowDialog.getLatestDialog().dismiss();

        member.email = "kept@example.com";
        server.down = false;
        login();
        server.down = true;
        LaboratoryApp.getInstance().setLoginInfo(null);
        assertEquals(MainActivity.class.getName(), splashUntilNextScreen());
        assertEquals("kept@example.com", LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getEmail());
    }
}
