/*
 * Feeds MainActivity bulletins through the backend and checks which dialogs appear. A type 1
 * notice is shown only while its createTimeLong plus effectHours is still ahead of now. Cancelling
 * a type 2 update prompt stores a time under "down_" plus the bulletin id in the phone config
 * preferences, and a later start with that entry shows no prompt.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.SharedPrefsProvider;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's bulletin: a timed notice and an update prompt that "later" quiets for a day. */
public class NoticeBackendTest extends BackendTestBase {

    @Test
    public void showsTheNoticeWhileItIsFreshAndTheUpdatePromptOncePerDay() {
        login();
        long now = System.currentTimeMillis();
        // Created 7 hours ago with a 6-hour life, the notice has expired, so no dialog appears
        // after settle().
        server.bulletin = JSON.parseObject("{\"id\":7,\"type\":1,\"content\":\"今晚维护\",\"effectHours\":6,\"createTimeLong\":"
                + (now - 7 * 3600000L) + "}");
        start(MainActivity.class);
        settle();
        assertFalse(Screens.dialogText().contains("今晚维护"));
        // Moved to one hour ago, inside the 6 hours, so the next start shows the notice.
        server.bulletin.put("createTimeLong", now - 3600000L);
        start(MainActivity.class);
        await(() -> Screens.dialogText().contains("今晚维护"));
        assertTrue(Screens.dialogText().contains("公告提醒"));
        ShadowDialog.getLatestDialog().findViewById(R.id.laboratory_dialog_cancel_btn).performClick();

        server.bulletin = JSON.parseObject("{\"id\":8,\"type\":2,\"version\":\"23\",\"content\":\"新版本上线\"}");
        MainActivity activity = start(MainActivity.class);
        await(() -> Screens.dialogText().contains("更新提醒"));
        ShadowDialog.getLatestDialog().findViewById(R.id.laboratory_dialog_cancel_btn).performClick();
        // Bulletin id 8, so cancelling writes down_8 with a positive time.
        assertTrue(SharedPrefsProvider.getPhoneConfigPreferences(activity).getLong("down_8", 0) > 0);
        start(MainActivity.class);
        settle();
        assertFalse(Screens.dialogText().contains("更新提醒"));
    }
}
