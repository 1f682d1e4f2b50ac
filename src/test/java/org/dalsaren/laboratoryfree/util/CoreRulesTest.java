/*
 * Runs on Robolectric against the app singleton and checks the core helpers. It saves VIP info and
 * reads it back through a second preference store built as the VPN service builds its own. It
 * decides ads and VIP state against the server clock, and decrypts an AES body it has just
 * encrypted. It also reads a raw resource and decodes bytes, and detects the phone system from
 * overridden system properties. Each test logs a member in, and tearDown logs out again so the
 * next test starts with none.
 */
package org.dalsaren.laboratoryfree.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dalsaren.dpreferencefree.PreferenceStore;
import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.bean.MemberInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** Rules of the app core that the jobs rest on: VIP prefs shared with the VPN service, the
 * backend body decryption, raw text and bytes, and the phone system detection. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private static final long HOUR = 3600000L;

    @After
    public void tearDown() {
        LaboratoryApp.getInstance().setLoginInfo(null);
    }

    /** What LaboratoryService reads with its own store, built as the service builds it. */
    private static PreferenceStore serviceStore() {
        // The same context and store name as the service, so the test reads the same stored
        // values.
        return new PreferenceStore(LaboratoryApp.getInstance(), "org.dalsaren.laboratoryfree");
    }

    private static void login(int vipType) {
        LoginInfo loginInfo = new LoginInfo();
        MemberInfo memberInfo = new MemberInfo();
        memberInfo.setVipType(vipType);
        loginInfo.setMemberInfo(memberInfo);
        LaboratoryApp.getInstance().setLoginInfo(loginInfo);
    }

    @Test
    public void savedVipInfoIsWhatTheServiceReadsAndRunsOnServerTime() {
        long now = System.currentTimeMillis();
        String end = DateUtil.formatIsoTime(now + 24 * HOUR);
        // The third time is one hour ahead of the device clock. The skew check below shows that
        // getServerTimeMillis follows it: server time ≈ device time + 3600000 ms, within a
        // 60-second margin.
        AppUtil.saveVipInfo(DateUtil.formatIsoTime(now - 24 * HOUR), end, DateUtil.formatIsoTime(now + HOUR), 2);
        login(2);

        PreferenceStore service = serviceStore();
        assertEquals(2, service.getInt("pref_multiprocess_vip_type", 0));
        // The end is stored as epoch milliseconds parsed from the ISO string, not as text.
        assertEquals(DateUtil.parseIsoTime(end), service.getLong("pref_multiprocess_vip_endtime", 0L));
        long skew = AppUtil.getServerTimeMillis() - System.currentTimeMillis();
        assertTrue("server clock skew " + skew, Math.abs(skew - HOUR) < 60000L);
        // Green-gold time running: no ads, and the VIP lines are open.
        assertFalse(AppUtil.isPremiumValid());
        assertFalse(AdUtil.shouldShowAd());
        assertFalse(AppUtil.isVipAvailable());
    }

    @Test
    public void missingVipEndCountsAsExpired() {
        // Empty strings for every time; the type is still saved.
        AppUtil.saveVipInfo("", "", "", 1);
        login(1);

        assertEquals(1, serviceStore().getInt("pref_multiprocess_vip_type", 0));
        // The default Long.MAX_VALUE would fail the check, so the end key must have been written,
        // with a value already in the past.
        assertTrue(serviceStore().getLong("pref_multiprocess_vip_endtime", Long.MAX_VALUE) < AppUtil.getServerTimeMillis());
        assertTrue(AppUtil.isVipAvailable());
        assertTrue(AppUtil.isPremiumValid());
        assertTrue(AdUtil.shouldShowAd());
    }

    @Test
    public void decryptsTheBackendBodyWithTheVerifyKeyAndRefusesAnotherKey() throws Exception {
        String key = "0123456789abcdef";
        String body = "{\"code\":200,\"msg\":\"成功\",\"data\":{}}";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        // The 16 key bytes serve as both the AES-128 key and the IV, matching what decryptAes is
        // expected to use.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(body.getBytes(StandardCharsets.UTF_8))) {
            // Two upper-case hex digits per byte; decryptAes takes the body in this form.
            hex.append(String.format("%02X", b));
        }

        assertEquals(body, AppUtil.decryptAes(key, hex.toString()));
        // A wrong 16-byte key gives null instead of an exception.
        assertNull(AppUtil.decryptAes("fedcba9876543210", hex.toString()));
        // The refused verify key ("error_1") is no AES key at all.
        assertNull(AppUtil.decryptAes("error_1", hex.toString()));
    }

    /** A raw resource is read with its lines kept, and decoded bytes give just their characters. */
    @Test
    public void readsRawTextByLinesAndDecodesBytesToTheirLength() {
        String config = StringUtil.readRawResource(LaboratoryApp.getInstance(), R.raw.config);
        // The newline after the first line shows that line breaks are kept when the resource is
        // read.
        assertTrue(config, config.startsWith("# vpn隧道配置 (ProxyConfig.loadFromFile), 每行: 项 值\n# ip "));
        assertTrue(config, config.contains("\nip 10.8.0.2/32\n"));
        // The three characters are 9 UTF-8 bytes; the decoded result must hold just the 3
        // characters.
        assertEquals("绿叶币", new String(AppUtil.decodeBytes("绿叶币".getBytes(StandardCharsets.UTF_8), "UTF-8")));
    }

    @Test
    public void tellsMiuiAndFlymeFromSystemProperties() {
        try {
            ShadowSystemProperties.override("ro.build.display.id", "AP3A.240905.015");
            assertEquals("other", OsTypeUtil.getOsType());
            ShadowSystemProperties.override("ro.build.display.id", "Flyme 8.1.0.0A");
            assertEquals("flyme", OsTypeUtil.getOsType());
            // The display id still names Flyme here, yet the answer is miui, so the MIUI property
            // wins.
            ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
            assertEquals("miui", OsTypeUtil.getOsType());
        } finally {
            // Reset in finally, so the overrides never reach other tests, even when an assertion
            // fails.
            ShadowSystemProperties.reset();
        }
    }
}
