/*
 * Checks that PrizeHistoryActivity's radio buttons and ViewPager follow each other in both
 * directions, and that the back control finishes the screen. setUp attaches the backend and stores
 * a free-member login before the activity is built.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import org.dalsaren.laboratoryfree.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrizeHistoryScreenTest {

    @Before
    public void setUp() {
        Screens.prepare();
        Screens.freeMember(false);
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        PrizeHistoryActivity activity = Robolectric.buildActivity(PrizeHistoryActivity.class).setup().get();
        // Drains pending main-looper work so the pager has settled before its page is read.
        Screens.idle();
        ViewPager pager = activity.findViewById(R.id.prize_history_lotto_vp);
        RadioButton unclaimed = activity.findViewById(R.id.prize_history_no_lotto_rb);
        RadioButton claimed = activity.findViewById(R.id.prize_history_lotto_rb);
        assertEquals(0, pager.getCurrentItem());

        // Checking the claimed button must move the pager to page 1, and idle() runs the queued
        // work before the check.
        claimed.performClick();
        Screens.idle();
        assertEquals(1, pager.getCurrentItem());

        // The reverse direction: setting the page must check the matching radio button.
        pager.setCurrentItem(0);
        Screens.idle();
        assertTrue(unclaimed.isChecked());

        Screens.click(activity, R.id.prize_history_back_rl);
        assertTrue(activity.isFinishing());
    }
}
