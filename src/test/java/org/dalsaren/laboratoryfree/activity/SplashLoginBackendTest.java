/*
 * Drives SplashActivity and MainActivity against the test server from BackendTestBase. Each test
 * sets the member fields the server answers with and counts the server's login hits before and
 * after a run. It then checks what the app kept in its preferences and in LaboratoryApp.
 * splashUntilNextIntent builds a splash and idles until it either starts the next screen or shows
 * a dialog. The VPN test binds a stub service that only keeps the registered callback, so the test
 * itself can report the running state from another thread.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import org.dalsaren.laboratoryfree.ILaboratoryService;
import org.dalsaren.laboratoryfree.ILaboratoryServiceCallback;
import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.service.LaboratoryService;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The splash's login at the backend, and its failure hook with and without a login kept from before;
 * MainActivity's own login over HTTPS once the VPN runs.
 */
public class SplashLoginBackendTest extends BackendTestBase {
    /**
     * Path of the login call; the tests compare the server's hit count for it before and after a
     * run.
     */
    private static final String LOGIN = "/api/v7/member/login";

    /** The splash runs as on a fresh start: no service is created and no URL read before it. */
    @Before
    @Override
    public void bindServices() {
    }

    private Intent splashUntilNextIntent() {
        // setup() takes the splash through create, start and resume, and the login it makes shows
        // up in the hit count.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> {
            Screens.idleFor(100);
            // The wait ends on whichever comes first: a recorded start of the next screen, or any
            // dialog text, which is how the failure path ends.
            return shadowOf(splash).peekNextStartedActivity() != null || Screens.dialogText().length() > 0;
        });
        // Pops the recorded start; on the dialog path nothing was started and this is null, which
        // the failure test ignores.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void loginSavesTheMemberTheVipTimesAndTheHostListAndOpensTheMainScreen() {
        // The server answers the login with these fields: VIP type 2, lasting one day of 86400000
        // ms.
        member.vipType = 2;
        member.vipStart = System.currentTimeMillis();
        member.vipEnd = member.vipStart + 86400000L;
        member.email = "splash@example.com";
        // Counted before the splash runs, so the check below sees exactly one login from this run,
        // whatever came before.
        int logins = server.hits(LOGIN);
        Intent next = splashUntilNextIntent();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, server.hits(LOGIN) - logins);
        assertEquals(0, LaboratoryApp.getInstance().getPreferences().getLong("pref_local_bindemail_activity_time", 0));
        // The login is kept twice: in storage, read back through AppUtil, and in LaboratoryApp's
        // in-memory copy.
        LoginInfo saved = AppUtil.getLoginInfo(LaboratoryApp.getInstance());
        assertEquals(member.userId, saved.getMemberInfo().getUserId());
        assertEquals(member.userId, LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getUserId());
        // vipType() gives the type as a string, so the member's 2 comes back as "2".
        assertEquals("2", vipType());
        assertEquals(member.vipEnd, LaboratoryApp.getInstance().getPreferenceStore().getLong("pref_multiprocess_vip_endtime", 0));
        // The host list from the login answer is saved as JSON text in which the server's own
        // address appears as an ip entry.
        assertTrue(LaboratoryApp.getInstance().getPreferences().getString("pref_local_ipinfos", "")
                .contains("\"ip\":\"" + server.address() + "\""));
        // Backup and main lists together hold two lines; which list holds which is not checked.
        assertEquals(2, LaboratoryApp.getInstance().getBackupProxyServerList().size()
                + LaboratoryApp.getInstance().getProxyServerList().size());

        // the main screen opens with the VIP line that the login gave, on the run's fallback fields
        Screens.bindServices();
        // The overridden setup bound nothing, so Screens.bindServices runs just before
        // MainActivity starts.
        MainActivity main = start(MainActivity.class, next);
        assertEquals("日本（高速）", Screens.text(main, R.id.main_item_service_name_tv));
    }

    @Test
    public void deadBackendUsesTheKeptLoginOrElseShowsTheNetworkError() {
        // With the server down and no login kept yet, the splash can only end on its error dialog.
        server.down = true;
        int logins = server.hits(LOGIN);
        String title = LaboratoryApp.getInstance().getString(R.string.dialog_splash_error_title);
        splashUntilNextIntent();
        assertTrue(Screens.dialogText().contains(title));
        // HttpRequest tried four more times (okhttp may add its own) before its toast and the onFailure hook
        assertTrue(server.hits(LOGIN) - logins >= 5);
        assertEquals("网络异常,请重试", Screens.toast());
        // Dismissed before the second splash run, whose wait also ends on dialog text.
        ShadowDialog.getLatestDialog().dismiss();

        member.email = "kept@example.com";
        server.down = false;
        // With the server up, this login is kept, marked by the email set just above.
        login();
        server.down = true;
        // With the in-memory copy cleared, the splash can only find the stored login, so the email
        // check below proves that one was used.
        LaboratoryApp.getInstance().setLoginInfo(null);
        assertEquals(MainActivity.class.getName(), splashUntilNextIntent().getComponent().getClassName());
        assertEquals("kept@example.com", LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getEmail());
    }

    @Test
    public void runningVpnLogsInOverHttpsAtTheLoginHostAndKeepsTheFirstGoodIp() throws Exception {
        Screens.bindServices();
        // The VPN service as MainActivity binds it: it keeps the callback that MainActivity registers.
        final ILaboratoryServiceCallback[] callback = new ILaboratoryServiceCallback[1];
        LaboratoryApp app = LaboratoryApp.getInstance();
        // Any bind to LaboratoryService from the app now reaches this stub; getStatus reports 0
        // and every control call does nothing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LaboratoryService.class),
                new ComponentName(app, LaboratoryService.class), new ILaboratoryService.LaboratoryServiceStub() {
                    @Override
                    public int getStatus() {
                        return 0;
                    }

                    @Override
                    public void registerCallback(ILaboratoryServiceCallback cb) {
                        // A one-element array lets the anonymous stub hand the callback to the
                        // test, since captured locals must be effectively final.
                        callback[0] = cb;
                    }

                    @Override
                    public void disconnectVpn() {
                    }

                    @Override
                    public void reconnectVpn() {
                    }

                    @Override
                    public void unregisterCallback(ILaboratoryServiceCallback cb) {
                    }

                    @Override
                    public void setGlobalMode(boolean globalMode) {
                    }
                });
        Screens.freeMember(false);
        SharedPreferences prefs = app.getPreferences();
        // Both keys are emptied and committed at once, so their values after the login can only
        // come from it.
        prefs.edit().putString("pref_local_good_ip", "").putString("pref_local_ipinfos", "").commit();
        loginOnceRunning(callback, "vpn@example.com");
        assertEquals(server.address(), prefs.getString("pref_local_good_ip", ""));
        assertTrue(prefs.getBoolean("pref_local_good_ip_commend", false));
        assertTrue(prefs.getString("pref_local_ipinfos", "").contains("\"ip\":\"" + server.address() + "\""));

        // an answer without a host list still logs in, and keeps the hosts saved before
        server.withoutHostList = true;
        // A new email here makes the wait inside prove that the second login finished before the
        // kept hosts are checked.
        loginOnceRunning(callback, "nolist@example.com");
        assertEquals(server.address(), prefs.getString("pref_local_good_ip", ""));
        assertTrue(prefs.getString("pref_local_ipinfos", "").contains("\"ip\":\"" + server.address() + "\""));
    }

    /** Opens MainActivity with no good IP yet and lets the VPN report that it runs. */
    private void loginOnceRunning(ILaboratoryServiceCallback[] callback, String email) throws Exception {
        LaboratoryApp app = LaboratoryApp.getInstance();
        member.email = email;
        // The server speaks TLS only inside this block, for MainActivity's HTTPS login, and stops
        // when the block ends.
        try (AutoCloseable tls = server.serveTls()) {
            start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("ipSuccess", false));
            // state 2 (running) arrives on a binder thread, as the service broadcasts it
            Thread binder = new Thread(() -> {
                try {
                    callback[0].onStateChanged(2);
                } catch (Exception e) {
                    // Runnable cannot throw checked exceptions, so a RemoteException is rethrown
                    // unchecked, which ends the thread.
                    throw new AssertionError(e);
                }
            });
            binder.start();
            // join makes the state report complete before the wait, so only the login's own work
            // is awaited.
            binder.join();
            // The email last set on the member shows that the new login has reached LaboratoryApp.
            await(() -> email.equals(app.getLoginInfo().getMemberInfo().getEmail()));
        }
    }
}
