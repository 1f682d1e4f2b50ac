/*
 * Drives the about, contact, FAQ and member screens under Robolectric with a free member whose
 * user id and group appear in mail bodies. It checks the intents each row starts, the clipboard
 * and toasts, and that each back row finishes its screen. mailBody and assertMailRow hold the mail
 * checks shared by the about and contact screens. The last test follows AppUtil.exitApp through to
 * ExitAppActivity.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About, contact, FAQ and member screens, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest {

    @Before
    public void setUp() {
        Screens.prepare();
        // false is the variant without the ad step; the withAdViewCtr tests in other classes pass
        // true.
        Screens.freeMember(false);
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // The idle runs work posted during start-up before the test looks at the screen.
        T activity = Robolectric.buildActivity(screen).setup().get();
        Screens.idle();
        return activity;
    }

    private static String clipboard(Activity activity) {
        // getText is read without a null check, so each caller relies on something having been
        // copied. The telegram row is expected to copy an empty string rather than nothing.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    /** The body of the mail that a tap on the mail row writes to us. */
    private static String mailBody(Activity activity, int row) {
        activity.findViewById(row).performClick();
        // The row wraps a SENDTO mail in a chooser, so the mail itself is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is the app's R.string.my_email, given as a mailto URI.
        assertEquals("mailto:" + activity.getString(R.string.my_email), mail.getDataString());
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * A tap on the mail row writes to us with the user id and group; a long press copies the
     * address and takes the touch, so that no tap follows it.
     */
    private static void assertMailRow(Activity activity, int row) {
        String address = activity.getString(R.string.my_email);
        String body = mailBody(activity, row);
        // The id label is followed by a newline before the id, and the body ends with the group.
        // u-42 and g1 are the values Screens.freeMember sets up.
        assertTrue(body, body.contains("用户id: \nu-42") && body.endsWith("分组: g1"));

        // performLongClick returns true only when the listener consumed the press, which is what
        // keeps a tap from following it.
        assertTrue(activity.findViewById(row).performLongClick());
        assertEquals(address, clipboard(activity));
        assertEquals(activity.getString(R.string.email_copy_to_clipboard), Screens.toast());
    }

    @Test
    public void contactMailsAndCopies() {
        ContactUSActivity contact = start(ContactUSActivity.class);
        assertMailRow(contact, R.id.contact_email_rl);
        // The telegram row has no mail step: a long press copies and shows its own toast.
        contact.findViewById(R.id.contact_telegram_rl).performLongClick();
        assertEquals("", clipboard(contact));
        assertEquals(contact.getString(R.string.telegram_copy_to_clipboard), Screens.toast());
        Screens.click(contact, R.id.contact_back_rl);
        assertTrue(contact.isFinishing());
    }

    @Test
    public void aboutMailsRatesAndShowsThePolicy() {
        AboutActivity about = start(AboutActivity.class);
        // A fixed expected string that must follow the version name the screen shows.
        assertEquals("V3.1.5", Screens.text(about, R.id.about_version_tv));
        assertMailRow(about, R.id.about_email_rl);
        Screens.click(about, R.id.about_rating_rl);
        Intent market = shadowOf(about).getNextStartedActivity();
        // The rating row opens this package's market details page, pinned to the store app's
        // package so that no other handler takes it.
        assertEquals("market://details?id=org.dalsaren.laboratoryfree", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
        Screens.click(about, R.id.about_privacy_rl);
        // Only the end of the URL is checked, so the host in front of it may vary.
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().endsWith("/user_policy.html"));
        Screens.click(about, R.id.about_back_rl);
        assertTrue(about.isFinishing());
    }

    /** Without a login or a server, the mail still opens, with the id and the group left blank. */
    @Test
    public void mailRowsWithoutLoginOrServers() {
        // With no login info and an empty server list, the mail builder has neither source for the
        // id or the group.
        LaboratoryApp.getInstance().setLoginInfo(null);
        LaboratoryApp.getInstance().getProxyServerList().clear();
        // The expected ending shows an empty id, a blank line, and an empty group label.
        assertTrue(mailBody(start(AboutActivity.class), R.id.about_email_rl).endsWith("用户id: \n\n分组: "));
        assertTrue(mailBody(start(ContactUSActivity.class), R.id.contact_email_rl).endsWith("用户id: \n\n分组: "));
    }

    @Test
    public void faqAndMemberGoBack() {
        FAQActivity faq = start(FAQActivity.class);
        Screens.click(faq, R.id.faq_back_rl);
        assertTrue(faq.isFinishing());
        MemberActivity member = start(MemberActivity.class);
        // The member screen's back row uses the same id as the FAQ screen's.
        Screens.click(member, R.id.faq_back_rl);
        assertTrue(member.isFinishing());
    }

    @Test
    public void exitAppEndsTheTaskThroughExitAppActivity() {
        AboutActivity about = start(AboutActivity.class);
        AppUtil.exitApp(about);
        Intent exit = shadowOf(about).getNextStartedActivity();
        assertEquals(ExitAppActivity.class.getName(), exit.getComponent().getClassName());
        // The flags are compared with equals, so exactly these two must be set and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags());
        // Building it from the started intent shows that it finishes itself during setup.
        ExitAppActivity last = Robolectric.buildActivity(ExitAppActivity.class, exit).setup().get();
        assertTrue(last.isFinishing());
    }
}
