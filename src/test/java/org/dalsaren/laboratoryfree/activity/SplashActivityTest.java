/*
 * Runs SplashActivity end to end against BackendServer. It covers a refused verify key, the choice
 * of a reachable backend address from the saved and bundled lists, and the weekly bind-email
 * prompt. Each test writes preferences and then calls the app's private initPreferences by
 * reflection, so they are read again as on start. runSplash mixes real sleeps with main-looper
 * idling, so that work finished on other threads can land, and it returns the intent of the screen
 * the splash opened.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.SharedPrefsProvider;
import org.dalsaren.laboratoryfree.backend.BackendServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The hit count on this path shows whether the splash sent a login.
     */
    private static final String LOGIN = "/api/v7/member/login";

    private LaboratoryApp app;
    private SharedPreferences prefs;
    private BackendServer server;

    @Before
    public void setUp() {
        app = LaboratoryApp.getInstance();
        prefs = SharedPrefsProvider.getPhoneConfigPreferences(app);
        server = BackendServer.get();
    }

    /** Behind the check: the test's own call gives the app the backend's key and address. */
    private void passCheck() {
        // Gives the app the backend's key and address, so the verify check passes.
        server.attach();
    }

    /** Writes the ip settings and reads them again as the app does on start. */
    private void startWith(String goodIp, boolean commended, String savedIps) {
        prefs.edit().putString("pref_local_good_ip", goodIp)
                .putBoolean("pref_local_good_ip_commend", commended)
                .putString("pref_local_ipinfos", savedIps).commit();
        // initPreferences is private, so reflection is needed to invoke it.
        ReflectionHelpers.callInstanceMethod(app, "initPreferences");
    }

    private Intent runSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls for up to 20 s of wall time, with a 20 ms sleep and 50 ms of looper time per
        // round, and fails if no screen was started.
        long deadline = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(splash).getNextStartedActivity()) == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotNull("the splash opened no screen", next);
        assertTrue(splash.isFinishing());
        return next;
    }

    private static String ip(String ip, boolean commend) {
        return "{\"ip\":\"" + ip + "\",\"commend\":" + commend + "}";
    }

    @Test
    public void refusedVerifyKeyShowsWarningAfterTwoSecondsAndSendsNoLogin() throws Exception {
        // the stand-in of the native check refuses
        assertEquals("error_1", app.getVerifyKey());
        prefs.edit().putString("pref_local_good_ip", server.address()).commit();
        app.setGoodIp(server.address());
        // Counts earlier logins, so only requests from this splash would change the total.
        int logins = server.hits(LOGIN);

        // The warning is timed from creation. The looper first reaches created + 1999 with no
        // dialog yet, then shown + 2001. For example, if setup took 5 ms, the idles are 1994 ms
        // and then 7 ms.
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        long shown = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 1999 - shown));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shown + 2001 - (created + 1999)));

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("风险警告", ((TextView) warning.findViewById(R.id.laboratory_dialog_title_tv)).getText().toString());
        // Back must not close the warning.
        warning.onBackPressed();
        assertTrue("the warning cannot be dismissed", warning.isShowing());

        // Gives any request a real-time window plus ten seconds of looper time. Afterwards no
        // login was counted, no screen was started and the app holds no login info.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(logins, server.hits(LOGIN));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(app.getLoginInfo());

        // its only button finishes the splash
        warning.findViewById(R.id.laboratory_dialog_ok_btn).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void reachableCommendedGoodIpIsKeptWithoutProbing() throws Exception {
        passCheck();
        // The good address is the backend and is marked commended, so it is kept even though the
        // saved list offers another entry.
        startWith(server.address(), true, "[" + ip("127.0.0.2", true) + "]");

        Intent next = runSplash();

        assertTrue(next.getBooleanExtra("ipSuccess", false));
        assertEquals(server.address(), app.getGoodIp());
        assertEquals(server.address(), prefs.getString("pref_local_good_ip", ""));
    }

    @Test
    public void probeKeepsFirstReachableCommendedIpOfSavedAndBundledLists() throws Exception {
        passCheck();
        // not commended: the saved list, then the bundled raw/iplist are probed, commended first
        startWith(server.address(), false,
                "[" + ip("127.0.0.2", false) + "," + ip(server.address(), true) + "]");

        Intent next = runSplash();

        assertTrue(next.getBooleanExtra("ipSuccess", false));
        assertEquals(server.address(), app.getGoodIp());
        assertEquals(server.address(), prefs.getString("pref_local_good_ip", ""));
        // The address kept came from the saved list, where it was commended, so the commend flag
        // is stored as true.
        assertTrue(prefs.getBoolean("pref_local_good_ip_commend", false));

        // with nothing saved and nothing commended, the bundled loopback entry is kept as not commended
        startWith(server.address(), false, "");
        next = runSplash();

        assertTrue(next.getBooleanExtra("ipSuccess", false));
        // The plain loopback value wins here instead of server.address(), which shows the bundled
        // entry was the one kept.
        assertEquals("127.0.0.1", app.getGoodIp());
        assertEquals("127.0.0.1", prefs.getString("pref_local_good_ip", ""));
        assertFalse(prefs.getBoolean("pref_local_good_ip_commend", true));
    }

    @Test
    public void withoutEmailBindEmailOpensAtMostOnceAWeek() throws Exception {
        passCheck();
        startWith(server.address(), true, "");

        long before = System.currentTimeMillis();
        Intent next = runSplash();
        assertEquals(BindEmailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFromSplash", false));
        // The splash stamps the time it opened BindEmailActivity, at or after before.
        assertTrue(prefs.getLong("pref_local_bindemail_activity_time", 0) >= before);
        assertNotNull(app.getLoginInfo());

        // shown less than 7 days ago: the main screen
        prefs.edit().putLong("pref_local_bindemail_activity_time", before - 6 * 24 * 3600 * 1000L).commit();
        assertEquals(MainActivity.class.getName(), runSplash().getComponent().getClassName());

        // Eight days ago is past the 7-day gap, so the bind-email screen opens again.
        long eightDaysAgo = before - 8 * 24 * 3600 * 1000L;
        prefs.edit().putLong("pref_local_bindemail_activity_time", eightDaysAgo).commit();
        assertEquals(BindEmailActivity.class.getName(), runSplash().getComponent().getClassName());
    }
}
