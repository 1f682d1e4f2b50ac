/*
 * Checks ServiceActivity's server list, built from the login that Screens stores: the header rows
 * and lines in order, and the result the activity returns. Picking a usable line finishes it with
 * RESULT_OK and the extras ProxyServerIndex and ProxyServerType. A refused line shows a toast and
 * leaves the screen open. Each test stores a login before calling start().
 */
package org.dalsaren.laboratoryfree.activity;

import static org.dalsaren.laboratoryfree.activity.Screens.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.dalsaren.laboratoryfree.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceScreenTest {

    @Before
    public void setUp() {
        Screens.prepare();
    }

    /**
     * findViewHolderForAdapterPosition returns only rows that have been laid out, so the position
     * must be on screen or the call yields null.
     */
    private static View row(ServiceActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.server_rv);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ServiceActivity start() {
        ServiceActivity activity = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        Screens.idle();
        return activity;
    }

    private static void assertChosen(ServiceActivity activity, int index, int type) {
        assertTrue(activity.isFinishing());
        // The returned index counts within its own list, not across rows, and the type is the
        // line's own type field.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(index, shadowOf(activity).getResultIntent().getIntExtra("ProxyServerIndex", -1));
        assertEquals(type, shadowOf(activity).getResultIntent().getIntExtra("ProxyServerType", -1));
    }

    @Test
    public void listsNormalAndVipLinesAndReturnsTheChosenOne() {
        Screens.freeMember(false);
        ServiceActivity activity = start();
        // A header row comes before each list. The free lines appear as Auto then Japan, because
        // Auto has sort 1. The VIP lines follow as Korea then Germany.
        String[] rows = {"普通线路", "Auto", "Japan", "高速线路", "Korea", "Germany"};
        assertEquals(rows.length, ((RecyclerView) activity.findViewById(R.id.server_rv)).getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            assertTrue(Screens.allText(row(activity, i)).contains(rows[i]));
        }
        // Row 2 is Japan: index 1 in the free list, with type 1.
        row(activity, 2).findViewById(R.id.server_item_rl).performClick();
        assertChosen(activity, 1, 1);
    }

    @Test
    public void vipLinesAreLockedForFreeMembersAndShutLinesForAll() {
        Screens.freeMember(false);
        ServiceActivity activity = start();
        // Row 4 is Korea, a VIP line, so a free member gets a toast and the screen stays open.
        row(activity, 4).findViewById(R.id.server_item_rl).performClick();
        assertEquals("普通会员无法连接高速线路", Screens.toast());
        assertFalse(activity.isFinishing());

        long now = System.currentTimeMillis();
        // Logs in again as VIP type 1, valid for one more day. Germany (row 5, effect false) is
        // still refused, while Korea returns index 0 and type 0.
        Screens.login(1, now + DAY, now, false, "");
        activity = start();
        row(activity, 5).findViewById(R.id.server_item_rl).performClick();
        assertEquals("该条线路暂时无法使用", Screens.toast());
        assertFalse(activity.isFinishing());
        row(activity, 4).findViewById(R.id.server_item_rl).performClick();
        assertChosen(activity, 0, 0);
    }
}
